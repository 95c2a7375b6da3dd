/*
 * Shared base for the Robolectric tests. serve() writes rows into a TSV file in a temporary
 * folder, resets MainActivity's static filters and search, and sets the system property
 * eventserver.url to a new EventServer. start() then builds MainActivity, and waitUntil keeps
 * running the main looper until pages is filled. Subclasses call serve in their @Before before any
 * start. titles and rows read back what the pager and its lists would show on screen.
 */
package scl.media.tollwoodWinter2016;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eventserver.EventServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;

// Runs the app under Robolectric as a phone would: the event server's stand-in serves a table
// folder, MainActivity starts and its load is awaited. The tests extend it.
abstract class AppRun {

    /**
     * Subclasses assign this in setUp; stopServer calls stop on it after every test, so a test
     * class that never sets it fails there with a NullPointerException.
     */
    protected EventServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * row() writes its twelve tab-separated fields in this order.
     */
    static final String COLUMNS = "id\tdate\tstartTime\tendTime\tentrance\tdescription\tlocation\tlongitude\tlatitude\tname\tlink\ttype";

    // MainActivity keeps its state in static fields, which live on from one test to the next.
    private static void reset() {
        MainActivity.searchQuery = "";
        MainActivity.purchased = false;
        MainActivity.filterActive = false;
        MainActivity.typeFilter.clear();
        MainActivity.locationFilter.clear();
        // The time and price maps keep their keys and are all set to true, while the type and
        // place maps are emptied.
        MainActivity.timeFilter.replaceAll((key, value) -> true);
        MainActivity.priceFilter.replaceAll((key, value) -> true);
    }

    // one row of a table, on the day that lies dayOffset days from today
    static String row(int id, int dayOffset, String startTime, String endTime, int entrance,
                      String description, String location, String name, String type) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        // Calendar.add rolls the month and year over: offset 1 on 31.12.2016 gives 01.01.2017.
        // Longitude and latitude are always 11.5 and 48.1, and the link is empty.
        String date = new SimpleDateFormat("dd.MM.yyyy").format(day.getTime());
        return id + "\t" + date + "\t" + startTime + "\t" + endTime + "\t" + entrance + "\t" + description
                + "\t" + location + "\t11.5\t48.1\t" + name + "\t\t" + type;
    }

    // serves the table named as R.string.table with these rows
    static EventServer serve(String... rows) throws Exception {
        File tables = Files.createTempDirectory("tables").toFile();
        // With no rows this writes only the header plus a newline, which is the empty answer one
        // of the tests relies on.
        Files.write(new File(tables, "events.tsv").toPath(), (COLUMNS + "\n" + String.join("\n", rows)).getBytes(StandardCharsets.UTF_8));
        return serve(tables);
    }

    static EventServer serve(File tables) throws Exception {
        // Resetting here means every serve call, including one made in the middle of a test,
        // starts from the default filters.
        reset();
        EventServer server = new EventServer(tables);
        System.setProperty("eventserver.url", server.url());
        return server;
    }

    static MainActivity start() throws Exception {
        // the phone's clock shows the real time
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        return await(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    // waits for LoginTask, which runs on a background thread and answers on the main looper
    static MainActivity await(MainActivity activity) throws Exception {
        // A filled pages list means the load finished. If it never fills, the wait ends after 20 s
        // and the activity is returned anyway, so the test's own assertions fail instead.
        waitUntil(() -> !activity.pages.isEmpty());
        return activity;
    }

    // lets the main looper run the answers of background tasks until done, for 20 s at most
    static void waitUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Each pass sleeps 20 ms for the background thread and then idles the main looper so that
        // results it posted get run.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.pagerAdapter.getCount(); i++) {
            titles.add(activity.pagerAdapter.getPageTitle(i).toString());
        }
        return titles;
    }

    // the text that each row of a page shows
    static List<String> rows(View page) {
        ListView listView = (ListView) page;
        ListAdapter adapter = listView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView builds a fresh row; trim drops the space that text() adds after
            // the last TextView.
            rows.add(text(adapter.getView(i, null, listView)).trim());
        }
        return rows;
    }

    private static String text(View view) {
        // Hidden views add nothing, so the hidden details and the invisible ad arrow are left out.
        // An ad row reads "Anzeige (install)" plus one space for each of its three empty
        // TextViews, and trim turns that into "Anzeige (install)".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        String text = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += text(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }
}
