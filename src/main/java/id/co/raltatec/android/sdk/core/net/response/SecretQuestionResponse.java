package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import id.co.raltatec.android.sdk.core.model.SSecretQuestion;

/**
 * Answer to /member/getSecretQuestion: the common fields and the questions offered.
 */
public class SecretQuestionResponse extends MgBaseResponse {
    @SerializedName("questions")
    private ArrayList<SSecretQuestion> mQuestions;

    public ArrayList<SSecretQuestion> getQuestions() {
        return mQuestions;
    }
}
