package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.AppInviteDataResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;

/**
 * Singleton for app invitations. The inviter gets an invitation from the platform (POST /member/invite/init) and
 * shares its link; the invitee opens the app through that link, whose "inviter_id" query parameter is the inviter's
 * promotion code, and registers the invitation once a character is known (POST /member/invite/execute).
 */
public class AppInviteManager {
    private static final String KTag = "MGSDK.AppInviteManager";

    private static final int KAppInviteRequestCode = 32;

    private static AppInviteManager mInstance = null;

    private Activity mActivity;
    private AppInviteListener mPendingListener;
    private String mPendingInvitationId;

    private AppInviteManager() {
    }

    public static AppInviteManager getInstance(Activity aActivity) {
        if (mInstance == null) {
            mInstance = new AppInviteManager();
        }
        mInstance.mActivity = aActivity;
        return mInstance;
    }

    /**
     * Keeps the promotion code of an invite link the activity was opened with.
     */
    public void doHandleAppInviteIncomingLinks() {
        Intent intent = mActivity.getIntent();
        Uri data = intent == null ? null : intent.getData();

        if (data != null && Intent.ACTION_VIEW.equals(intent.getAction()) && data.isHierarchical()) {
            String promotionCode = data.getQueryParameter("inviter_id");
            if (promotionCode != null && !promotionCode.isEmpty()) {
                NLog.d(KTag, "Invited with promotion code " + promotionCode);
                SharedPreferencesManager.getInstance(mActivity).saveAppInvitePromotionCode(promotionCode);
            }
        }
    }

    /**
     * Creates an invitation and opens the share chooser with its text; the listener (may be null) gets the invitation
     * id when the user comes back, or KErrGeneral and null when the platform gave no invitation.
     */
    public void doAppinvite(String aCharId, final AppInviteListener aListener) {
        NLog.d(KTag, "doAppinvite(aCharId=" + aCharId + ")");
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mActivity);

        MgSdkOkHttp3RequestFactory.getInstance(mActivity).postAppInviteDataRequestPckg(prefs.loadLastServerId(), aCharId,
                prefs.loadMgToken(), new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                String err = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
                AppInviteDataResponse response = err != null ? null
                        : MgSdkResponseParser.ToResponse(aResponse, AppInviteDataResponse.class);

                if (response == null || response.getError() != TError.KErrNone.Number()) {
                    NLog.e(KTag, "doAppinvite failed: " + (response == null ? err : response.getMessage()));
                    if (aListener != null) {
                        aListener.onFinished(TError.KErrGeneral, null);
                    }
                    return;
                }

                mPendingListener = aListener;
                mPendingInvitationId = response.getInvitationId();

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, response.getInvitationMessage() + " " + response.getLink());
                mActivity.startActivityForResult(Intent.createChooser(send, null), KAppInviteRequestCode);
            }
        });
    }

    /**
     * Registers the stored promotion code for this member. Once the platform has answered (accepted or refused: unknown
     * code, own code, already invited) the code is dropped; it is kept when the platform could not be reached.
     */
    public void doRegisterAppInviteEvent(String aCharId) {
        final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mActivity);
        final String promotionCode = prefs.loadAppInvitePromotionCode();
        NLog.d(KTag, "doRegisterAppInviteEvent(aCharId=" + aCharId + "), promotion code " + promotionCode);

        MgSdkOkHttp3RequestFactory.getInstance(mActivity).postRegisterAppInviteEventRequestPckg(
                Long.toString(prefs.loadLastServerId()), aCharId, promotionCode, prefs.loadMgToken(),
                NAppUtils.GetAndroidId(mActivity), new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aResponse) {
                String err = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
                if (err != null) {
                    NLog.e(KTag, "doRegisterAppInviteEvent: " + err);
                    return;
                }

                MgBaseResponse response = MgSdkResponseParser.ToResponse(aResponse, MgBaseResponse.class);
                if (response == null) {
                    NLog.e(KTag, "doRegisterAppInviteEvent: unreadable answer");
                    return;
                }

                prefs.saveAppInvitePromotionCode("");
                if (response.getError() == TError.KErrNone.Number()) {
                    RaltatecAndroidSdk.getEvents().onInvited(promotionCode, "link");
                } else {
                    NLog.e(KTag, "doRegisterAppInviteEvent refused: " + response.getError() + " " + response.getMessage());
                }
            }
        });
    }

    /**
     * The share chooser does not tell whether something was sent; coming back from it finishes the invitation.
     */
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        if (aRequestCode != KAppInviteRequestCode || mPendingInvitationId == null) {
            return;
        }
        String invitationId = mPendingInvitationId;
        AppInviteListener listener = mPendingListener;
        mPendingInvitationId = null;
        mPendingListener = null;

        RaltatecAndroidSdk.getEvents().onInvite(invitationId, "share");
        if (listener != null) {
            listener.onFinished(TError.KErrNone, invitationId);
        }
    }
}
