package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A top-up rate (an entry of "rates" in the answer of /billing/rates): the Play SKU, its value in
 * points (the price, IDR) and the in-game amount it buys, with a label and price text to show.
 * The id is sent back as rate_id when a top-up is initiated.
 */
public class STopUpDenomination {

	@SerializedName("id")
	private long mId;
	@SerializedName("sku")
	private String mSku;
	@SerializedName("value")
	private int mValue;
	@SerializedName("inGameValue")
	private int mInGameValue;
	@SerializedName("label")
	private String mLabel;
	@SerializedName("price")
	private String mPrice;

	public long getId() {
		return mId;
	}

	public String getSku() {
		return mSku;
	}

	public int getValue() {
		return mValue;
	}

	public int getInGameValue() {
		return mInGameValue;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getPrice() {
		return mPrice;
	}
}
