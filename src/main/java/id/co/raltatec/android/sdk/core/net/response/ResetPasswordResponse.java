package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to /member/forgotpassword: the common fields and the reset link the server mailed.
 */
public class ResetPasswordResponse extends MgBaseResponse {
    @SerializedName("url")
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }
}
