/*
 * Carries a member's data from the login and registration answers through the SDK. Gson fills the
 * serialized fields, or the constructor sets all twelve at once, and afterwards only the guest
 * flag, the login source and the picture can change through setters. The bitmap has no getter, so
 * this class only holds it. toString prints every serialized field except the token.
 */
package id.co.raltatec.android.sdk.core.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

/**
 * A platform member, as the server sends it in the "member" object of the login and registration
 * answers, and as the SDK stores it and hands it to the game. The login source and the temporary
 * guest flag are set by the SDK after login; the profile picture is never serialised.
 */
public class SMember {
    @SerializedName("id")
    private long mId;
    @SerializedName("username")
    private String mUsername;
    @SerializedName("fullname")
    private String mFullname;
    /**
     * The JSON key is "mg_token", not "token" as in SAccount, so the two classes do not share a
     * key for the token.
     */
    @SerializedName("mg_token")
    private String mToken;
    @SerializedName("vip")
    private boolean mVip;
    @SerializedName("register_time")
    private long mRegisterTime;
    @SerializedName("is_register")
    private boolean mIsRegister;
    @SerializedName("email")
    private String mEmail;
    @SerializedName("temporary_guest")
    private boolean mTemporaryGuest;
    @SerializedName("login_source")
    private String mLoginSource;
    /**
     * Whole units as an int; Gson fails on a fractional balance in the JSON.
     */
    @SerializedName("wallet_balance")
    private int mWalletBalance;
    @SerializedName("image_url")
    private String mImageUrl;

    private transient Bitmap mImageBitmap;

    /**
     * Takes the values in the order the fields are declared; swapping two arguments of the same
     * type, such as aUsername and aFullname, still compiles but mixes the values.
     */
    public SMember(long aId, String aUsername, String aFullname, String aToken, boolean aVip, long aRegisterTime,
                   boolean aIsRegister, String aEmail, boolean aTemporaryGuest, String aLoginSource, int aWalletBalance,
                   String aImageUrl) {
        mId = aId;
        mUsername = aUsername;
        mFullname = aFullname;
        mToken = aToken;
        mVip = aVip;
        mRegisterTime = aRegisterTime;
        mIsRegister = aIsRegister;
        mEmail = aEmail;
        mTemporaryGuest = aTemporaryGuest;
        mLoginSource = aLoginSource;
        mWalletBalance = aWalletBalance;
        mImageUrl = aImageUrl;
    }

    public long getId() {
        return mId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getFullname() {
        return mFullname;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isVip() {
        return mVip;
    }

    public long getRegisterTime() {
        return mRegisterTime;
    }

    /** True when this answer created the account (registration, or a first social login). */
    public boolean getIsRegister() {
        return mIsRegister;
    }

    public String getEmail() {
        return mEmail;
    }

    public boolean isTemporaryGuest() {
        return mTemporaryGuest;
    }

    /**
     * Replaces the value Gson read from "temporary_guest"; the change lives only in this object.
     */
    public void setIsTemporaryGuest(boolean aTemporaryGuest) {
        mTemporaryGuest = aTemporaryGuest;
    }

    public String getLoginSource() {
        return mLoginSource;
    }

    public void setLoginSource(String aLoginSource) {
        mLoginSource = aLoginSource;
    }

    public int getWalletBalance() {
        return mWalletBalance;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageBitmap(Bitmap aImageBitmap) {
        mImageBitmap = aImageBitmap;
    }

    @Override
    public String toString() {
        return "SMember{id=" + mId + ", username=" + mUsername + ", fullname=" + mFullname + ", email=" + mEmail
                + ", vip=" + mVip + ", registerTime=" + mRegisterTime + ", isRegister=" + mIsRegister
                + ", temporaryGuest=" + mTemporaryGuest + ", loginSource=" + mLoginSource
                + ", walletBalance=" + mWalletBalance + ", imageUrl=" + mImageUrl + "}";
    }
}
