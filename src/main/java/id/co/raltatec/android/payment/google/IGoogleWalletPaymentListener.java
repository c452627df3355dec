package id.co.raltatec.android.payment.google;

import com.android.vending.billing.Purchase;

import id.co.raltatec.android.common.TError;

/**
 * Receives the states of a GoogleWalletPaymentExecutor purchase: 0 setup, 1 inventory queried,
 * 2 purchase complete, 3 consumed, 4 pending-purchase lookup. For states 0, 1 and 4 the return
 * value decides whether the executor goes on to the next step.
 */
public interface IGoogleWalletPaymentListener {
	boolean onPaymentState(GoogleWalletPaymentExecutor aGwExecutor, byte aGwState, TError aError, Purchase aPurchase);
}
