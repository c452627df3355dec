package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of /billing/topup/express: base fields (error 0 confirmed, -2202 confirmed earlier,
 * 999999 test purchase) + "result" {"txnId":str}, the transaction the answer is about.
 */
public class TopupExpressResponse extends MgBaseResponse {

	public static class Result {
		@SerializedName("txnId")
		private String mTxnId;

		public String getTxnId() {
			return mTxnId;
		}
	}

	@SerializedName("result")
	private Result mResult;

	public Result getResult() {
		return mResult;
	}
}
