package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/** An action a web page asks the app for through an "mg_message:" link: {"phone":..,"message":..}. */
public class SWebviewAction {

	@SerializedName("phone")
	private String mPhone;
	@SerializedName("message")
	private String mMessage;

	public String getPhone() {
		return mPhone;
	}

	public String getMessage() {
		return mMessage;
	}
}
