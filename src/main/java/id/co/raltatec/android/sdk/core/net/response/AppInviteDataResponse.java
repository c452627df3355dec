package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of POST /member/invite/init: the new invitation and the text to share. The link carries the inviter's
 * promotion code as query parameter "inviter_id".
 */
public class AppInviteDataResponse extends MgBaseResponse {
    @SerializedName("invitation_id")
    private String mInvitationId;

    @SerializedName("link")
    private String mLink;

    @SerializedName("invitation_message")
    private String mInvitationMessage;

    public String getInvitationId() {
        return mInvitationId;
    }

    public String getLink() {
        return mLink;
    }

    public String getInvitationMessage() {
        return mInvitationMessage;
    }
}
