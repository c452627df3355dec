package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/** Answer of /billing/topup/init: base fields + "txnId", the new transaction (empty when none). */
public class TopupInitResponse extends MgBaseResponse {

	@SerializedName("txnId")
	private String mTxnId;

	public String getTxnId() {
		return mTxnId;
	}
}
