/*
 * Tests the in-app purchase. setUp serves six events for tomorrow and makes a bind to the billing
 * intent reach a StoreBillingService in this process, using the shadows of the package manager and
 * the application. openBuy taps the menu item, builds MyBuyActivity from the intent MainActivity
 * started, and waits for the store's answer. buy taps the button and feeds a result back with
 * request code 2016. The assertions read the "bought" flag in the "data" preferences and
 * MainActivity.purchased.
 */
package scl.media.tollwoodWinter2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.StoreBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BuyTest extends AppRun {

    /**
     * Kept as a field so a test can call own() on it before any activity binds.
     */
    private StoreBillingService store;

    @Before
    public void setUp() throws Exception {
        // All six events fall on day offset 1, so they fill page 1, right after Start.
        server = serve(
                row(1, 1, "10:00", "11:00", 0, "a", "Zelt", "Eins", "Music"),
                row(2, 1, "11:00", "12:00", 0, "b", "Zelt", "Zwei", "Music"),
                row(3, 1, "12:00", "13:00", 0, "c", "Zelt", "Drei", "Music"),
                row(4, 1, "13:00", "14:00", 0, "d", "Zelt", "Vier", "Music"),
                row(5, 1, "14:00", "15:00", 0, "e", "Zelt", "Fünf", "Music"),
                row(6, 1, "15:00", "16:00", 0, "f", "Zelt", "Sechs", "Music"));

        // the store is another app: its stand-in is the service for the billing bind intent
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = component.getPackageName();
        resolveInfo.serviceInfo.name = component.getClassName();
        // Both registrations are needed: this one lets the intent resolve to the component, and
        // the one below makes bindService on that intent connect to the store object.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        store = new StoreBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, store);
    }

    // the menu's buy item opens MyBuyActivity, which asks the store
    private MyBuyActivity openBuy(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.buy);
        MyBuyActivity buy = Robolectric.buildActivity(MyBuyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A store that does not own the item leads to buyButton being shown; one that owns it
        // leads to the "already" note, so the wait covers both cases.
        waitUntil(() -> buy.findViewById(R.id.buyButton).getVisibility() == View.VISIBLE
                || buy.findViewById(R.id.already).getVisibility() == View.VISIBLE);
        return buy;
    }

    private static boolean bought() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("bought", false);
    }

    // taps "Kaufen" and answers the store's purchase screen
    private static void buy(MyBuyActivity buy, int resultCode, int responseCode) throws Exception {
        buy.findViewById(R.id.buyButton).performClick();
        ShadowActivity shadow = shadowOf(buy);
        // The purchase screen is started with an IntentSender, which the shadow records. Its
        // request code must be 2016, because callOnActivityResult below answers with that same
        // code.
        waitUntil(() -> shadow.getLastIntentSenderRequest() != null);
        assertEquals(2016, shadow.getLastIntentSenderRequest().requestCode);
        shadow.callOnActivityResult(2016, resultCode, new Intent().putExtra("RESPONSE_CODE", responseCode));
    }

    @Test
    public void buyingTheExtensionStoresIt() throws Exception {
        MyBuyActivity activity = openBuy(start());

        assertEquals("Erweiterung", activity.getSupportActionBar().getTitle());
        assertEquals("Kaufen (1,99 €)", ((Button) activity.findViewById(R.id.buyButton)).getText().toString().trim());
        // RESULT_OK with RESPONSE_CODE 0 counts as a completed purchase in these tests.
        buy(activity, Activity.RESULT_OK, 0);

        assertTrue(bought());
        assertTrue(MainActivity.purchased);
        // Only a successful purchase finishes the screen; the cancelled case below keeps it open
        // and stores nothing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledPurchaseBuysNothing() throws Exception {
        MyBuyActivity activity = openBuy(start());

        buy(activity, Activity.RESULT_CANCELED, 1);

        assertFalse(bought());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anOwnedExtensionShowsTheNoteAndIsStored() throws Exception {
        // Owning "erweiterung" before the start makes the store report it as already bought.
        store.own("erweiterung");

        MyBuyActivity activity = openBuy(start());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.already).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buyButton).getVisibility());
        assertTrue(bought());
    }

    @Test
    public void theExtensionShowsFiltersDropsAdsAndWorksOffline() throws Exception {
        MainActivity before = start();
        assertTrue(before.buyItem.isVisible() && !before.preferencesItem.isVisible());
        // Without the extension, page 1 (tomorrow) contains an ad row.
        assertTrue(rows(before.pages.get(1)).contains("Anzeige (install)"));

        buy(openBuy(before), Activity.RESULT_OK, 0);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The second start has no network, yet it shows tomorrow's six events without an ad row,
        // so after the purchase the data comes from the copy the first start stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity after = start();

        assertTrue(!after.buyItem.isVisible() && after.preferencesItem.isVisible());
        assertEquals(6, rows(after.pages.get(1)).size());
        assertEquals("Eins 10:00 - 11:00 Uhr Zelt Eintritt frei", rows(after.pages.get(1)).get(0));
    }
}
