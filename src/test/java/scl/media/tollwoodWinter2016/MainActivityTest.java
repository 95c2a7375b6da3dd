/*
 * Tests loading and paging. setUp serves two events today, one 3 days ago and one in 3 days; each
 * test then starts MainActivity, or changes the server first. The pager shows Start, one page per
 * day in date order, and Ende, and it opens on today. Further tests cover the stored copy used
 * when the server is gone, the "Hinweis" message for no network or an empty answer, a failed load
 * followed by a working one, events with a blank type or place, the activity cycling before the
 * answer, and a row's details opening on tap.
 */
package scl.media.tollwoodWinter2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppRun {

    @Before
    public void setUp() throws Exception {
        server = serve(
                row(1, 0, "20:00", "22:00", 8, "Jazz im Zelt", "Zelt", "Konzert", "Music"),
                row(2, -3, "10:00", "11:00", 0, "Papiersterne", "Kinderzelt", "Basteln", "Child"),
                row(3, 3, "18:00", "19:00", 0, "Suppen", "Markt", "Suppenküche", "Food"),
                row(4, 0, "12:00", "13:00", 0, "Rundgang", "Infostand", "Führung", "Info"));
    }

    private static String label(int dayOffset, String pattern) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        // The German locale makes day names match the pager titles, e.g. "Montag 05.12".
        return new SimpleDateFormat(pattern, java.util.Locale.GERMAN).format(day.getTime());
    }

    @Test
    public void loadsEventsStoresThemAndShowsOnePagePerDay() throws Exception {
        MainActivity activity = start();

        assertEquals(Arrays.asList("Start", label(-3, "EEEE dd.MM"), "heute " + label(0, "dd.MM"), label(3, "EEEE dd.MM"), "Ende"),
                titles(activity));
        // Index 2 is today: Start at 0 and the past day at 1 come before it.
        assertEquals(2, activity.viewPager.getCurrentItem());
        List<String> today = rows(activity.pages.get(2));
        // The events are shown sorted by start time: Führung (12:00) is first and Konzert (20:00)
        // is last, although Konzert was served first.
        assertEquals("Führung 12:00 - 13:00 Uhr Infostand Eintritt frei", today.get(0));
        assertEquals("Konzert 20:00 - 22:00 Uhr Zelt Eintritt: 8 €", today.get(today.size() - 1));
        // The load is stored as JSON under key "data" in the "data" preferences.
        String stored = activity.getSharedPreferences("data", Context.MODE_PRIVATE).getString("data", "");
        assertTrue(stored.startsWith("{") && stored.contains("\"name\":\"Basteln\""));

        server.stop();
        MainActivity second = start();
        // With the server stopped, the second start still builds the same five pages from the
        // stored copy.
        assertEquals(5, second.pages.size());
        // the ad row's place is random, the first row is an event
        assertEquals(today.get(0), rows(second.pages.get(2)).get(0));
    }

    @Test
    public void offlineWithoutTheExtensionShowsTheMessage() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No network and no extension (reset() sets purchased to false), so the stored copy is not
        // used and the message shows.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity activity = start();

        assertEquals(Arrays.asList("Hinweis"), titles(activity));
        assertTrue(rows(activity.pages.get(0)).get(0).startsWith("Es konnten keine Einträge abgerufen werden."));
    }

    @Test
    public void anEmptyAnswerShowsTheMessage() throws Exception {
        server.stop();
        // serve() without rows writes only the header line.
        server = serve();

        MainActivity activity = start();

        assertEquals(Arrays.asList("Hinweis"), titles(activity));
        assertTrue(rows(activity.pages.get(0)).get(0).startsWith("Es konnten keine Einträge abgerufen werden."));
    }

    @Test
    public void aFailedLoadIsNotStoredAndTheNextStartFetchesAgain() throws Exception {
        server.stop();

        assertEquals(Arrays.asList("Hinweis"), titles(start()));

        server = serve(row(1, 0, "20:00", "22:00", 8, "Jazz im Zelt", "Zelt", "Konzert", "Music"));
        // Three pages: Start, today and Ende, so this start fetched again after the earlier
        // failure.
        assertEquals(3, start().pages.size());
    }

    @Test
    public void anEventWithoutTypeOrPlaceShows() throws Exception {
        server.stop();
        // Empty place and type fields still give the event a page for today.
        server = serve(row(1, 0, "20:00", "22:00", 0, "Singen", "", "Offenes Singen", ""));

        assertEquals(Arrays.asList("Start", "heute " + label(0, "dd.MM"), "Ende"), titles(start()));
    }

    @Test
    public void leavingAndComingBackBeforeTheAnswerShowsTheEvents() throws Exception {
        // the requests wait until the activity is back
        List<Runnable> requests = new ArrayList<>();
        // Background tasks are collected here instead of run, so their answers come only after the
        // activity has been through pause, stop and restart.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        // a new process has no pager yet
        MainActivity.viewPager = null;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().restart().start().resume().get();
        requests.forEach(Runnable::run);

        assertEquals(5, await(activity).pages.size());
    }

    @Test
    public void tappingARowOpensAndClosesItsDetails() throws Exception {
        MainActivity activity = start();
        ListView today = (ListView) activity.pages.get(2);
        // Row 0 is an event, not the ad, so it has details to toggle.
        View row = today.getChildAt(0);
        View details = row.findViewById(R.id.details);

        row.performClick();
        // Looper time is advanced by one second so that the 300 passed to BottomMarginAnimation
        // can finish before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, details.getVisibility());

        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, details.getVisibility());
    }
}
