// Stand-in for the Play Store's in-app billing service (bound with action com.android.vending.billing.InAppBillingService.BIND
// in package com.android.vending; the Play Store is not present here): a plain in-memory billing service.
//
// IT ANSWERS UNPAID. By default no purchase is ever granted: the purchase screen it hands out (BUY_INTENT) reports that the
// user cancelled, and nothing becomes owned. Only test code may flip the static switch sPaid to true; then each buy grants
// the item: it becomes owned (listed by getPurchases until consumed) and the purchase screen reports RESULT_OK with the
// purchase JSON and its signature. The signature is SHA1withRSA with sSigningKey, which test code sets to the private half
// of the license key in the app's manifest; without it the signature is empty, and the app's own check rejects the purchase.
//
// Wiring (host side): Android would bind this for the app; under Robolectric the test or start registers its binder, e.g.
//   shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending",
//       PlayStoreBillingService.class.getName()), Robolectric.setupService(PlayStoreBillingService.class).onBind(null));
// The purchase screen itself is not run: the host hands its result back to the activity (request code of the purchase flow)
// with lastResultCode() and takeLastResultData(), the answer carried by the last BUY_INTENT (handed back once).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBillingService extends Service {

    /** false (default): every buy is unpaid. Set to true only by test code. */
    public static volatile boolean sPaid = false;
    /** Signs granted purchases; set only by test code (null: signature left empty). */
    public static volatile PrivateKey sSigningKey = null;

    /** Action of the purchase screen intent carried by BUY_INTENT. */
    public static final String KActionPurchase = "com.android.vending.billing.PURCHASE";

    private static final class Owned {
        final String packageName, sku, json, signature, token;

        Owned(String packageName, String sku, String json, String signature, String token) {
            this.packageName = packageName;
            this.sku = sku;
            this.json = json;
            this.signature = signature;
            this.token = token;
        }
    }

    /** Owned, not yet consumed purchases (the Play Store keeps them across binds): package/sku -> purchase. */
    private static final Map<String, Owned> sOwned = new LinkedHashMap<>();
    private static int sOrderCounter = 0;
    private static int sLastResultCode = Activity.RESULT_CANCELED;
    private static Intent sLastResultData = null;

    /** Result code the purchase screen of the last buy hands back. */
    public static synchronized int lastResultCode() {
        return sLastResultCode;
    }

    /** Result data the purchase screen of the last buy hands back (RESPONSE_CODE, purchase JSON, signature), once. */
    public static synchronized Intent takeLastResultData() {
        Intent data = sLastResultData;
        sLastResultData = null;
        return data;
    }

    /** Forgets every owned purchase and the last purchase screen answer. */
    public static synchronized void reset() {
        sOwned.clear();
        sLastResultCode = Activity.RESULT_CANCELED;
        sLastResultData = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && IabHelper.KItemTypeInApp.equals(type) ? IabResult.KOk
                        : IabResult.KBillingUnavailable;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                return buy(apiVersion, packageName, sku, type, developerPayload);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                return purchases(packageName, type);
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return consume(packageName, purchaseToken);
            }
        };
    }

    private Bundle buy(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle out = new Bundle();
        if (apiVersion < 3 || !IabHelper.KItemTypeInApp.equals(type)) {
            out.putInt(IabHelper.KResponseCode, IabResult.KBillingUnavailable);
            return out;
        }
        Intent screen = new Intent(KActionPurchase).setPackage("com.android.vending");
        synchronized (PlayStoreBillingService.class) {
            if (sOwned.containsKey(packageName + "/" + sku)) {
                out.putInt(IabHelper.KResponseCode, 7); // the item is already owned
                return out;
            }
            if (sPaid) {
                String token = UUID.randomUUID().toString();
                String json;
                try {
                    json = new JSONObject()
                            .put("orderId", "GPA.STANDIN-" + (++sOrderCounter))
                            .put("packageName", packageName)
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", developerPayload == null ? "" : developerPayload)
                            .put("purchaseToken", token)
                            .toString();
                } catch (JSONException e) {
                    out.putInt(IabHelper.KResponseCode, IabResult.KError);
                    return out;
                }
                String signature = sign(json);
                sOwned.put(packageName + "/" + sku, new Owned(packageName, sku, json, signature, token));
                screen.putExtra(IabHelper.KResponseCode, IabResult.KOk);
                screen.putExtra(IabHelper.KPurchaseData, json);
                screen.putExtra(IabHelper.KSignature, signature);
                sLastResultCode = Activity.RESULT_OK;
            } else {
                screen.putExtra(IabHelper.KResponseCode, IabResult.KUserCancelled);
                sLastResultCode = Activity.RESULT_CANCELED;
            }
            sLastResultData = screen;
        }
        out.putInt(IabHelper.KResponseCode, IabResult.KOk);
        out.putParcelable(IabHelper.KBuyIntent, PendingIntent.getActivity(this, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    private static synchronized Bundle purchases(String packageName, String type) {
        Bundle out = new Bundle();
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        if (IabHelper.KItemTypeInApp.equals(type)) {
            for (Owned o : sOwned.values()) {
                if (!o.packageName.equals(packageName)) continue;
                skus.add(o.sku);
                data.add(o.json);
                signatures.add(o.signature);
            }
        }
        out.putInt(IabHelper.KResponseCode, IabResult.KOk);
        out.putStringArrayList(IabHelper.KItemList, skus);
        out.putStringArrayList(IabHelper.KPurchaseDataList, data);
        out.putStringArrayList(IabHelper.KSignatureList, signatures);
        return out;
    }

    private static synchronized int consume(String packageName, String token) {
        for (Map.Entry<String, Owned> e : sOwned.entrySet()) {
            if (e.getValue().packageName.equals(packageName) && e.getValue().token.equals(token)) {
                sOwned.remove(e.getKey());
                return IabResult.KOk;
            }
        }
        return 8; // the item is not owned
    }

    private static String sign(String json) {
        PrivateKey key = sSigningKey;
        if (key == null) return "";
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            s.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
