// Stand-in for the in-app billing helper class com.android.vending.billing.Purchase (not served by any registry): one
// purchase as the billing service reports it, read from its JSON, which is kept with its signature for the app's check.
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mJson;
    private final String mSignature;
    private final JSONObject mFields;

    public Purchase(String aJson, String aSignature) throws JSONException {
        mJson = aJson;
        mSignature = aSignature;
        mFields = new JSONObject(aJson);
    }

    public String getSku() {
        return mFields.optString("productId");
    }

    public String getOrderId() {
        return mFields.optString("orderId");
    }

    public long getPurchaseTime() {
        return mFields.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return mFields.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return mFields.optString("developerPayload");
    }

    public String getToken() {
        return mFields.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
