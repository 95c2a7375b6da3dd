/*
 * Sells the single "erweiterung" in-app item through the in-app billing service. onCreate binds
 * the service, and the connection callback starts a chain of AsyncTasks. The chain checks owned
 * purchases; if none, it loads product details to show a priced buy button; a click then fetches
 * and launches the purchase intent. Each service call runs in doInBackground, and its view update
 * in onPostExecute. A completed or already-owned purchase is saved as "bought" in the "data"
 * preferences and copied to MainActivity.purchased, which MainActivity.loadEvents also restores
 * from those preferences.
 */
package scl.media.tollwoodWinter2016;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyBuyActivity extends AppCompatActivity {

    /**
     * Kept so onDestroy can unbind the same connection.
     */
    ServiceConnection serviceConnection;

    /**
     * Null until the service connects and again after a disconnect; every task calls through it.
     */
    IInAppBillingService billingService;

    /**
     * The application context is used for both bind and unbind, so they go through the same
     * context.
     */
    private static Context appContext;

    /**
     * 2016 must match the request code passed in PurchaseTask.startPurchase. Saving the flag and
     * the static field makes MainActivity drop its ads on its next build. finish() returns to the
     * previous screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 2016) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

            // response code 7: item already owned
            if (resultCode == RESULT_OK || responseCode == 7) {
                SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = preferences.edit();

                preferencesEditor.putBoolean("bought", true);
                preferencesEditor.commit();

                MainActivity.purchased = true;

                finish();
            }
        }
    }

    /**
     * Raw AsyncTask: execute is called with a String[], so the cast in doInBackground holds.
     */
    private class OwnedPurchasesTask extends AsyncTask {

        protected Bundle fetchOwnedPurchases(String... args) {
            try {
                Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);

                return ownedItems;
            } catch (Exception e) {
                return new Bundle();
            }
        }

        protected void handleOwnedPurchases(Bundle ownedItems) {
            int response = ownedItems.getInt("RESPONSE_CODE");

            // Any other response code leaves the screen unchanged, with no button and no notice.
            if (response == 0) {
                ArrayList ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // Any owned item counts as owning the extension: the notice shows, the flag is
                // stored, and the buy button stays hidden.
                if (!ownedSkus.isEmpty()) {
                    TextView textView = (TextView) findViewById(R.id.already);
                    textView.setVisibility(View.VISIBLE);

                    SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor preferencesEditor = preferences.edit();

                    preferencesEditor.putBoolean("bought", true);
                    preferencesEditor.commit();

                    MainActivity.purchased = true;
                } else {
                    // Nothing is owned yet, so details for "erweiterung" are requested to price
                    // the button.
                    ArrayList<String> skuList = new ArrayList<String> ();
                    skuList.add("erweiterung");
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                    ProductDetailsTask productDetailsTask = new ProductDetailsTask();
                    productDetailsTask.execute(new Bundle[]{querySkus});
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetchOwnedPurchases((String[])args);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleOwnedPurchases((Bundle)result);
        }
    }

    /**
     * Executed with a Bundle[], which the cast in doInBackground expects.
     */
    private class ProductDetailsTask extends AsyncTask {

        protected Bundle fetchProductDetails(Bundle... querySkus) {
            try {
                Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(),
                        "inapp", querySkus[0]);

                return skuDetails;
            } catch (Exception e) {
                return new Bundle();
            }
        }

        /**
         * Reveals the button only for the entry whose productId is "erweiterung" and labels it
         * with the store's price string. An entry that fails to parse is skipped.
         */
        protected void showBuyButton(Bundle skuDetails) {
            int response = skuDetails.getInt("RESPONSE_CODE");

            if (response == 0) {
                final ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList != null) {
                    for (String thisResponse : responseList) {
                        try {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            if (sku.equals("erweiterung")) {
                                Button button = (Button) findViewById(R.id.buyButton);
                                button.setVisibility(View.VISIBLE);
                                button.setText(" Kaufen (" + price + ")");
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Each click starts a new PurchaseTask.
                                        PurchaseTask purchaseTask = new PurchaseTask();
                                        purchaseTask.execute(new String[0]);
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetchProductDetails((Bundle[])args);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBuyButton((Bundle)result);
        }
    }

    /**
     * Asks for a buy intent for "erweiterung" with an empty payload string.
     */
    private class PurchaseTask extends AsyncTask {

        protected Bundle getBuyIntentBundle(String... args) {
            try {
                Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                        "erweiterung", "inapp", "");

                return buyIntentBundle;
            } catch (Exception e) {
                return new Bundle();
            }
        }

        /**
         * Launches the returned pending intent under request code 2016; the outcome arrives in
         * onActivityResult.
         */
        protected void startPurchase(Bundle buyIntentBundle) {
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                try {
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 2016,
                            new Intent(),Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                } catch (IntentSender.SendIntentException e) {
                    Log.d("error", "error");
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return getBuyIntentBundle((String[])args);
        }

        @Override
        protected void onPostExecute(Object result) {
            startPurchase((Bundle)result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when the service connected at some point and did not disconnect since.
        if (billingService != null) {
            appContext.unbindService(serviceConnection);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to that package makes it resolve only to the billing service
        // there.
        serviceIntent.setPackage("com.android.vending");
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);

                OwnedPurchasesTask ownedPurchasesTask = new OwnedPurchasesTask();
                ownedPurchasesTask.execute(new String[0]);

            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };

        PackageManager pm = appContext.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentServices(serviceIntent, 0);
        // Binds only when some service answers the intent. Otherwise no callback arrives and the
        // buy button never appears.
        if (list != null && !list.isEmpty()) {
            appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Erweiterung");

        setContentView(R.layout.buy_activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // app icon in action bar clicked; goto parent activity.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Runs for every menu item, not only home. The result for request code 0 is ignored,
        // because onActivityResult handles only 2016.
        startActivityForResult(intent, 0);
        return true;
    }
}
