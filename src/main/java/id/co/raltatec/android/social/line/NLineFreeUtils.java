/*
 * Starts LINE SDK login through an intent and keeps the request code and observer in static
 * fields. onActivityResult matches the code and turns the LINE result into one onAuthenticate
 * call, passing the token on success. The message argument is always "".
 */
package id.co.raltatec.android.social.line;

import android.app.Activity;
import android.content.Intent;

import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

// ************************************************************************************
public class NLineFreeUtils {
	private static final String KTag = "NLineFreeUtils";

	/**
	 * -1 until the first Login call.
	 */
	private static int mLineRequestCode = -1;
	private static ILineSessionObserver mObserver = null;

	// *********************************************************************************
	public static void Login(Activity aActivity, String aChannelId, int aLineRequestCode, ILineSessionObserver aObserver) {
		// A new Login call replaces any earlier pending request code and observer.
		mLineRequestCode = aLineRequestCode;
		mObserver = aObserver;

		Intent loginIntent = LineLoginApi.getLoginIntent(aActivity, aChannelId);
		aActivity.startActivityForResult(loginIntent, aLineRequestCode);
	}

	/**
	 * resultCode is ignored; the outcome comes only from the LINE result in data. When the
	 * observer is missing or the request code does not match, it only logs, and a stored observer
	 * stays in place.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mObserver == null) {
			NLog.e(KTag, "Observer is null");
		} else if (requestCode != mLineRequestCode) {
			NLog.e(KTag, "Unsupported Request");
		} else {
			LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
			// Logs the error data on every result, success included.
			NLog.e("ERROR", result.getErrorData().toString());

			switch (result.getResponseCode()) {
				case SUCCESS:
					String token = result.getLineCredential().getAccessToken().getAccessToken();
					mObserver.onAuthenticate(TError.KErrNone, "", token);
					break;
				case CANCEL:
					NLog.e(KTag, "LINE Login Canceled by user!!");
					mObserver.onAuthenticate(TError.KErrCancel, "", null);
					break;
				default:
					NLog.e(KTag, "Login FAILED!");
					NLog.e(KTag, result.getErrorData().toString());
					mObserver.onAuthenticate(TError.KErrGeneral, "", null);
			}
			// The observer is told once; the next Login sets a new one.
			mObserver = null;
		}
	}

}
