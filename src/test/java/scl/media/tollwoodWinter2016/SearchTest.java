/*
 * Tests search. search() sends an ACTION_SEARCH intent to SearchResultsActivity, checks that it
 * starts MainActivity and finishes, then builds that MainActivity and waits for its pages. The
 * served events let one query match by description (Konzert, "Jazz im Zelt") and by place
 * (Basteln, "Jazzkeller"), in different case. Results show one page per matching day without Start
 * or Ende, a lower-cased title and a hidden search item; the up arrow returns to all five pages.
 */
package scl.media.tollwoodWinter2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.SearchView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppRun {

    @Before
    public void setUp() throws Exception {
        server = serve(
                row(1, 0, "20:00", "22:00", 8, "Jazz im Zelt", "Zelt", "Konzert", "Music"),
                row(2, 3, "10:00", "11:00", 0, "Papiersterne", "Jazzkeller", "Basteln", "Child"),
                row(3, 3, "18:00", "19:00", 0, "Suppen", "Markt", "Suppenküche", "Food"),
                row(4, 5, "12:00", "13:00", 0, "Rundgang", "Infostand", "Führung", "Info"));
        start();
    }

    // the search framework hands the query to SearchResultsActivity, which opens MainActivity
    private MainActivity search(String query) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        Intent next = shadowOf(results).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(results.isFinishing());
        // The MainActivity is built from the forwarded intent, so it receives the query that
        // SearchResultsActivity passed on.
        return await(Robolectric.buildActivity(MainActivity.class, next).setup().get());
    }

    @Test
    public void searchShowsTheMatchingEventsAndUpClearsIt() throws Exception {
        MainActivity activity = search("JAZZ");

        assertEquals(2, titles(activity).size());
        assertTrue(titles(activity).get(0).startsWith("heute "));
        assertEquals(Arrays.asList("Konzert 20:00 - 22:00 Uhr Zelt Eintritt: 8 €"), rows(activity.pages.get(0)));
        assertEquals(Arrays.asList("Basteln 10:00 - 11:00 Uhr Jazzkeller Eintritt frei"), rows(activity.pages.get(1)));
        // The query "JAZZ" appears lower-cased in the title, and it matched "Jazz" and
        // "Jazzkeller" regardless of case.
        assertEquals("Suche: jazz", activity.getSupportActionBar().getTitle());
        assertFalse(activity.searchItem.isVisible());

        // Up clears the search in the same activity: all five pages and the default title come
        // back.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertEquals(5, titles(activity).size());
        assertEquals("Start", titles(activity).get(0));
        assertEquals("Festivalprogramm", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aSearchWithoutMatchShowsTheMessage() throws Exception {
        MainActivity activity = search("Zirkus");

        assertEquals(Arrays.asList("Hinweis"), titles(activity));
        assertEquals(Arrays.asList("Es wurden leider keine Veranstaltungen gefunden, die deiner Suche entsprechen."),
                rows(activity.pages.get(0)));
    }

    @Test
    public void searchResultsShownSetUpTheirOwnSearchWidget() {
        // Built without an intent, so there is no query; the test checks only the action bar
        // widget.
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
        // Runs work waiting on the main looper before the action bar's views are searched.
        shadowOf(Looper.getMainLooper()).idle();

        // the search item in the action bar opens into the framework's SearchView
        find(results.getWindow().getDecorView(), ActionMenuView.class).getChildAt(0).performClick();

        assertNotNull(find(results.getWindow().getDecorView(), SearchView.class));
    }

    /**
     * A depth-first search that returns the first view of the given type, or null; a view that is
     * not a ViewGroup ends the loop at once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
