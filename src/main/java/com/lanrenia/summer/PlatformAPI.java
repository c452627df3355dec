/*
 * Connects Lua game code to an account, payment and analytics SDK through one shared PlatformAPI
 * object and the static activity set by init. Login starts on the UI thread through showLoginView
 * or showLoginViewNoManagement. A successful authentication is turned by loginResult into a JSON
 * string, which sendDataToLua posts to the GL thread for the native sdkCallbackFunction.
 * reloginAway and purchase send a {"sdkState":"reLogin"} event through sdkCallbackEventFunction
 * when the session is invalid. The remaining methods parse small JSON strings from Lua and forward
 * their fields to SDK calls, dropping malformed input without any report.
 */
package com.lanrenia.summer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.core.manager.AppInviteListener;
import id.co.raltatec.android.sdk.core.manager.AuthenticationManagerListener;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.ui.listener.AuthValidationListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between Lua and the Raltatec SDK. Every method uses the static mContext, so init must
 * run first.
 */
public class PlatformAPI {
	private static PlatformAPI _instance;

	static public RaltatecAndroidSdk mainGameSDK;
	public static String TAG = "PlatformAPI";
	public static String INDONESIA_CHANNELID = "3009";
	public static String EventCustom = "EventCustom";

	private static Cocos2dxActivity mContext;
	/**
	 * Lua function handle used by callback; callback resets it to 0 once the function has fired.
	 */
	private int _callBackID;
	/**
	 * Set to 111111 by init and overwritten by setServerID, which truncates the server ID to an
	 * int.
	 */
	private int _gameServerID;
	/**
	 * Set true by a successful loginResult or through setisLogin; reloginAway reports an invalid
	 * session only while it is true.
	 */
	public boolean isLogin = false;

	public RaltatecAndroidSdk.Events eventsLogger;
	
	/**
	 * toString supplies the "state" value that loginResult writes, so Lua sees "success" or
	 * "error" rather than the constant names.
	 */
	public enum LOGIN_RESULT {
		SUCCESS {
			@Override
			public String toString() {
				return "success";
			}
		},
		FAIL {
			@Override
			public String toString() {
				return "error";
			}
		}
	};

	// constructor
	public PlatformAPI() {
	}

	public static PlatformAPI getInstance() {
		if (_instance == null) {
			_instance = new PlatformAPI();
		}

		return _instance;
	}

	/**
	 * context must be a Cocos2dxActivity or the cast throws; setServerID later relies on the
	 * mainGameSDK stored here.
	 */
	public void init(final Context context) {
		mContext = (Cocos2dxActivity) context;

		mainGameSDK = RaltatecAndroidSdk.getInstance(mContext);
		_gameServerID = 111111;
		mainGameSDK.onCreate(mContext);

		eventsLogger = mainGameSDK.events();
		eventsLogger.onPushNotificationOpen(mContext.getApplicationContext(), mContext.getIntent());

	}

	public void set_callBackID(int callbackID) {
		_callBackID = callbackID;
	}

	/**
	 * The ID is captured before posting, so a later set_callBackID does not change which function
	 * runs. "true" is delivered on the calling thread, and other values are delivered on the GL
	 * thread. Either way the Lua function is released and the ID reset to 0, unless a new ID was
	 * set meanwhile, so each registered callback fires once.
	 */
	public void callback(final String value) {
		final int callbackID = _callBackID;
		// value must not be null; "true" is compared exactly, so "TRUE" takes the GL-thread path.
		if (value.equals("true")) {
			System.out.println("1---------------2");
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackID, value);
			Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackID);
			_callBackID = 0;
		} else {
			mContext.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					System.out.println("1---------------------------------1");

					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackID, value);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackID);
					if (_callBackID == callbackID) {
						_callBackID = 0;
					}
				}
			});
		}
	}

	public static void Destroy() {
		Log.d(TAG, "logout");
	}

	/**
	 * Opens the SDK login screen.
	 */
	public void login() {
		// Uses the same flag value as the fallback in loginNoManagement, so both paths make the
		// same login call.
		int flags = 11;
		RaltatecAndroidSdk.getInstance(mContext).login(flags);
	}

	/**
	 * Request login view, only works for INDONESIA_CHANNELID.
	 *
	 * @param channelID
	 */
	public static void showLoginView(final String channelID) {
		Log.d(TAG, "show login view channelID:" + channelID);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any other channel ID does nothing, and a null ID throws on the UI thread rather
				// than in the caller.
				if (channelID.equals(INDONESIA_CHANNELID)) {
					Log.d(TAG, "show login view");
					PlatformAPI.getInstance().login();
				}
			}
		});
	}


	public void loginNoManagement() {
		// Tries a silent authentication first. Success is reported to Lua straight away, while any
		// error falls back to the same login call that login() makes.
		RaltatecAndroidSdk.getInstance(mContext).authenticate(new AuthenticationManagerListener() {
			@Override
			public void onAuthenticated(TError tError, String message, SMember sMember) {

				Log.d(TAG, "onAuthenticated:" + message);

				if (tError == TError.KErrNone) {//登陆成功
					Log.d(TAG, "Login Sucess:" + sMember.toString());
					PlatformAPI.getInstance().loginResult(LOGIN_RESULT.SUCCESS, sMember);
				} else {
					int flags = 11;
					RaltatecAndroidSdk.getInstance(mContext).login(flags);
				}
			}
		});
	}

	/**
	 * Same channel check as showLoginView, but it starts with loginNoManagement's silent attempt.
	 */
	public static void showLoginViewNoManagement(final String channelID) {
		Log.d(TAG, "show login view channelID:" + channelID);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (channelID.equals(INDONESIA_CHANNELID)) {
					Log.d(TAG, "show login view");
					PlatformAPI.getInstance().loginNoManagement();
				}
			}
		});
	}


	/*
   * Show user center
   */
	public static void _ShowUserCenter(String channelID){
		// channelID is ignored, so the user center opens for every channel.
		RaltatecAndroidSdk.getInstance(mContext).displayUserCenter();
	}

	//login result
	public void loginResult(final LOGIN_RESULT type, final Object value) {
		// For SUCCESS, value must be the SMember, and the message carries its id, token, username
		// and a userType of 1 for a temporary guest or 0 otherwise, e.g.
		// {"state":"success","event":"login","userType":0,...}. For FAIL, value.toString() becomes
		// "message".
		try {
			JSONObject result_data = new JSONObject();
			result_data.put("state", type.toString());
			result_data.put("event","login");
			switch (type) {
				case SUCCESS:
					isLogin = true;
					SMember member = (SMember) value;

					result_data.put("userId", member.getId());    // id memeber
					result_data.put("userToken", member.getToken());    // token member
					result_data.put("username", member.getUsername());    // name member
					result_data.put("userType", member.isTemporaryGuest() ? 1 : 0);    // type for guest account
					break;
				case FAIL:
					result_data.put("message", value.toString());
					break;
				default:
					break;
			}
			// A JSON error skips this send, so Lua gets no result for that attempt.
			sendDataToLua(result_data.toString());
		} catch (JSONException e) {
			Log.e(TAG, "json data error");
		}
	}

	/**接收数据并传会给lua**/
	private void sendDataToLua(final String value) {
		// Posted to the GL thread, where Cocos2d-x runs game logic; this one-argument form goes to
		// sdkCallbackFunction.
		mContext.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				PlatformAPI.sdkCallbackFunction(value);
			}

		});
	}
	/**
	 * The two-argument form carries an event name and goes to sdkCallbackEventFunction instead.
	 */
	private void sendDataToLua(final String eventName,final String value) {
		mContext.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				PlatformAPI.sdkCallbackEventFunction(eventName,value);
			}
		});
	}

	/**
	 * 重连
	 */
	//re-login
	public void reloginAway() {
		// Sends the reLogin event only when the SDK reports the session invalid and a login
		// succeeded earlier; a valid session produces no message.
		RaltatecAndroidSdk.getInstance(mContext).isAuthenticationValid(new AuthValidationListener() {
			@Override
			public void onComplete(boolean isValid) {
				if (!isValid) {
					if (isLogin) {
						try {
							JSONObject result_data = new JSONObject();
							result_data.put("sdkState", "reLogin");
							sendDataToLua(EventCustom,result_data.toString());

						} catch (JSONException e) {
							Log.e(TAG, "json data error");
						}
					}
				}
			}
		});
	}

	public void setisLogin(boolean value) {
		isLogin = value;
	}

	public static native void sdkCallbackFunction(String value);
	public static native void sdkCallbackEventFunction(String eventName, String value);

	public void setServerID(final String info) {
		try {
			JSONObject result_data = new JSONObject(info);
			// Fields are read in order, so if a later key is missing, the server ID is already
			// stored but the SDK is never told. A value above the int range keeps only its low 32
			// bits, so 4294967297 becomes 1.
			final long aServerId = result_data.getLong("aServerId");
			_gameServerID = (int) aServerId;
			final String aCharId = result_data.getString("aCharId");
			final String aCharName = result_data.getString("aCharName");
			final long level = result_data.getLong("aLevel");
			final long aVipServer = result_data.getLong("aVipServer");

				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mainGameSDK.setServerInfo(aServerId,aCharId,aCharName,level,aVipServer);

					}
				});


		} catch (JSONException e) {
		}
	}


	public static void purchase(final int level, final String productId, final int price) {
		// A valid session starts the purchase, passing productId both as the product and as the
		// last argument. An invalid session sends the same reLogin event as reloginAway, but
		// without checking isLogin.
		RaltatecAndroidSdk.getInstance(mContext).isAuthenticationValid(new AuthValidationListener() {
			@Override
			public void onComplete(boolean isValid) {
				if (isValid) {
					RaltatecAndroidSdk.getInstance(mContext).purchase(level, productId, price, productId);
				} else {
					try {
						JSONObject result_data = new JSONObject();
						result_data.put("sdkState", "reLogin");
						PlatformAPI.getInstance().sendDataToLua(EventCustom,result_data.toString());
					} catch (JSONException e) {
						Log.e(TAG, "json data error");
					}
				}

			}
		});
	}

	public static void onAchievelevel(int level) {
		RaltatecAndroidSdk.getInstance(mContext).events().onAchieveLevel(level);

	}

	public static void onCompleteTutorialToPlatform() {
		RaltatecAndroidSdk.getInstance(mContext).events().onCompleteTutorial();
	}

	public static void onTopup() {
		// Reports the same fixed amounts on every call, independent of any actual payment.
		RaltatecAndroidSdk.getInstance(mContext).events().onTopup(50, 200.0, "IDR");
	}

	public static void onCharacterCreationPlatformAPI(String eventMsg) {
		try {
			// Both characterClass and characterName must be present, or nothing is reported.
			JSONObject result_data = new JSONObject(eventMsg);
			String characterClass = result_data.getString("characterClass");
			String characterName = result_data.getString("characterName");
			RaltatecAndroidSdk.getInstance(mContext).events().onCharacterCreation(characterClass, characterName);
		} catch (JSONException e) {
		}
	}

	public static void setLanguage(String value) {
	}

	public static void DisapperEditBox() {
	}

	// application invites
	public static void CheckAppIncites(String aCharId) {
		try {
			// Despite the parameter name, the argument is a JSON object, and only its playerId
			// field is sent.
			JSONObject result_data = new JSONObject(aCharId);
			String playerId = result_data.getString("playerId");
			RaltatecAndroidSdk.getInstance(mContext).checkAppInvites(mContext,playerId);

		} catch (JSONException e) {
		}
	}

	public static void openAppInvites(String aCharId) {
		try {
			JSONObject result_data = new JSONObject(aCharId);
			String playerId = result_data.getString("playerId");
			// The invite result is received and ignored, so Lua learns nothing about it.
			RaltatecAndroidSdk.getInstance(mContext).openAppInvites(mContext, playerId, new AppInviteListener() {
				@Override
				public void onFinished(TError tError, final String invitationID) {
				}
			});

		} catch (JSONException e) {
		}
	}

	public static void notiftReward(String charId) {
		try {
			JSONObject result_data = new JSONObject(charId);
			String playerId = result_data.getString("playerId");
			// Always passes the fixed string "install" as the third argument.
			RaltatecAndroidSdk.getInstance(mContext).notifyReward(mContext,playerId,"install");

		} catch (JSONException e) {
		}
	}

	public static void onUpdateStart(String versionInfo) {
		try {
			// aOldVersion, aNewVersion and ota are all required; onUpdateFinish reads the same
			// three keys.
			JSONObject result_data = new JSONObject(versionInfo);
			String aOldVersion = result_data.getString("aOldVersion");
			String aNewVersion = result_data.getString("aNewVersion");
			String ota = result_data.getString("ota");
			RaltatecAndroidSdk.getInstance(mContext).events().onUpdateStart(aOldVersion, aNewVersion, ota);

		} catch (JSONException e) {
		}
	}

	public static void onUpdateFinish(String versionInfo) {
		try {
			JSONObject result_data = new JSONObject(versionInfo);
			String aOldVersion = result_data.getString("aOldVersion");
			String aNewVersion = result_data.getString("aNewVersion");
			String ota = result_data.getString("ota");
			RaltatecAndroidSdk.getInstance(mContext).events().onUpdateFinish(aOldVersion, aNewVersion, ota);

		} catch (JSONException e) {
		}
	}

	public static void takeScreenshot(String aScreenshotInfo) {
		try {
			JSONObject result_data = new JSONObject(aScreenshotInfo);
			String filePath = result_data.getString("filePath");

			// copy the screenshot to the app's external files dir and share it
			Date now = new Date();
			// HH is a 24-hour field, so 14:05:09 is written as "14-05-09".
			String picFilename = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(now) + ".jpg";
			try {
				// The data directory's absolute path is passed as the type, which makes it a
				// subdirectory of the app's external files directory; a null result throws and
				// lands in the catch below.
				String destPath = mContext.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath() + "/" + picFilename;
				File inFile = new File(filePath);
				File outFile = new File(destPath);
				FileInputStream inStream = new FileInputStream(inFile);
				FileOutputStream outStream = new FileOutputStream(outFile);
				// The whole file is copied through one buffer sized by available(), with a single
				// read and a single write.
				byte[] buffer = new byte[inStream.available()];
				inStream.read(buffer);
				outStream.write(buffer);
				inStream.close();
				outStream.close();

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("image/jpeg");
				// The source is deleted only after the copy succeeded, because any earlier
				// exception jumps to the catch.
				if (inFile.exists()){
					inFile.delete();
				}
				// For sharing image
				sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outFile));

				mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));

			} catch (Throwable ex) {
				// Any failure, such as a missing source file, is only logged, and the share
				// chooser is not shown.
				NLog.e("RaltatecAndroidSdk", ex.getMessage());
			}


		} catch (JSONException e) {
		}
	}
}
