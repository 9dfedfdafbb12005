/*
 * Wraps IabHelper for a single in-app product: it sets up billing, queries the inventory for that
 * product, launches its purchase flow and records the outcome as the boolean "app_purchased" in
 * the default SharedPreferences. Setup is asynchronous: initGooglePlayBillingService (or
 * bindService) creates the IabHelper, and only after setup succeeds does queryFinishedListener
 * sync the flag and notify the BillingListener. launchPurchaseFlow needs a helper and an Activity
 * context. The caller must pass activity results to handleActivityResult, and
 * purchaseFinishedListener then stores the new flag and reports it through onPurchaseStateChange.
 */
package com.rennenia.metaboliciq.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rennenia.metaboliciq.R;
import com.rennenia.metaboliciq.utils.IabHelper;
import com.rennenia.metaboliciq.utils.IabResult;
import com.rennenia.metaboliciq.utils.Inventory;
import com.rennenia.metaboliciq.utils.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {

    private final String TAG = "BillingHelper";

    /**
     * Request code used when launching the purchase flow; the matching activity result must be
     * forwarded through handleActivityResult.
     */
    final private static int RC_REQUEST = 10001;

    public static String BILLING_NOT_SUPPORTED_TRIGGER = "billing_trigger";

    private Context context;
    /**
     * Gates only the TAG-tagged logs; the "IQ" log lines are written unconditionally.
     */
    private boolean debug;
    private final String skuProduct = "com.rennenia.metaboliciq.fullver";
    private BillingListener listener;
    /**
     * Starts true and becomes false when setup fails; unbindService disposes the helper only while
     * it is true.
     */
    protected boolean isSetup = true;
    /**
     * Set false in the constructor; bindService and unbindService do their work only when it is
     * true.
     */
    private boolean billing_supported;
    /**
     * Read from R.string.rsa at construction and handed to every IabHelper this class creates.
     */
    private String publicKey;

    public BillingHelper(Context context) {
        this(context, null);
    }

    public BillingHelper(Context context, BillingListener listener) {
        this.billing_supported = false;
        this.context = context;
        this.isSetup = true;
        this.publicKey = context.getString(R.string.rsa);
        this.listener = listener;
    }

    // The helper object
    private IabHelper iabHelper;

    /**
     * Called when the inventory query ends. On success it syncs "app_purchased" with the product's
     * purchase state and then calls onFinishSynchronousConnection; on failure it only logs, so the
     * listener is not notified and the stored flag keeps its previous value.
     */
    IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("IQ", "Query inv");
            // Łatwy sposób pobrania SharedPrefencesów
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();

            // Sprawdzanie, czy przy pobieraniu
            // danych o produktach wystąpił błąd
            if (result.isFailure()) {
                // Błąd pobierania produktów
                if (debug) Log.d(TAG, "query inventory failed" + result.getMessage());
                Log.d("IQ", "Query inv isFailure " + result.getMessage());
            } else {
                // Pobrano produkty prawidłowo.

                if (inventory.hasPurchase(skuProduct) && iabHelper != null) {
                    Log.d("IQ", "Query inv hasPurchase");
                    //query has purchase
                    if (debug) Log.d(TAG, "query inventory has purchase");

                    //query if getPurchaseState == PURCHASE_STATE_PURCHASED
                    int PURCHASE_STATE_PURCHASED = 0;
                    if (inventory.getPurchase(skuProduct).getPurchaseState() == PURCHASE_STATE_PURCHASED) {
                        Log.d("IQ", "Billinghelper query inv: Purchased");
                        editor.putBoolean("app_purchased", true);
                        editor.commit();
                    } else {
                        Log.d("IQ", "Billinghelper query inv: Not purchased");
                        if (debug) Log.d(TAG, "purchase canceled or refunded");
                        editor.putBoolean("app_purchased", false);
                        editor.commit();
                    }
                } else {
                    if (debug) Log.d(TAG, "Don't have item");
                }
                if (debug) Log.d(TAG, "query inventory finished");
                if (listener != null) {
                    listener.onFinishSynchronousConnection(result.isSuccess());
                }
            }
        }
    };

    /**
     * This method is invoke when an item be purchased
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        // On a successful result for this product, state 0 stores true and any other state stores
        // false, and each is followed by onPurchaseStateChange with the same boolean. A failed
        // result or a different SKU changes nothing and notifies no one.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Łatwy sposób pobrania SharedPrefencesów
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            Log.d("IQ", "Billinghelper purchaseFinishedListener");
            if (result.isFailure()) {
                // Błąd przetwarzania zakupu produktu.
                Log.d("IQ", "Billinghelper purchaseFinishedListener fail");
                if (debug) Log.d(TAG, "Error while purchasing");
            } else {
                if (purchase.getSku().equals(skuProduct)) {
                    // Zakup prawidłowo przetworzony.
                    if (purchase.getPurchaseState() == 0) {
                        Log.d("IQ", "Billinghelper purch: Purchased");
                        editor.putBoolean("app_purchased", true);
                        editor.commit();
                        if (listener != null) {
                            listener.onPurchaseStateChange(skuProduct, true);
                        }
                    } else {
                        Log.d("IQ", "Billinghelper purch: canceled");
                        editor.putBoolean("app_purchased", false);
                        editor.commit();
                        if (listener != null) {
                            listener.onPurchaseStateChange(skuProduct, false);
                        }
                    }
                    if (debug) Log.d(TAG, "The item is successfully purchased");
                } else {
                    // Błąd pobierania produktów
                    if (debug) Log.d(TAG, "query inventory failed");
                }
            }
        }
    };

    /**
     * Setup path guarded by billing_supported. Unlike initGooglePlayBillingService, it also sets
     * isSetup back to true on success and catches any exception raised when starting the query.
     */
    public void bindService() {
        if (!billing_supported) {
            if (debug) Log.d(TAG, "Billing not supported!");
        } else {
            if (debug) Log.d(TAG, "initGooglePlayBillingService()");
            iabHelper = new IabHelper(context, publicKey);

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        if (debug) Log.d(TAG, "Problem setting up In-app Billing: " + result);
                        isSetup = false;
                    } else {
                        isSetup = true;
                        ArrayList<String> additionalSkuList = new ArrayList<String>();
                        additionalSkuList.add(skuProduct);
                        try {
                            iabHelper.queryInventoryAsync(true, additionalSkuList, queryFinishedListener);
                        } catch (Exception e) {
                            if (debug) Log.d(TAG, "Sth's null - query Inventory failed");
                        }
                    }
                }
            });
        }
    }

    /**
     * Creates a new IabHelper and starts setup without checking billing_supported. The inventory
     * query starts only after setup succeeds and only if iabHelper is still non-null when the
     * callback runs.
     */
    public void initGooglePlayBillingService() {
        Log.d("IQ", "initGooglePlayBillingService() RSA: " + publicKey);
        iabHelper = new IabHelper(context, publicKey);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()  {

            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    isSetup = false;
                }
                else if (iabHelper != null){
                    Log.d("DATABASE_STATE", "checkIfFirstLaunch() true");
                    List<String> additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add(skuProduct);
                    iabHelper.queryInventoryAsync(true, additionalSkuList, queryFinishedListener);
                }
            }
        });
    }

    public IabHelper getIabHelper() {
        return iabHelper;
    }

    /**
     * Disposes the helper only if setup succeeded, then drops the reference. After that,
     * launchPurchaseFlow asks the listener to reconnect and handleActivityResult returns false.
     */
    public void unbindService() {
        if (!billing_supported) {
            if (debug) Log.d(TAG, "Billing not supported!");
        } else {
            if (iabHelper != null && isSetup) {
                iabHelper.dispose();
            }

            // set iabHelper object to null
            iabHelper = null;
        }
    }

    /**
     * With no helper, it requests a connection through onRequestSynchronousConnection instead of
     * buying. Otherwise it starts the flow for the product with RC_REQUEST and a fixed extra
     * string. The context must be an Activity, and any exception, a failed cast included, is
     * caught and ignored, so the call then has no visible effect.
     */
    public void launchPurchaseFlow() {
        if (iabHelper == null) {
            if (listener != null) {
                listener.onRequestSynchronousConnection();
            }
        } else {
            // here call method to integrate API for purchaseFlow
            try {
                iabHelper.launchPurchaseFlow((Activity) context, skuProduct, RC_REQUEST, purchaseFinishedListener, "kjghuig");
            } catch (Exception e) {
                //this catch block will overcome all possible errors related to runtime exception;

            }
        }
    }

    /**
     * Returns false when no helper exists, so the caller handles the result itself; otherwise it
     * returns IabHelper's answer.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper == null) return false;

        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes straight through to IabHelper when one exists and does nothing otherwise.
     */
    public void flagEndAsync() {
        if (iabHelper != null) {
            iabHelper.flagEndAsync();
        }
    }

    public void setDebug(boolean debug_mode) {
        this.debug = debug_mode;
    }

    /**
     * onRequestSynchronousConnection fires when a purchase is requested with no helper,
     * onFinishSynchronousConnection after a successful inventory query, and onPurchaseStateChange
     * after a purchase result for the product.
     */
    public interface BillingListener {

        public void onRequestSynchronousConnection();

        public void onFinishSynchronousConnection(boolean connectionSuccess);

        public void onPurchaseStateChange(String sku, boolean activate);
    }

}
