/*
 * Tests the filter screen and MainActivity.matchesFilters. setUp serves four events (two tomorrow,
 * one in 3 days, one in 5) of three types and starts MainActivity. The filter screen's type and
 * place boxes list what was loaded. A test changes boxes in MyPreferenceActivity, goes up into a
 * new MainActivity and reads its pages; the last test calls matchesFilters directly with the
 * static maps set.
 */
package scl.media.tollwoodWinter2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest extends AppRun {

    @Before
    public void setUp() throws Exception {
        server = serve(
                row(1, 1, "20:00", "22:00", 8, "Jazz", "Zelt", "Konzert", "Music"),
                row(2, 1, "10:00", "11:00", 0, "Sterne", "Kinderzelt", "Basteln", "Child"),
                row(3, 3, "18:00", "19:00", 0, "Suppen", "Markt", "Suppenküche", "Food"),
                row(4, 5, "12:00", "13:00", 0, "Lieder", "Zelt", "Singen", "Music"));
        start();
    }

    private static ListView list(MyPreferenceActivity preferences) {
        return (ListView) preferences.findViewById(android.R.id.list);
    }

    // the titles of the filter screen's rows, a checked box marked with "+", an unchecked with "-"
    private static List<String> rows(MyPreferenceActivity preferences) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list(preferences).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference preference = (Preference) adapter.getItem(i);
            // CheckBoxPreferences get "+" or "-"; category headers get no mark, so "Zeit" stays
            // plain.
            rows.add((preference instanceof CheckBoxPreference ? ((CheckBoxPreference) preference).isChecked() ? "+" : "-" : "")
                    + preference.getTitle());
        }
        return rows;
    }

    // the up arrow opens MainActivity again
    private static MainActivity up(MyPreferenceActivity preferences) throws Exception {
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        Intent next = shadowOf(preferences).getNextStartedActivity();
        return await(Robolectric.buildActivity(MainActivity.class, next).setup().get());
    }

    @Test
    public void untickingATypeLeavesTheOtherEvents() throws Exception {
        MyPreferenceActivity preferences = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        assertEquals("Filtereinstellungen", preferences.getSupportActionBar().getTitle());
        List<String> rows = rows(preferences);
        // Zeit has two boxes and Eintritt two, so Typ heads row 6. The three served types fill
        // rows 7 to 9, which puts Ort on row 10.
        assertEquals(Arrays.asList("Zeit", "Eintritt", "Typ", "Ort"), Arrays.asList(rows.get(0), rows.get(3), rows.get(6), rows.get(10)));
        assertTrue(rows.containsAll(Arrays.asList("+zukünftige Veranstaltungen", "+kostenlos", "+Musik", "+Kinderprogramm", "+Essen & Trinken", "+Markt")));

        int music = rows.indexOf("+Musik");
        // Clicking the row toggles the box, which writes false into the static typeFilter at once.
        list(preferences).performItemClick(null, music, music);
        assertEquals(false, MainActivity.typeFilter.get("Music"));
        MainActivity activity = up(preferences);

        // Unticking Music drops Konzert and Singen, leaving Basteln (tomorrow) and Suppenküche (in
        // 3 days) on two pages, with no Start or Ende page while a filter is active.
        assertEquals(2, titles(activity).size());
        assertEquals(Arrays.asList("Basteln 10:00 - 11:00 Uhr Kinderzelt Eintritt frei"), rows(activity.pages.get(0)));
        assertEquals(Arrays.asList("Suppenküche 18:00 - 19:00 Uhr Markt Eintritt frei"), rows(activity.pages.get(1)));
        assertEquals(R.drawable.settings_activated, shadowOf(activity.preferencesItem.getIcon()).getCreatedFromResId());
        assertTrue(activity.preferencesItem.isVisible());
    }

    @Test
    public void theFilterScreenComesBackInANewProcess() throws Exception {
        Bundle saved = new Bundle();
        Robolectric.buildActivity(MyPreferenceActivity.class).setup().saveInstanceState(saved);
        // a new process starts with the static context unset
        Field context = MyPreferenceActivity.class.getDeclaredField("activityContext");
        context.setAccessible(true);
        context.set(null, null);

        MyPreferenceActivity preferences = Robolectric.buildActivity(MyPreferenceActivity.class).setup(saved).get();

        assertTrue(rows(preferences).contains("+Musik"));
    }

    @Test
    public void deselectingAllLeavesTheMessage() throws Exception {
        MyPreferenceActivity preferences = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        // The deselect item unticks every box, so no event passes and only the "Hinweis" page
        // remains.
        shadowOf(preferences).clickMenuItem(R.id.deselect);
        assertFalse(rows(preferences).contains("+Musik"));

        MainActivity activity = up(preferences);

        assertEquals(Arrays.asList("Hinweis"), titles(activity));
        assertEquals(Arrays.asList("Es wurden leider keine Veranstaltungen gefunden, die deinen Filtereinstellungen entsprechen."),
                rows(activity.pages.get(0)));
    }

    private static EventItem event(String startTime, String endTime, String entrance) {
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        return new EventItem("1", today, startTime, endTime, entrance, "", "Zelt", "0.0", "0.0", "Konzert", "", "Music");
    }

    @Test
    public void anEventThatHasBegunIsPastAndEntranceSplitsFreeFromPaid() {
        // The activity is only built, not set up, because matchesFilters needs nothing from
        // onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // running began at 00:00 today; paid begins at 23:59, so it has not begun unless the test
        // runs in the last minute of the day.
        EventItem running = event("00:00", "23:59", "0");
        EventItem paid = event("23:59", "23:59", "5");

        MainActivity.timeFilter.put("vergangene Veranstaltungen", false);
        // With past events hidden, running is excluded although it lasts until 23:59: an event
        // that has begun counts as past.
        assertFalse(activity.matchesFilters(running));
        assertTrue(activity.matchesFilters(paid));

        MainActivity.timeFilter.put("vergangene Veranstaltungen", true);
        MainActivity.priceFilter.put("kostenpflichtig", false);
        assertTrue(activity.matchesFilters(running));
        // With "kostenpflichtig" off, entrance 5 is excluded and entrance 0 still passes.
        assertFalse(activity.matchesFilters(paid));
    }
}
