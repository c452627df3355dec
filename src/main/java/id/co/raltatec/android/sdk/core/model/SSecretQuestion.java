package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A secret question offered by the server for password reset; its id is sent back as question_id.
 */
public class SSecretQuestion {
    @SerializedName("id")
    private String mId;
    @SerializedName("question")
    private String mQuestion;

    public String getId() {
        return mId;
    }

    /** The question text, as a list or spinner shows it. */
    @Override
    public String toString() {
        return mQuestion;
    }
}
