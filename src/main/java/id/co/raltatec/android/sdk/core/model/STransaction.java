package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A Google Play top-up not yet confirmed and consumed: the platform transaction id, the Google
 * order id, the SKU, the point amount and the game's extra parameter. Kept in the shared
 * preferences until the purchase is consumed, so the top-up can be resumed.
 */
public class STransaction {

	@SerializedName("txnId")
	private String mTxnId;
	@SerializedName("googleOrderId")
	private String mGoogleOrderId;
	@SerializedName("sku")
	private String mSku;
	@SerializedName("pointAmount")
	private int mPointAmount;
	@SerializedName("otherParam")
	private String mOtherParam;

	public STransaction(String aTxnId, String aGoogleOrderId, String aSku, int aPointAmount, String aOtherParam) {
		mTxnId = aTxnId;
		mGoogleOrderId = aGoogleOrderId;
		mSku = aSku;
		mPointAmount = aPointAmount;
		mOtherParam = aOtherParam;
	}

	public String getTxnId() {
		return mTxnId;
	}

	/** Never null: an absent order id is "". */
	public String getGoogleOrderId() {
		return mGoogleOrderId == null ? "" : mGoogleOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public int getPointAmount() {
		return mPointAmount;
	}

	public String getOtherParam() {
		return mOtherParam;
	}
}
