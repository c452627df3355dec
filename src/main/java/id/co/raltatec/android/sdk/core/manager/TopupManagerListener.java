/*
 * Callbacks for a top-up flow: one failure callback with an error and a message, and one success
 * callback each for payment channels, billing rates and the executed item.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;

import java.util.List;

/** Results of the TopupManager steps. */
public interface TopupManagerListener {
	void onFailed(TError aError, String aMessage);

	void onGetSupportedPaymentChannelSuccess(List<SSupportedChannel> aChannels);

	void onGetBillingRatesSuccess(List<STopUpDenomination> aRates);

	void onExecuteTopupSuccess(STopUpDenomination aItem);
}
