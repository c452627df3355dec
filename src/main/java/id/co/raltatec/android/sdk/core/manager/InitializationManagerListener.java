package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

public interface InitializationManagerListener {
	/** KErrNone with "" once install report and init succeeded; KErrGeneral with null otherwise. */
	void onInitComplete(TError aError, String aMessage);
}
