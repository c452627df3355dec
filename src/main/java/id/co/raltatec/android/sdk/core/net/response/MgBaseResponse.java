/*
 * Base that the other answer classes extend, so Gson fills these three fields on each subclass.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

/** The platform's common answer: {"error":int (0 = OK),"message":str,"additional_error_code":int}. */
public class MgBaseResponse {

	@SerializedName("error")
	private int mError;
	@SerializedName("message")
	private String mMessage;
	/**
	 * An int, so an absent key reads as 0.
	 */
	@SerializedName("additional_error_code")
	private int mErrorCode;

	public int getError() {
		return mError;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
