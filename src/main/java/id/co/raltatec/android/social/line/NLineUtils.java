/*
 * Runs LINE login through the LGCoreLite API and reports the outcome to an ILineSessionObserver as
 * a TError code, a message and a token. Login creates a new API instance in a static field with a
 * listener bound to that call's observer, then calls init and, only if init succeeds, login. The
 * listener maps the login state to cancel, failure or success. A success is confirmed with an
 * isAuthValid call before the token is passed on. The public isAuthValid reuses the instance from
 * the last Login to recheck the session, and it reports no token.
 */
package id.co.raltatec.android.social.line;

import android.app.Activity;

import com.linecorp.lgcorelite.LGCoreLiteAPI;
import com.linecorp.lgcorelite.LGCoreLiteAPIFactory;
import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGInitState;
import com.linecorp.lgcorelite.state.LGLoginState;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

// ************************************************************************************
public class NLineUtils {
	private static final String KTag = "NLineUtils";

	/**
	 * Replaced by each Login call; isAuthValid depends on it, so it has nothing to check before
	 * the first Login.
	 */
	private static LGCoreLiteAPI mLGCoreLiteAPI = null;

	// *********************************************************************************
	public static void Login(final Activity aActivity,
							 String appId,
							 String logLevel,
							 String phase,
							 final ILineSessionObserver aObserver)
	{
		NLog.d(KTag, "doLineLogin() called");

		// The listener captures this call's aObserver, so a login result always goes to the
		// observer passed to this call, even after a later Login replaces the instance.
		mLGCoreLiteAPI = LGCoreLiteAPIFactory.createInstance(
				aActivity,
				appId,
				logLevel,
				phase,
				new LGCoreLiteListener() {
					@Override
					public void onRetryLogin() {
						NLog.d(KTag, "LGCoreLiteListener.onRetryLogin() called");
					}

					@Override
					public void onLoginResult(LGLoginState state, final LGLoginData data, LGErrorResponse err) {
						NLog.d(KTag, "LGCoreLiteListener.onLoginResult() called");

						// err.msg() is read before any check, and this same message accompanies
						// every outcome the listener reports.
						final String msg = err.msg();

						// Without login data the result is KErrGeneral, whatever the state.
						if (data != null) {

							NLog.i(KTag, "statusCode : " +state.getCode()+"("+state+"), data:"+ data.toString());
							NLog.i(KTag, "err.code   : " +err.code()+", err.msg:" + err.msg());
							NLog.i(KTag, "token      : " +(data.accessToken() != null ? "received" : "null"));

							if (mLGCoreLiteAPI == null) {
								NLog.e(KTag, "lgCoreLiteAPI is null");
								aObserver.onAuthenticate(TError.KErrGeneral, msg, null);
							} else if (state.getCode() == LGLoginState.CANCEL.getCode()) {
								NLog.e(KTag, "login line canceled");
								aObserver.onAuthenticate(TError.KErrCancel, msg, null);
							} else if (state.getCode() == LGLoginState.FAIL.getCode()) {
								NLog.e(KTag, "login line failed");
								aObserver.onAuthenticate(TError.KErrGeneral, msg, null);
							} else {
								NLog.e(KTag, "login line success");

								// A login state that is neither CANCEL nor FAIL still needs an
								// isAuthValid round trip. The login token is reported only when
								// that call returns status NONE and a valid session; anything else
								// gives KErrAccessDenied.
								mLGCoreLiteAPI.isAuthValid(new LGCoreLiteSocialGraphListener() {

									@Override
									public void onGetMyProfileAsyncComplete(int i, String s, Profile profile) { }

									@Override
									public void onGetMyFriendsAsyncComplete(int i, String s, Users users) { }

									@Override
									public void onGetMyGameFriendsAsyncComplete(int i, String s, Users users) { }

									@Override
									public void onGetMyNonGameFriendsAsyncComplete(int i, String s, Users users) { }

									@Override
									public void onSendMessageAsyncComplete(int i, String s) { }

									@Override
									public void onGetProfilesAsyncComplete(int i, String s, Users users) { }

									@Override
									public void onIsAuthValidAsyncComplete(int status, String statusMessage, boolean isValid) {
										NLog.e(KTag, "onIsAuthValidAsyncComplete() called");

										if (status == LGCoreLiteError.NONE.getCode() && isValid) {
											// The token comes from the login data; the isAuthValid
											// callback supplies only the validity check.
											aObserver.onAuthenticate(TError.KErrNone, msg, data.accessToken());
										} else {
											aObserver.onAuthenticate(TError.KErrAccessDenied, msg, null);
										}
									}
								});
							}
						} else {
							NLog.e(KTag, "data is null");
							aObserver.onAuthenticate(TError.KErrGeneral, err.msg(), null);
						}
					}
				});


		// Initialize LGCoreLite
		LGInitState lgInitState = mLGCoreLiteAPI.init();

		if (lgInitState.equals(LGInitState.SUCCESS)) {
			NLog.d(KTag, "LGCoreLite Init Success");

			// Line login
			mLGCoreLiteAPI.login(aActivity);
		} else {
			NLog.d(KTag, "LGCoreLite Init Fail");
			aObserver.onAuthenticate(TError.KErrUnknown, null, null);
		}
	}

	// *********************************************************************************
	public static void isAuthValid(final ILineSessionObserver aObserver) {
		if (mLGCoreLiteAPI == null) {
			aObserver.onAuthenticate(TError.KErrUnknown, null, null);
		} else {
			mLGCoreLiteAPI.isAuthValid(new LGCoreLiteSocialGraphListener() {

				@Override
				public void onGetMyProfileAsyncComplete(int i, String s, Profile profile) { }

				@Override
				public void onGetMyFriendsAsyncComplete(int i, String s, Users users) { }

				@Override
				public void onGetMyGameFriendsAsyncComplete(int i, String s, Users users) { }

				@Override
				public void onGetMyNonGameFriendsAsyncComplete(int i, String s, Users users) { }

				@Override
				public void onSendMessageAsyncComplete(int i, String s) { }

				@Override
				public void onGetProfilesAsyncComplete(int i, String s, Users users) { }

				@Override
				public void onIsAuthValidAsyncComplete(int status, String statusMessage, boolean isValid) {
					NLog.e(KTag, "onIsAuthValidAsyncComplete() called");

					// Both conditions must hold; for example, status NONE with isValid false still
					// gives KErrAccessDenied.
					if (status == LGCoreLiteError.NONE.getCode() && isValid) {
						aObserver.onAuthenticate(TError.KErrNone, statusMessage, null);
					} else {
						aObserver.onAuthenticate(TError.KErrAccessDenied, statusMessage, null);
					}
				}
			});
		}
	}
}
