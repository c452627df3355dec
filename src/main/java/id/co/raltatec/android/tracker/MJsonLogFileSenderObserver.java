package id.co.raltatec.android.tracker;

import id.co.raltatec.android.common.TError;

/**
 * Told when a JJsonLogFileSender upload ends; KErrNone means the server took the logs.
 */
public interface MJsonLogFileSenderObserver {

	void onComplete(JJsonLogFileSender aSender, TError aError);
}
