/*
 * Static helpers the SDK's screens share. Resource ids are looked up by name through ViewUtil
 * once, when the class is first loaded, so an id is 0 whenever the app lacks that resource or no
 * application could be found. Loading dialogs are kept per activity in a weak map, so show and
 * hide calls for the same activity work on one dialog. The other helpers check HTTP answers, show
 * alerts and toasts, start settings and SMS screens, read JSON lists from string resources, parse
 * encoded queries, and cache downloaded images in internal storage.
 */
package id.co.raltatec.android.sdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.co.raltatec.android.common.NCryptoUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.core.model.SAchievementList;
import id.co.raltatec.android.sdk.core.model.SLeaderboardList;
import id.co.raltatec.android.sdk.ui.dialogfragment.StatusDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shared SDK helpers: response checks, dialogs and toasts, images, configured Play Games lists,
 * and the ids of the SDK's resources (looked up by name in the app's resources).
 */
public final class SdkUtils {

	private static final String KTag = "MGSDK.SdkUtils";

	public enum AlertType {
		ERROR
	}

	/**
	 * Used only by the static field initializers below, so every lookup runs during class
	 * initialization; a failed lookup leaves 0 and a log line, not an exception.
	 */
	private static int string(String aName) {
		return ViewUtil.getStringId(aName);
	}

	// Strings (src/main/res/values/strings_core.xml)
	public static final int lblConnectionProblem = string("lblConnectionProblem");
	/**
	 * Each constant is a string id found by name; a 0 passed to Context.getString throws
	 * Resources.NotFoundException at the call site, not here.
	 */
	public static final int msgAskingStoragePermissions = string("msgAskingStoragePermissions");
	public static final int msgAskingPhonePermissions = string("msgAskingPhonePermissions");
	public static final int msgLogoutConfirm = string("msgLogoutConfirm");
	public static final int mgReloginConfirm = string("mgReloginConfirm");
	public static final int msgRatingMessage = string("msgRatingMessage");
	public static final int msgRatingMessageFinish = string("msgRatingMessageFinish");
	public static final int lblCantReadMessage = string("lblCantReadMessage");
	public static final int msgFailAccessServer = string("msgFailAccessServer");
	public static final int lblCantSaveLoginStatus = string("lblCantSaveLoginStatus");
	public static final int lblCantSaveLoginStatus2 = string("lblCantSaveLoginStatus2");
	public static final int msgWrongUsernameOrPassword = string("msgWrongUsernameOrPassword");
	public static final int msgErrorServer = string("msgErrorServer");
	public static final int msgAccountSuspended = string("msgAccountSuspended");
	public static final int msgPasswordChanged = string("msgPasswordChanged");
	public static final int msgSignatureTimeout = string("msgSignatureTimeout");
	public static final int msgUnknownProblem = string("msgUnknownProblem");
	public static final int lblSuccessfulResetPassword = string("lblSuccessfulResetPassword");
	public static final int msgFailConnectFb = string("msgFailConnectFb");
	public static final int msgFailConnectGoogle = string("msgFailConnectGoogle");
	public static final int msgFailConnectLine = string("msgFailConnectLine");
	public static final int lblUsernameAlreadyExist = string("lblUsernameAlreadyExist");
	public static final int lblUsernameOrPasswordTooLong = string("lblUsernameOrPasswordTooLong");
	public static final int lblUsernameOrPasswordTooShort = string("lblUsernameOrPasswordTooShort");
	public static final int lblUsernameOrPasswordNotAllowed = string("lblUsernameOrPasswordNotAllowed");
	public static final int msgEmailAlreadyUsed = string("msgEmailAlreadyUsed");
	public static final int msgFailedToConnectPleaseTryAgain = string("msgFailedToConnectPleaseTryAgain");
	public static final int lblNeedTopupVerification = string("lblNeedTopupVerification");
	public static final int msgRetryConnect = string("msgRetryConnect");
	public static final int msgFbBindFailed = string("msgFbBindFailed");
	public static final int msgWelcomeUsername = string("msgWelcomeUsername");
	public static final int msgCancelUpdateVerifyId = string("msgCancelUpdateVerifyId");
	public static final int msgConnectingToFb = string("msgConnectingToFb");
	public static final int msgConnectingToGoogle = string("msgConnectingToGoogle");
	public static final int msgConnectingToLine = string("msgConnectingToLine");
	public static final int msgBlankUsernamePassword = string("msgBlankUsernamePassword");
	public static final int lblPleaseEnterAnEmail = string("lblPleaseEnterAnEmail");
	public static final int lblEmailIsNotValid = string("lblEmailIsNotValid");
	public static final int lblAllFieldsRequired = string("lblAllFieldsRequired");
	public static final int lblPasswordDoNotMatch = string("lblPasswordDoNotMatch");
	public static final int msgInvalidToken = string("msgInvalidToken");
	public static final int msgUsernameNotExist = string("msgUsernameNotExist");
	public static final int msgPermissionsNeeded = string("msgPermissionsNeeded");
	public static final int msgRemoveAccount = string("msgRemoveAccount");
	public static final int msgAskingStoragePermissionsDenied = string("msgAskingStoragePermissionsDenied");
	public static final int actContinue = string("actContinue");
	public static final int actSettings = string("actSettings");
	public static final int msgAppNoOpPerm = string("msgAppNoOpPerm");
	public static final int msgMethodNotSupported = string("msgMethodNotSupported");
	public static final int msgNoTopupOptions = string("msgNoTopupOptions");
	public static final int msgTransInvalid = string("msgTransInvalid");
	public static final int msgTransNotFound = string("msgTransNotFound");
	public static final int msgTransVerifyFail = string("msgTransVerifyFail");
	public static final int msgTransactionFailedDefault = string("msgTransactionFailedDefault");
	public static final int msgCantExecTrans = string("msgCantExecTrans");
	public static final int msgTransCancelled = string("msgTransCancelled");
	public static final int lblTxnSuccessStr = string("lblTxnSuccessStr");
	public static final int lblWaitThirdPartyStr = string("lblWaitThirdPartyStr");
	public static final int msgProcessingPendingTxn = string("msgProcessingPendingTxn");
	public static final int msgServerNotSelected = string("msgServerNotSelected");
	public static final int lblPlatformAccount = string("lblPlatformAccount");
	public static final int lblWelcomeUsername = string("lblWelcomeUsername");
	public static final int lblWelcomeFullname = string("lblWelcomeFullname");
	public static final int lblSigninGPGS = string("lblSigninGPGS");
	public static final int lblSignoutGPGS = string("lblSignoutGPGS");
	public static final int msgConnecting = string("msgConnecting");
	public static final int lblClose = string("lblClose");
	public static final int msgSdkVersionId = string("msgSdkVersionId");
	public static final int msgGameVersionId = string("msgGameVersionId");
	public static final int msgSendMail = string("msgSendMail");
	public static final int msgWebviewActionSmsOpenQuestion = string("msgWebviewActionSmsOpenQuestion");
	public static final int msgWebviewActionSmsFailedDefault = string("msgWebviewActionSmsFailedDefault");
	public static final int msgWebviewActionSmsFailed = string("msgWebviewActionSmsFailed");
	public static final int msgTopupThankyou = string("msgTopupThankyou");
	public static final int msgLaunchError = string("msgLaunchError");

	// Configured Play Games lists: string resources holding JSON (see getAchievements/getLeaderboards)
	public static final int mgGpgsAchievementLevel = string("mgGpgsAchievementLevel");
	/**
	 * These hold JSON rather than display text; getAchievements and getLeaderboards turn an id of
	 * 0 into null instead of throwing.
	 */
	public static final int mgGpgsAchievementVip = string("mgGpgsAchievementVip");
	public static final int mgGpgsLeaderboard = string("mgGpgsLeaderboard");

	// Drawables
	public static final int bgDrawerShadowId = ViewUtil.getDrawableId("sdk_drawer_shadow");
	/**
	 * Same rule as the string ids: 0 when the app has no drawable of that name.
	 */
	public static final int pbWebViewProgressbarId = ViewUtil.getDrawableId("sdk_webview_progressbar");

	/** Loading dialogs shown per activity. */
	private static final Map<Activity, ProgressDialog> mLoadingDialogs = new WeakHashMap<Activity, ProgressDialog>();

	/**
	 * Private so the class is only a holder of static members.
	 */
	private SdkUtils() {
	}

	/**
	 * Only PERMISSION_GRANTED gives true; a denied permission gives false.
	 */
	public static boolean isPermissionGranted(Context aContext, String aPermission) {
		return ContextCompat.checkSelfPermission(aContext, aPermission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks an HTTP answer. Returns null when it can be parsed (2xx with a body), otherwise a text
	 * for the user: transport failure (status -1), HTTP error, or an empty body.
	 */
	public static String validateResponse(Context aContext, int aStatusCode, byte[] aResponse) {
		// The checks run in order, so the first one that applies picks the message.
		NLog.d(KTag, "validateResponse - status: " + aStatusCode);
		// -1 is tested before the range check so a transport failure gets the retry message and
		// not the HTTP error text.
		if (aStatusCode == -1)
			return aContext.getString(msgFailedToConnectPleaseTryAgain);
		// For example, 404 gives the server message followed by " (HTTP 404)", and 302 is an error
		// too because only 200 to 299 pass.
		if (aStatusCode < 200 || aStatusCode >= 300)
			return aContext.getString(msgFailAccessServer) + " (HTTP " + aStatusCode + ")";
		// A 2xx answer can still fail here: a 204 with no body gives lblCantReadMessage.
		if (aResponse == null || aResponse.length == 0)
			return aContext.getString(lblCantReadMessage);
		return null;
	}

	/** Shows aMessage with an OK button; with aFinishActivity the activity finishes on OK. */
	public static void showStatusDialog(Activity aActivity, String aMessage, boolean aFinishActivity) {
		// For a null or finishing activity nothing is shown, and the caller gets no sign of it.
		if (aActivity == null || aActivity.isFinishing())
			return;
		// Uses the activity's framework FragmentManager, not a support one.
		StatusDialogFragment.newInstance(aActivity, aMessage, aFinishActivity).showDialog(aActivity.getFragmentManager());
	}

	/** Shows the "connecting" loading dialog over aActivity. */
	public static void showConnectingToPlatformDialog(Activity aActivity, boolean aCancelable) {
		// aActivity must not be null here: getString runs before showLoadingDialog's null check.
		showLoadingDialog(aActivity, aActivity.getString(msgConnecting), aCancelable);
	}

	/** Shows a loading dialog with aMessage over aActivity, replacing the one already shown. */
	@SuppressWarnings("deprecation")
	public static void showLoadingDialog(Activity aActivity, String aMessage, boolean aCancelable) {
		if (aActivity == null || aActivity.isFinishing())
			return;
		// One dialog per activity: a second call while it shows only swaps the message and the
		// cancel flag.
		ProgressDialog dialog = mLoadingDialogs.get(aActivity);
		if (dialog == null) {
			dialog = new ProgressDialog(aActivity);
			dialog.setIndeterminate(true);
			// The map is keyed by the activity instance, so a recreated activity gets a new
			// dialog.
			mLoadingDialogs.put(aActivity, dialog);
		}
		dialog.setMessage(aMessage);
		dialog.setCancelable(aCancelable);
		// Touches outside never cancel; the back key cancels only when aCancelable is true.
		dialog.setCanceledOnTouchOutside(false);
		// Guarding show keeps repeated calls from showing the same dialog again.
		if (!dialog.isShowing())
			dialog.show();
	}

	public static void hideLoadingDialog(Activity aActivity) {
		// Removing before dismissing makes the next showLoadingDialog build a fresh dialog; an
		// activity with no dialog is a no-op.
		ProgressDialog dialog = mLoadingDialogs.remove(aActivity);
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				NLog.d(KTag, "hideLoadingDialog - window already gone");
			}
		}
	}

	/** Opens this app's system settings page, for result under aRequestCode. */
	public static void openApplicationDetails(Activity aActivity, int aRequestCode) {
		// The data URI has the form package:<app package>, which points the settings screen at
		// this app.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", aActivity.getPackageName(), null));
		// The user's return shows up in the activity's onActivityResult under aRequestCode.
		aActivity.startActivityForResult(intent, aRequestCode);
	}

	private static <T> T fromJsonResource(Context aContext, int aId, Class<T> aClass) {
		// An id of 0 is caught here because getString(0) would throw.
		if (aContext == null || aId == 0)
			return null;
		try {
			// An empty string resource also gives null from Gson.
			return new Gson().fromJson(aContext.getString(aId), aClass);
		} catch (JsonSyntaxException e) {
			NLog.e(KTag, "Invalid JSON in resource " + aId, e);
		} catch (android.content.res.Resources.NotFoundException e) {
			NLog.e(KTag, "Resource not found: " + aId);
		}
		return null;
	}

	/** The achievements configured as JSON in string resource aId ({"achievements":[...]}), null when none. */
	public static SAchievementList getAchievements(Context aContext, int aId) {
		return fromJsonResource(aContext, aId, SAchievementList.class);
	}

	/** The leaderboards configured as JSON in string resource aId ({"leaderboards":[...]}), null when none. */
	public static SLeaderboardList getLeaderboards(Context aContext, int aId) {
		return fromJsonResource(aContext, aId, SLeaderboardList.class);
	}

	/**
	 * The value of aName in a URL-encoded query such as an install referrer
	 * ("utm_source%3Dgoogle%26utm_campaign%3Dspring"); null when the query is null or lacks it.
	 */
	public static String getQueryParameter(String aEncodedQuery, String aName) {
		// A null query or name gives null rather than an exception.
		if (aEncodedQuery == null || aName == null)
			return null;
		String query = aEncodedQuery;
		try {
			// A fully encoded referrer has no '=' until decoded once.
			if (!query.contains("="))
				query = URLDecoder.decode(query, "UTF-8");
			// Example: "utm_source%3Dgoogle%26utm_campaign%3Dspring" has no '=', is decoded once
			// to "utm_source=google&utm_campaign=spring", and splits into two pairs; asking for
			// "utm_campaign" returns "spring".
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				// A pair with no '=' is a bare key; a match on it returns "" rather than null.
				String key = eq < 0 ? pair : pair.substring(0, eq);
				// Keys are decoded before comparing, so an encoded key still matches; with
				// duplicate keys the first pair wins.
				if (URLDecoder.decode(key, "UTF-8").equals(aName))
					return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			NLog.d(KTag, "getQueryParameter - bad query: " + e.getMessage());
		}
		return null;
	}

	/** The name of the configured platform (the shared settings folder is "&lt;name&gt;_SDK"). */
	public static String getPlatformName(Context aContext) {
		return ManifestData.getPlatform(aContext).getName();
	}

	/** Internal cache file name for the image at aUrl; null for a null or empty URL. */
	public static String getFileNameFromUrl(String aUrl) {
		// Null and empty URLs have no file name; any other URL gets the img_ prefix on the
		// NCryptoUtils.Md5 result.
		if (aUrl == null || aUrl.isEmpty())
			return null;
		return "img_" + NCryptoUtils.Md5(aUrl);
	}

	/** Whether the internal file aName exists. */
	public static boolean isFileExist(Context aContext, String aName) {
		// A null name or a directory of that name gives false, because isFile is false for
		// directories.
		return aName != null && new File(aContext.getFilesDir(), aName).isFile();
	}

	/** Saves aBitmap as PNG to the internal file aName. */
	public static void saveImageToInternal(Context aContext, Bitmap aBitmap, String aName) {
		if (aBitmap == null || aName == null)
			return;
		// Starts as null so the finally block closes only a stream that was opened.
		OutputStream out = null;
		try {
			out = new FileOutputStream(new File(aContext.getFilesDir(), aName));
			// PNG is lossless, so Android ignores the quality of 100 for it.
			aBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			NLog.e(KTag, "saveImageToInternal failed: " + aName, e);
		} finally {
			// close ignores a failure to close, so only the open or write failure is logged.
			close(out);
		}
	}

	/** Decodes the internal file aName; null when it is missing or not an image. */
	public static Bitmap getImageBitmapFromFile(Context aContext, String aName) {
		// aName must not be null, since new File(dir, null) throws NullPointerException; a missing
		// or undecodable file yields null from decodeFile.
		return BitmapFactory.decodeFile(new File(aContext.getFilesDir(), aName).getAbsolutePath());
	}

	/** A copy of aBitmap with corners rounded to aPixels. */
	public static Bitmap getRoundedCornerBitmap(Bitmap aBitmap, int aPixels) {
		// Same size as the input, and ARGB_8888 so the cut-away corners can be transparent.
		Bitmap output = Bitmap.createBitmap(aBitmap.getWidth(), aBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, aBitmap.getWidth(), aBitmap.getHeight());
		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent before the mask is drawn.
		canvas.drawARGB(0, 0, 0, 0);
		// Only the alpha of this paint matters; with SRC_IN the gray never shows, it just marks
		// where the image may appear.
		paint.setColor(0xff424242);
		// aPixels is the corner radius on both axes; 0 leaves square corners.
		canvas.drawRoundRect(new RectF(rect), aPixels, aPixels, paint);
		// SRC_IN keeps the image only where the rounded rectangle was painted, so pixels outside
		// the corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(aBitmap, rect, rect, paint);
		return output;
	}

	/** Downloads and decodes the image at aUrl (blocking); null on failure. */
	public static Bitmap getBitmapFromURL(String aUrl) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			// Blocking network call: on the main thread Android throws
			// NetworkOnMainThreadException, which is not caught here. A null or malformed URL
			// throws MalformedURLException, an IOException, so it ends as null.
			connection = (HttpURLConnection) new URL(aUrl).openConnection();
			connection.setDoInput(true);
			connection.connect();
			in = connection.getInputStream();
			// For an HTTP error status getInputStream throws an IOException, so that also ends as
			// null; a body that is not an image makes decodeStream return null.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			NLog.e(KTag, "getBitmapFromURL failed: " + aUrl, e);
			return null;
		} finally {
			// The stream is closed before the connection is disconnected, and both run on success
			// and failure.
			close(in);
			if (connection != null)
				connection.disconnect();
		}
	}

	/** A short toast at the top of the screen. */
	public static void showTopToast(Activity aActivity, String aMessage) {
		// Top and centered with no offset.
		Toast toast = Toast.makeText(aActivity, aMessage, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	/** A short toast at the bottom of the screen. */
	public static void showBelowToast(Context aContext, String aMessage) {
		// Bottom and centered with no offset.
		Toast toast = Toast.makeText(aContext, aMessage, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	/** An alert with an OK button; with aFinishActivity the activity finishes on OK. */
	public static void displayAlertDialog(final Activity aActivity, AlertType aType, String aMessage, final boolean aFinishActivity) {
		// For a null or finishing activity no dialog is built.
		if (aActivity == null || aActivity.isFinishing())
			return;
		// Not cancelable, so back does not dismiss it; only OK closes it.
		new AlertDialog.Builder(aActivity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(aMessage)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						// Dismissing before finishing removes the dialog before its activity goes
						// away.
						aDialog.dismiss();
						if (aFinishActivity)
							aActivity.finish();
					}
				})
				.show();
	}

	/** Opens the SMS app with aBody addressed to aPhone. */
	public static void composeSmsMessage(Activity aActivity, String aPhone, String aBody) {
		// aPhone goes into the smsto: URI as given; with no app for ACTION_SENDTO, startActivity
		// throws ActivityNotFoundException to the caller.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + aPhone));
		// sms_body is the extra SMS apps read for the message text.
		intent.putExtra("sms_body", aBody);
		aActivity.startActivity(intent);
	}

	/**
	 * Null streams are skipped, and a failure while closing is dropped so cleanup in finally
	 * blocks never throws.
	 */
	private static void close(java.io.Closeable aStream) {
		if (aStream != null) {
			try {
				aStream.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
