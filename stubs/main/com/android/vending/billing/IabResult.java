// Stand-in for the in-app billing helper class com.android.vending.billing.IabResult (not served by any registry): what one
// IabHelper step came to, as a code and a short message. Codes at 0 and above are the billing service's own; the negative
// ones are the helper's.
package com.android.vending.billing;

public class IabResult {
    // The billing service's codes that the Play Store stand-in answers with.
    public static final int KOk = 0;
    public static final int KUserCancelled = 1;
    public static final int KBillingUnavailable = 3;
    public static final int KError = 6;
    // The helper's codes: a call that failed, and a purchase screen closed without buying (GoogleWalletPaymentExecutor
    // stops quietly on -1005).
    public static final int KFailed = -1000;
    public static final int KCancelled = -1005;

    private final int mResponse;
    private final String mMessage;

    public IabResult(int aResponse, String aMessage) {
        mResponse = aResponse;
        mMessage = aMessage;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == KOk;
    }
}
