/*
 * Builds the login chooser from a named layout. The flags argument decides which login buttons are
 * visible, and the full-screen argument decides the width and whether the dialog can be cancelled.
 * onCreate reads full-screen before the view is built, so cancelability and adjustWidthSize agree.
 * onCreateView shows the platform logo, applies each flag through showIf, and caches the views for
 * the getters, where the caller attaches click handlers. Hidden buttons are still cached and
 * returned.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * First login screen: one button per login method enabled in the flags, and a contact support
 * link. Flag bits: 1 platform account, 2 Facebook, 4 Google, 8 play now (guest), 16 LINE.
 * In full-screen mode it fills the screen and back does not close it.
 */
public class WelcomeDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "WelcomeDialogFragment";
	private static final String KFlagsKey = "id.co.raltatec.android.sdk.ui.dialogfragment.welcome.flags";
	private static final String KFullScreenKey = "id.co.raltatec.android.sdk.ui.dialogfragment.welcome.fullscreen";

	private static final int KFlagPlatform = 1;
	private static final int KFlagFacebook = 2;
	private static final int KFlagGoogle = 4;
	private static final int KFlagPlayNow = 8;
	private static final int KFlagLine = 16;

	private boolean mFullScreen;

	private View mBtnMgLogin;
	private View mBtnFbLogin;
	private View mBtnGpLogin;
	private View mBtnLineLogin;
	private View mBtnPlayNow;
	private View mTxtContactSupport;

	public static WelcomeDialogFragment newInstance(Context aContext, int aFlags, boolean aFullScreen)
	{
		WelcomeDialogFragment dialog = new WelcomeDialogFragment();
		Bundle args = layoutArguments(aContext, "popup_raltatec_welcome");
		args.putInt(KFlagsKey, aFlags);
		args.putBoolean(KFullScreenKey, aFullScreen);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept in a field so adjustWidthSize can read it as well.
		mFullScreen = getArguments().getBoolean(KFullScreenKey);
		setCancelable(!mFullScreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		int flags = getArguments().getInt(KFlagsKey);

		setPlatformLogo((ImageView) mView.findViewById(ViewUtil.getId("imgPlatform")));

		// For example, flags 10 (8 + 2) shows Facebook and play now and hides the platform, Google
		// and LINE buttons. Flags 0 hides all five buttons, leaving only the contact support link.
		mBtnMgLogin = showIf(findClickable("btnMgLogin"), flags, KFlagPlatform);
		mBtnFbLogin = showIf(findClickable("btnFbLogin"), flags, KFlagFacebook);
		mBtnGpLogin = showIf(findClickable("btnGpLogin"), flags, KFlagGoogle);
		mBtnPlayNow = showIf(findClickable("btnPlayNow"), flags, KFlagPlayNow);
		mBtnLineLogin = showIf(findClickable("btnLineLogin"), flags, KFlagLine);
		mTxtContactSupport = findClickable("txtContactSupport");
		return mView;
	}

	private static View showIf(View aView, int aFlags, int aBit)
	{
		// Any nonzero AND counts as set, so bits other than the one tested have no effect. GONE
		// rather than INVISIBLE means hidden buttons take no space in the layout.
		aView.setVisibility((aFlags & aBit) != 0 ? View.VISIBLE : View.GONE);
		return aView;
	}

	@Override
	protected int adjustWidthSize()
	{
		// Full screen requests MATCH_PARENT width; otherwise the base width is kept.
		return mFullScreen ? WindowManager.LayoutParams.MATCH_PARENT : super.adjustWidthSize();
	}

	/**
	 * Like the other getters, this returns null until onCreateView has run.
	 */
	public View getBtnMgLogin()
	{
		return mBtnMgLogin;
	}

	public View getBtnFbLogin()
	{
		return mBtnFbLogin;
	}

	public View getBtnGpLogin()
	{
		return mBtnGpLogin;
	}

	public View getBtnLineLogin()
	{
		return mBtnLineLogin;
	}

	public View getBtnPlayNow()
	{
		return mBtnPlayNow;
	}

	public View getTxtContactSupport()
	{
		return mTxtContactSupport;
	}
}
