/*
 * Binds to Google Play's billing service, checks that in-app billing is supported, and then lets
 * callers list owned items, consume one, or start a purchase. startSetup has to report success
 * before the other operations, because checkSetupDone gates them on mSetupDone; if the service
 * disconnects, the helper is marked disposed. Inventory queries and consumes each make blocking
 * service calls on a new thread and post the listener call to the main looper through
 * mMainHandler. Purchases start on the caller's thread; mAsyncInProgress blocks a second purchase
 * until flagEndAsync is called, and any failure reaches the listener at once with a null purchase.
 * Results carry Play's response codes or the negative helper codes, which getResponseDesc turns
 * into text.
 */
package com.google.pay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3): setup, the owned items,
 * consumption and the purchase flow. Listeners are called on the main thread.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Indexed by Play's response code, from 0 (OK) up to 8 (Item not owned); getResponseDesc maps
     * any code outside 0 to 8 to Unknown.
     */
    static final String[] BILLING_DESC = ("OK/User Canceled/Unknown/Billing Unavailable/Item unavailable/"
            + "Developer Error/Error/Item Already Owned/Item not owned").split("/");
    /**
     * Indexed by -1001 minus the helper code, so -1001 is entry 0 and -1008,
     * IABHELPER_UNKNOWN_ERROR, is entry 7.
     */
    static final String[] HELPER_DESC = ("Remote exception during initialization/Bad response received/"
            + "Purchase signature verification failed/Send intent failed/User cancelled/"
            + "Unknown purchase response/Missing token/Unknown error").split("/");

    boolean mDebugLog = false;
    /**
     * Set only in the service connection callback, and true only when isBillingSupported answered
     * 0.
     */
    boolean mSetupDone = false;
    /**
     * Set when the service disconnects and never cleared here, so every later checkNotDisposed
     * throws and a new helper with a new setup is needed.
     */
    boolean mDisposed = false;
    /**
     * True from a launched purchase until the caller calls flagEndAsync; while it is true,
     * launchPurchaseFlow refuses with IABHELPER_UNKNOWN_ERROR.
     */
    boolean mAsyncInProgress = false;
    Context mContext;
    IInAppBillingService mService;
    /**
     * Bound to the main looper when the helper is built, so the posted inventory and consume
     * listeners run on the main thread whatever thread created the helper.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    // The public key is for signature checks, which no caller asks for.
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the service binding from being tied to one activity's
        // lifetime; the key argument is dropped.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Once this runs, every later query, consume or purchase fails at
                // checkNotDisposed.
                mService = null;
                mDisposed = true;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Runs on the main thread, like all ServiceConnection callbacks; any
                    // exception, not just RemoteException, is reported as
                    // IABHELPER_REMOTE_EXCEPTION.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                mSetupDone = response == 0;
                logDebug("In-app billing supported: " + mSetupDone);
                // The Play or helper code reaches the listener unchanged, so a result of 3 means
                // billing is unavailable.
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused, no connection callback will come, so the listener is called
        // here with code 3, before startSetup returns.
        if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Must be called once a purchase result has been handled, because nothing in this class clears
     * mAsyncInProgress otherwise.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // These two checks throw on the caller's thread instead of reaching the listener.
        checkNotDisposed();
        checkSetupDone("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // A null continuation token asks for the first batch only; a continuation
                    // token in the answer is not followed.
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // Signatures are paired with purchases by index, so a shorter signature
                        // list throws and ends as the remote-exception result; purchases already
                        // added stay in inv.
                        for (int i = 0; i < purchases.size(); i++) {
                            inv.mPurchases.add(new Purchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
                        }
                        result = new IabResult(0, "Inventory refresh successful.");
                    } else {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    }
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                logDebug("Owned items: " + inv.mPurchases.size() + ", " + result);
                final IabResult fResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(fResult, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
                    // A nonzero answer, such as 8 for a token that is not owned, is passed on as
                    // the result code.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == 0 ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final IabResult fResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, fResult);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        // Checked before the disposal and setup checks, so a pending purchase is reported even on
        // a disposed helper.
        if (mAsyncInProgress) {
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Can't buy " + sku + ": another purchase is in progress.");
        } else try {
            // Here the IllegalStateException from these checks is caught and reported to the
            // listener as IABHELPER_UNKNOWN_ERROR, unlike in the async methods.
            checkNotDisposed();
            checkSetupDone("launchPurchaseFlow");
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                // The Play screen's result returns to act's onActivityResult under requestCode; on
                // this path the listener is not called.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Set only after the intent was sent, so a failure to send leaves later purchases
                // unblocked.
                mAsyncInProgress = true;
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IllegalStateException e) {
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, e.getMessage());
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        } catch (Exception e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        logDebug("Purchase of " + sku + " not started: " + result);
        // Every failure path ends here and calls the listener synchronously with a null purchase.
        listener.onIabPurchaseFinished(result, null);
    }

    public int getResponseCodeFromIntent(Intent i) {
        // A missing RESPONSE_CODE extra gives 0, the OK code.
        return i.getIntExtra("RESPONSE_CODE", 0);
    }

    public static String getResponseDesc(int code) {
        // For example, 7 gives "7:Item Already Owned", while 9 and above fall through to Unknown.
        if (code >= 0 && code < BILLING_DESC.length) return code + ":" + BILLING_DESC[code];
        // For example, -1002 gives index 1, "Bad response received"; -1009 fails the lower bound,
        // since -1001 - 8 is -1009, and gives Unknown.
        if (code <= -1001 && code > -1001 - HELPER_DESC.length) return code + ":" + HELPER_DESC[-1001 - code];
        return code + ":Unknown";
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
