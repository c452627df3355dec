package id.co.raltatec.android.sdk.common;

public final class Constants {

	private Constants() {
	}

	/** The SDK screen that has become ready (RaltatecAndroidSdk.notifyUIReady, MgUIListener.onReady). */
	public enum UIType {
		WELCOME,
		LOGIN,
		REGISTRATION,
		ACCOUNT_LIST,
		SERVER_LIST
	}
}
