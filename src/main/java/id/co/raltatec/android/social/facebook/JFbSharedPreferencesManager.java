package id.co.raltatec.android.social.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last Facebook access token, the Facebook twin of JLineSharedPreferencesManager (same
 * singleton and token methods, its own preferences file).
 */
public class JFbSharedPreferencesManager {
	private static final String KName = "id.co.raltatec.android.social.facebook.shared_prefs";
	private static final String KAccessToken = "id.co.raltatec.android.social.facebook.access_token";

	private static JFbSharedPreferencesManager mInstance = null;
	private SharedPreferences mSharedPrefs = null;

	private JFbSharedPreferencesManager() {
	}

	/** Like JLineSharedPreferencesManager, each call binds the instance to the caller's context. */
	public static JFbSharedPreferencesManager getInstance(Context aContext) {
		if (mInstance == null) {
			mInstance = new JFbSharedPreferencesManager();
		}
		mInstance.mSharedPrefs = aContext.getSharedPreferences(KName, Context.MODE_PRIVATE);
		return mInstance;
	}

	public void saveAccessToken(String aAccessToken) {
		mSharedPrefs.edit().putString(KAccessToken, aAccessToken).apply();
	}

	/** "" when no token is stored or it was cleared. */
	public String loadAccessToken() {
		return mSharedPrefs.getString(KAccessToken, "");
	}

	public void clearAccessToken() {
		saveAccessToken("");
	}
}
