package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.STopUpDenomination;

import java.util.List;

/** Answer of /billing/rates: base fields + "rates", the denominations of the channel. */
public class RateListResponse extends MgBaseResponse {

	@SerializedName("rates")
	private List<STopUpDenomination> mRates;

	public List<STopUpDenomination> getRates() {
		return mRates;
	}
}
