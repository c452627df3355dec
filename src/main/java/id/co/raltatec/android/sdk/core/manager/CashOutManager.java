/*
 * Runs a three-step cash-out dialog through one shared instance. openCashOutDialog fetches the
 * offered countries and shows CashOutDialogFragment. checkOperator resolves the number to an
 * operator kept in mOperator, and executeCashOut sends the chosen option for the last stored
 * server. checkOperator and executeCashOut use mDialog without a null check, so they need
 * openCashOutDialog to have shown the dialog first. Each request shows the connecting dialog and
 * hides it first thing in its callback. Errors in the later steps appear only as status text in
 * the dialog; the listener hears of success, cancel or a failed opening.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.CashOutOperatorResponse;
import id.co.raltatec.android.sdk.core.net.response.ExecuteCashOutResponse;
import id.co.raltatec.android.sdk.core.net.response.SupportedDialingCodeResponse;
import id.co.raltatec.android.sdk.ui.dialogfragment.CashOutDialogFragment;

import java.util.UUID;

/**
 * Singleton for cashing out to a phone: the dialog lists the countries offered (POST /cashout/countrycodes), finds the
 * operator of the number entered or picked from the contacts and what can be cashed out to it (POST /cashout/operators),
 * then cashes out the option chosen (POST /cashout/execute) for the last server.
 */
public class CashOutManager {
    private static final String KTag = "MGSDK.CashOutManager";

    /**
     * Request code for the contact picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int KPickPhoneRequestCode = 31;

    /**
     * Told once per openCashOutDialog: KErrNone with the platform's transaction id after a cash out, KErrCancel when the
     * dialog is closed, another error when it could not open.
     */
    public interface CashOutListener {
        void onFinished(TError aError, String aMessage, String aSku, String aTransactionId);
    }

    private static CashOutManager mInstance = null;

    private Activity mActivity;
    private CashOutListener mListener;
    private CashOutDialogFragment mDialog;
    /**
     * Set only by a successful checkOperator and cleared by openCashOutDialog or by a server
     * refusal of the lookup. executeCashOut refuses to run while it is null.
     */
    private CashOutOperatorResponse mOperator;

    private CashOutManager() {
    }

    /**
     * Each call swaps in the given activity, so later calls show dialogs and read resources on the
     * newest one.
     */
    public static CashOutManager getInstance(Activity aActivity) {
        if (mInstance == null) {
            mInstance = new CashOutManager();
        }
        mInstance.mActivity = aActivity;
        return mInstance;
    }

    public void openCashOutDialog(final Activity aActivity, CashOutListener aListener) {
        mActivity = aActivity;
        mListener = aListener;
        // Clearing the operator stops an option from an earlier dialog being cashed out before a
        // new lookup.
        mOperator = null;

        String token = SharedPreferencesManager.getInstance(aActivity).loadMgToken();
        if (token.isEmpty()) {
            mListener.onFinished(TError.KErrAccessDenied, aActivity.getString(SdkUtils.msgInvalidToken), null, null);
            return;
        }

        SdkUtils.showConnectingToPlatformDialog(aActivity, false);
        MgSdkOkHttp3RequestFactory.getInstance(aActivity).postSupportedDialingCodePckg(token, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                SdkUtils.hideLoadingDialog(aActivity);
                String err = SdkUtils.validateResponse(aActivity, aStatusCode, aResponse);
                // A failed validation skips parsing and keeps err as the message for the response
                // == null branch below.
                SupportedDialingCodeResponse response = err != null ? null
                        : MgSdkResponseParser.ToResponse(aResponse, SupportedDialingCodeResponse.class);

                if (response == null) {
                    mListener.onFinished(TError.KErrGeneral, err != null ? err : aActivity.getString(SdkUtils.lblCantReadMessage), null, null);
                } else if (response.getError() != TError.KErrNone.Number()) {
                    // The server's error number is not mapped here; any refusal is reported as
                    // KErrGeneral with the server's message.
                    mListener.onFinished(TError.KErrGeneral, response.getMessage(), null, null);
                } else {
                    mDialog = CashOutDialogFragment.newInstance(aActivity, response.getCountries());
                    mDialog.showDialog(aActivity.getFragmentManager());
                }
            }
        });
    }

    /**
     * Looks up the operator of the number; the dialog then offers its options.
     */
    public void checkOperator(String aDialingCode, String aPhone) {
        // An empty number only prompts in the dialog. No request is sent, and mOperator keeps its
        // old value.
        if (aPhone.isEmpty()) {
            mDialog.showStatus(mActivity.getString(ViewUtil.getStringId("msgCashOutEnterPhone")));
            return;
        }

        SdkUtils.showConnectingToPlatformDialog(mActivity, false);
        String token = SharedPreferencesManager.getInstance(mActivity).loadMgToken();
        MgSdkOkHttp3RequestFactory.getInstance(mActivity).postCashOutOperatorPckg(token, aDialingCode, aPhone, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                SdkUtils.hideLoadingDialog(mActivity);
                String err = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
                CashOutOperatorResponse response = err != null ? null
                        : MgSdkResponseParser.ToResponse(aResponse, CashOutOperatorResponse.class);

                if (response == null) {
                    // When the reply can't be read, mOperator and the operator shown are left as
                    // they were. A server refusal instead clears both.
                    mDialog.showStatus(err != null ? err : mActivity.getString(SdkUtils.lblCantReadMessage));
                } else if (response.getError() != TError.KErrNone.Number()) {
                    mOperator = null;
                    mDialog.showOperator(null);
                    mDialog.showStatus(response.getMessage());
                } else {
                    mOperator = response;
                    mDialog.showOperator(response);
                }
            }
        });
    }

    /**
     * Cashes out the chosen option to the number under a new transaction id of this device.
     */
    public void executeCashOut(String aDialingCode, String aPhone, final CashOutOperatorResponse.Option aOption) {
        // A missing lookup or a missing option only prompts for a choice; nothing is sent.
        if (mOperator == null || aOption == null) {
            mDialog.showStatus(mActivity.getString(ViewUtil.getStringId("msgCashOutChooseOption")));
            return;
        }

        // Captured now so that the success event reports the operator this request was made for,
        // even if another lookup replaces mOperator before the reply arrives.
        final CashOutOperatorResponse operator = mOperator;
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mActivity);
        SdkUtils.showConnectingToPlatformDialog(mActivity, false);
        // Each call sends a fresh random UUID as the transaction id, so pressing again after a
        // failure sends a new id. The server id is -1 when no server is remembered.
        MgSdkOkHttp3RequestFactory.getInstance(mActivity).postExecuteCashOutRequestPckg(prefs.loadLastServerId(), prefs.loadMgToken(),
                aDialingCode, aPhone, UUID.randomUUID().toString(), aOption.getSku(), new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                SdkUtils.hideLoadingDialog(mActivity);
                String err = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
                ExecuteCashOutResponse response = err != null ? null
                        : MgSdkResponseParser.ToResponse(aResponse, ExecuteCashOutResponse.class);

                if (response == null) {
                    mDialog.showStatus(err != null ? err : mActivity.getString(SdkUtils.lblCantReadMessage));
                } else if (response.getError() != TError.KErrNone.Number()) {
                    mDialog.showStatus(response.getMessage());
                } else {
                    NLog.d(KTag, "Cash out done: " + response.getTxnId());
                    RaltatecAndroidSdk.getEvents().onCashOut(operator.getOperatorId(), operator.getOperatorName(),
                            aOption.getAmount(), aOption.getCurrency(), aOption.getSku(), aOption.getName());
                    // The dialog is closed before the listener is told, and only on success.
                    // Failures leave it open with the status text so the user can try again.
                    mDialog.dismiss();
                    mListener.onFinished(TError.KErrNone, response.getMessage(), aOption.getSku(), response.getTxnId());
                }
            }
        });
    }

    /**
     * Lets the user pick the number from the contacts; the answer comes back through onActivityResult.
     */
    public void pickPhoneNumber() {
        // The host activity must pass its onActivityResult on to this manager, or the picked
        // number never arrives.
        mActivity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), KPickPhoneRequestCode);
    }

    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        if (aRequestCode != KPickPhoneRequestCode || aResultCode != Activity.RESULT_OK || aData == null || aData.getData() == null) {
            return;
        }

        // The projection holds only the NUMBER column, so getString(0) reads the number of the
        // first row. An empty cursor or a missing dialog changes nothing.
        Cursor cursor = mActivity.getContentResolver().query(aData.getData(),
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && mDialog != null) {
                mDialog.setPhoneNumber(cursor.getString(0));
            }
            cursor.close();
        }
    }

    /**
     * The user closed the dialog.
     */
    public void onDialogCancelled() {
        // Reports the cancel with an empty message and no SKU or transaction id.
        mListener.onFinished(TError.KErrCancel, "", null, null);
    }
}
