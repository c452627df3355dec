package id.co.raltatec.android.sdk.ui.activity;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.ui.dialogfragment.BaseDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.WebViewDialogFragment;

/**
 * Base of the SDK screens (welcome, top-up): holds the preferences, the loading dialogs and the
 * web view launcher shared by them. The screens draw nothing themselves; their UI is dialogs.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	private static final String KTag = "MGSDK.BaseFragmentActivity";

	protected SharedPreferencesManager mPrefsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefsManager = SharedPreferencesManager.getInstance(this);
	}

	public void showConnectingToPlatformDialog(boolean aCancelable) {
		SdkUtils.showConnectingToPlatformDialog(this, aCancelable);
	}

	public void showLoadingDialog(String aMessage, boolean aCancelable) {
		SdkUtils.showLoadingDialog(this, aMessage, aCancelable);
	}

	public void hideLoadingDialog() {
		SdkUtils.hideLoadingDialog(this);
	}

	/**
	 * True when aDialog is a dialog of the class named aName that is added (or its add is still
	 * pending) and not being removed.
	 */
	public boolean isDialogAlreadyOpened(DialogFragment aDialog, String aName) {
		boolean opened = aDialog != null
				&& aDialog.getClass().getSimpleName().equals(aName)
				&& aDialog.getFragmentManager() != null && !aDialog.isRemoving();
		NLog.d(KTag, "isDialogAlreadyOpened(" + aName + "): " + opened);
		return opened;
	}

	/**
	 * Opens aUrl with GET in the web view dialog. Request code 10 is a plain page, 11 a top-up page.
	 */
	public void launchWebviewActivity(String aUrl, int aRequestCode, BaseDialogFragment.MGDialogFragmentListener aListener) {
		NLog.d(KTag, "launchWebviewActivity(" + aUrl + ", " + aRequestCode + ")");
		WebViewDialogFragment dialog = WebViewDialogFragment.newInstance(this, aRequestCode, 1, aUrl, false, null);
		dialog.setListener(aListener);
		dialog.showDialog(getFragmentManager());
	}

	public void launchWebviewActivity(String aUrl, BaseDialogFragment.MGDialogFragmentListener aListener) {
		launchWebviewActivity(aUrl, 10, aListener);
	}

	public SupportedPlatforms.Platform getPlatform() {
		return ManifestData.getPlatform(this);
	}

	public String getMgToken() {
		return mPrefsManager.loadMgToken();
	}
}
