/*
 * Keeps one LINE access token in a private SharedPreferences file behind a static singleton.
 * getInstance rebinds that singleton to the given context on every call. Clearing stores "" rather
 * than removing the key.
 */
package id.co.raltatec.android.social.line;

import android.content.Context;
import android.content.SharedPreferences;

// ************************************************************************************
public class JLineSharedPreferencesManager {
	// Member Data
	private static final String KName = "id.co.raltatec.android.social.line.shared_prefs";
	private static final String KAccessToken= "id.co.raltatec.android.social.line.access_token";

	private static JLineSharedPreferencesManager mInstance = null;
	private Context mContext = null;
	private SharedPreferences mSharedPrefs = null;

	// Construction
	private JLineSharedPreferencesManager() {
	}

	/**
	 * Throws on a null context; getInstance catches this and drops the singleton.
	 */
	private void initL(Context aContext) {
		if (aContext == null) {
			throw new NullPointerException("Context is not ready.");
		} else {
			mContext = aContext;
			mSharedPrefs = mContext.getSharedPreferences(KName, Context.MODE_PRIVATE);
		}
	}

	// Public API
	public Context getContext() {
		return mContext;
	}

	// Instance Creator
	public static JLineSharedPreferencesManager getInstance(Context aContext) {
		JLineSharedPreferencesManager retval = null;

		if (aContext != null) {
			if(mInstance == null) {
				mInstance = new JLineSharedPreferencesManager();

				try {
					mInstance.initL(aContext);
				} catch (Exception e) {
					mInstance = null;
				}
				retval = mInstance;
			} else {
				try {
					mInstance.initL(aContext);
				} catch (Exception e) {
					mInstance = null;
				}
				retval = mInstance;
			}
		}

		return retval;
	}

	// *************************************************************************
	public void saveAccessToken(String aAccessToken) {
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putString(KAccessToken, aAccessToken);
		// apply() writes to disk asynchronously; the in-memory value is visible to loadAccessToken
		// at once.
		editor.apply();
	}

	public String loadAccessToken() {
		String retval = null;
		try {
			// Returns "" when no token is stored; it is null only if getString throws.
			retval = mSharedPrefs.getString(KAccessToken, "");
		} catch (Exception e) {}
		return retval;
	}

	public void clearAccessToken() {
		saveAccessToken("");
	}
}
