package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of POST /cashout/execute: the platform's transaction id for the cash out.
 */
public class ExecuteCashOutResponse extends MgBaseResponse {
    @SerializedName("txn_id")
    private String mTxnId;

    public String getTxnId() {
        return mTxnId;
    }
}
