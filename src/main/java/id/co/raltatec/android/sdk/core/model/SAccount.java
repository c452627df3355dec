package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * An account remembered in the shared accounts file, so it can be picked again from the account
 * list: its token logs it back in without the password.
 */
public class SAccount {
    @SerializedName("username")
    private String mUsername;
    @SerializedName("token")
    private String mToken;
    @SerializedName("game_name")
    private String mGameName;
    @SerializedName("timestamp")
    private long mTimestamp;
    @SerializedName("temp_account")
    private boolean mTempAccount;
    @SerializedName("play_now_account")
    private boolean mPlayNowAccount;
    @SerializedName("login_source")
    private String mLoginSource;

    public SAccount(String aUsername, String aToken, String aGameName, long aTimestamp, boolean aIsTempAccount,
                    boolean aIsPlayNowAccount, String aLoginSource) {
        mUsername = aUsername;
        mToken = aToken;
        mGameName = aGameName;
        mTimestamp = aTimestamp;
        mTempAccount = aIsTempAccount;
        mPlayNowAccount = aIsPlayNowAccount;
        mLoginSource = aLoginSource;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getToken() {
        return mToken;
    }

    /** The game the account was last used in. */
    public String getGameName() {
        return mGameName;
    }

    /** When the account was last used (milliseconds). */
    public long getTimestamp() {
        return mTimestamp;
    }

    public boolean isTempAccount() {
        return mTempAccount;
    }

    public boolean isPlayNowAccount() {
        return mPlayNowAccount;
    }

    public String getLoginSource() {
        return mLoginSource;
    }
}
