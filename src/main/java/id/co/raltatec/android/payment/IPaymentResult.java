package id.co.raltatec.android.payment;

import id.co.raltatec.android.common.TError;

/** Told when a payment ends: KErrNone on success, KErrAbort when cancelled, else an error and its message. */
public interface IPaymentResult {
	void onTransactionComplete(TError aError, String aMessage);
}
