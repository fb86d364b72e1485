// Stand-in for Google Play's billing service and its purchase screen. It keeps the owned in-app
// items in memory. The purchase screen answers unpaid; only a test's own call to setPaysForTest
// makes it pay.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    static final Map<String, String> owned = new ConcurrentHashMap<>(); // token -> purchase data
    static boolean pays = false;

    final Context context;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    public static void setPaysForTest(boolean paid) {
        pays = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent(context, PurchaseScreen.class)
                .putExtra("sku", sku).putExtra("payload", developerPayload);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and continuation token are ignored, and every owned item comes back in one batch,
        // whereas Google Play returns only items of the requested type.
        ArrayList<String> data = new ArrayList<>(owned.values());
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        // Every signature is a fixed string, whereas Google Play signs each record with a key
        // matching the app's public key, so real signature checks would fail.
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(data.size(), "stand-in-signature")));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!pays) {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
                finish();
                return;
            }
            String token = UUID.randomUUID().toString();
            String data;
            try {
                data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", getPackageName())
                        .put("productId", getIntent().getStringExtra("sku"))
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", getIntent().getStringExtra("payload"))
                        .put("purchaseToken", token).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.put(token, data);
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "stand-in-signature"));
            finish();
        }
    }
}
