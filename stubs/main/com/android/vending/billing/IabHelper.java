// Stand-in for the in-app billing helper com.android.vending.billing.IabHelper (not served by any registry), written from
// what GoogleWalletPaymentExecutor calls: it binds the Play Store billing service (IInAppBillingService, API 3, in-app
// items), lists the owned purchases, starts the purchase screen, reads its answer and consumes purchases. Listeners are
// called on the main thread. It checks no signature: the app checks each purchase against its licence key itself.
package com.android.vending.billing;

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
import android.util.Log;

import java.util.ArrayList;

public class IabHelper {
    private static final String KTag = "IabHelper";
    private static final int KApiVersion = 3;

    // Names of the billing service's answers (bundle and intent keys) and its item type.
    public static final String KItemTypeInApp = "inapp";
    public static final String KResponseCode = "RESPONSE_CODE";
    public static final String KBuyIntent = "BUY_INTENT";
    public static final String KPurchaseData = "INAPP_PURCHASE_DATA";
    public static final String KSignature = "INAPP_DATA_SIGNATURE";
    public static final String KItemList = "INAPP_PURCHASE_ITEM_LIST";
    public static final String KPurchaseDataList = "INAPP_PURCHASE_DATA_LIST";
    public static final String KSignatureList = "INAPP_DATA_SIGNATURE_LIST";
    public static final String KContinuationToken = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult aResult);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult aResult, Inventory aInventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult aResult, Purchase aPurchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase aPurchase, IabResult aResult);
    }

    /** One call to the billing service; a thrown exception makes it fail. */
    private interface ServiceCall {
        IabResult run(IInAppBillingService aService, String aPackage) throws Exception;
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLogging = false;
    private boolean mDisposed = false;
    private IInAppBillingService mService;
    private ServiceConnection mConnection;
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** aBase64PublicKey is not used here: the app verifies each purchase with it. */
    public IabHelper(Context aContext, String aBase64PublicKey) {
        mContext = aContext.getApplicationContext();
    }

    public void enableDebugLogging(boolean aEnable) {
        mDebugLogging = aEnable;
    }

    /** Binds the billing service; the listener hears whether it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener aListener) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName aName, IBinder aBinder) {
                mService = IInAppBillingService.Stub.asInterface(aBinder);
                aListener.onIabSetupFinished(call("setup", new ServiceCall() {
                    @Override
                    public IabResult run(IInAppBillingService aService, String aPackage) throws Exception {
                        return new IabResult(aService.isBillingSupported(KApiVersion, aPackage, KItemTypeInApp), "billing support");
                    }
                }));
            }

            @Override
            public void onServiceDisconnected(ComponentName aName) {
                mService = null;
            }
        };
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!mContext.bindService(bind, mConnection, Context.BIND_AUTO_CREATE)) {
            mConnection = null;
            aListener.onIabSetupFinished(new IabResult(IabResult.KBillingUnavailable, "no billing service"));
        }
    }

    /** Unbinds the service; work still queued then tells nobody, and later calls fail as unconnected. */
    public void dispose() {
        mDisposed = true;
        if (mConnection != null) {
            mContext.unbindService(mConnection);
            mConnection = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    /** Lists every owned purchase, page by page; the inventory is null when the listing fails. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener aListener) {
        // The published helper runs the inventory query on a background thread and only posts the
        // listener call to the main thread; this stub runs the whole query, service calls
        // included, on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) {
                    return;
                }
                final Inventory inventory = new Inventory();
                IabResult result = call("inventory", new ServiceCall() {
                    @Override
                    public IabResult run(IInAppBillingService aService, String aPackage) throws Exception {
                        String page = null;
                        do {
                            Bundle owned = aService.getPurchases(KApiVersion, aPackage, KItemTypeInApp, page);
                            int code = owned.getInt(KResponseCode);
                            if (code != IabResult.KOk) {
                                return new IabResult(code, "inventory");
                            }
                            ArrayList<String> data = owned.getStringArrayList(KPurchaseDataList);
                            ArrayList<String> signatures = owned.getStringArrayList(KSignatureList);
                            for (int i = 0; i < data.size(); i++) {
                                inventory.add(new Purchase(data.get(i), signatures.get(i)));
                            }
                            page = owned.getString(KContinuationToken);
                        } while (page != null && !page.isEmpty());
                        return new IabResult(IabResult.KOk, "inventory");
                    }
                });
                aListener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        });
    }

    /**
     * Opens the purchase screen of aSku for aRequestCode; its answer comes back through handleActivityResult. The
     * developer payload travels inside the purchase.
     */
    public void launchPurchaseFlow(final Activity aActivity, final String aSku, final int aRequestCode,
                                   OnIabPurchaseFinishedListener aListener, final String aPayload) {
        mPurchaseRequestCode = aRequestCode;
        mPurchaseListener = aListener;
        IabResult result = call("purchase", new ServiceCall() {
            @Override
            public IabResult run(IInAppBillingService aService, String aPackage) throws Exception {
                Bundle buy = aService.getBuyIntent(KApiVersion, aPackage, aSku, KItemTypeInApp, aPayload);
                int code = buy.getInt(KResponseCode);
                if (code == IabResult.KOk) {
                    PendingIntent screen = buy.getParcelable(KBuyIntent);
                    aActivity.startIntentSenderForResult(screen.getIntentSender(), aRequestCode, new Intent(), 0, 0, 0);
                }
                return new IabResult(code, "purchase of " + aSku);
            }
        });
        if (!result.isSuccess()) {
            mPurchaseListener = null;
            aListener.onIabPurchaseFinished(result, null);
        }
    }

    /** Reads the purchase screen's answer; false when aRequestCode is not the open purchase's. */
    public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (listener == null || aRequestCode != mPurchaseRequestCode) {
            return false;
        }
        mPurchaseListener = null;
        if (aResultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.KCancelled, "purchase screen closed"), null);
            return true;
        }
        int code = aData == null ? IabResult.KFailed : aData.getIntExtra(KResponseCode, IabResult.KOk);
        Purchase purchase = null;
        if (aResultCode == Activity.RESULT_OK && code == IabResult.KOk) {
            try {
                purchase = new Purchase(aData.getStringExtra(KPurchaseData), aData.getStringExtra(KSignature));
            } catch (Exception e) {
                Log.e(KTag, "unreadable purchase", e);
                code = IabResult.KFailed;
            }
        } else if (code == IabResult.KOk) {
            code = IabResult.KFailed;
        }
        listener.onIabPurchaseFinished(new IabResult(code, "purchase screen answered " + aResultCode), purchase);
        return true;
    }

    /** Consumes aPurchase so that its item can be bought again. */
    public void consumeAsync(final Purchase aPurchase, final OnConsumeFinishedListener aListener) {
        // As with the inventory query, the published helper consumes on a background thread, while
        // this stub calls the service on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) {
                    return;
                }
                aListener.onConsumeFinished(aPurchase, call("consume", new ServiceCall() {
                    @Override
                    public IabResult run(IInAppBillingService aService, String aPackage) throws Exception {
                        return new IabResult(aService.consumePurchase(KApiVersion, aPackage, aPurchase.getToken()),
                                "consume of " + aPurchase.getSku());
                    }
                }));
            }
        });
    }

    private IabResult call(String aWhat, ServiceCall aCall) {
        IInAppBillingService service = mService;
        if (service == null) {
            // The published helper throws IllegalStateException when an operation is attempted
            // before setup is done or after dispose; this stub returns a billing-unavailable
            // result instead.
            return new IabResult(IabResult.KBillingUnavailable, aWhat + ": not connected");
        }
        try {
            IabResult result = aCall.run(service, mContext.getPackageName());
            if (mDebugLogging) {
                Log.d(KTag, result.getResponse() + " : " + result.getMessage());
            }
            return result;
        } catch (Exception e) {
            Log.e(KTag, aWhat + " failed", e);
            return new IabResult(IabResult.KFailed, aWhat + " failed");
        }
    }
}
