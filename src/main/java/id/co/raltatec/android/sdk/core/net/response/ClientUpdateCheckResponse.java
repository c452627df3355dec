package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of POST /game/client/update: whether a newer client exists for the version sent, whether the sent version
 * may no longer be played, and where to get the new one.
 */
public class ClientUpdateCheckResponse extends MgBaseResponse {
    @SerializedName("update_available")
    private boolean mUpdateAvailable;

    @SerializedName("force_update")
    private boolean mForceUpdate;

    @SerializedName("url")
    private String mUrl;

    public boolean isUpdateAvailable() {
        return mUpdateAvailable;
    }

    public boolean isForceUpdate() {
        return mForceUpdate;
    }

    public String getUrl() {
        return mUrl;
    }
}
