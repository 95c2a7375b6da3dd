/*
 * Prints what a phone would show for the tables in stubs/tables: the action bar title, then each
 * page's title, with " (offen)" on the current page, followed by its rows as AppRun.rows reads
 * them.
 */
package scl.media.tollwoodWinter2016;

import eventserver.EventServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The README's start: the event server's stand-in serves the sample table, MainActivity starts as
// on a phone, and each page's title and rows are printed. No test runs it by default.
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The path is relative, so it resolves against the working directory the test runs in;
        // serve also resets MainActivity's statics.
        EventServer server = AppRun.serve(new File("stubs/tables"));
        MainActivity activity = AppRun.start();
        System.out.println("Titel: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < activity.pages.size(); i++) {
            System.out.println();
            System.out.println("== " + activity.pagerAdapter.getPageTitle(i)
                    + (i == activity.viewPager.getCurrentItem() ? " (offen)" : ""));
            for (String row : AppRun.rows(activity.pages.get(i))) {
                System.out.println("  " + row);
            }
        }
        // There is no @After here, so the server is stopped by hand; an exception above skips
        // this.
        server.stop();
    }
}
