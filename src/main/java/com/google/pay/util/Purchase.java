/*
 * Parses one purchase's JSON into fields when built and keeps the raw JSON and the signature as
 * given, for the getters and toString. Malformed JSON makes the constructor throw JSONException,
 * which the inventory query reports as a bad response.
 */
package com.google.pay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase.
 */
public class Purchase {
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        // optString and optLong give an empty string or 0 for a missing key, so a record without
        // purchaseToken yields an empty token.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }

    String mItemType;
    String mOrderId;
    String mSku;
    long mPurchaseTime;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;
}
