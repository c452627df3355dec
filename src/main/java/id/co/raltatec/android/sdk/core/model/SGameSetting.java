package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/** Settings kept for one of the platform's games, keyed by its product id. */
public class SGameSetting {

	@SerializedName("product_id")
	private Long mProductId;

	public SGameSetting(Long aProductId) {
		mProductId = aProductId;
	}

	public Long getProductId() {
		return mProductId;
	}
}
