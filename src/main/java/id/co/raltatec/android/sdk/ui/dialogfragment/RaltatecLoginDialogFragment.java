/*
 * Login form that exposes its views to the caller. The login, registration, account-list and
 * forgot-password views all report to the base click handler, and the getters read the typed
 * username (trimmed) and password. A boolean argument decides whether cancelling the dialog also
 * finishes the host activity with RESULT_CANCELED.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SAccount;

/**
 * Platform login: username and password, plus the ways to registration, the stored accounts and
 * the password reset. Given a stored account, the fields are prefilled (username and a
 * placeholder password) and getFromAccountList() stays true until the user edits either field,
 * so the caller logs in with the account's token instead.
 */
public class RaltatecLoginDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "RaltatecLoginDialogFragment";
	private static final String KExitOnBackKey = "id.co.raltatec.android.sdk.ui.dialogfragment.login.exit_on_back";
	/**
	 * Put into the password field for a stored account; getPassword then returns these eight
	 * characters, so callers check getFromAccountList first.
	 */
	private static final String KPasswordPlaceholder = "********";

	private SAccount mAccount;
	/**
	 * Starts false and becomes true only when an account is prefilled.
	 */
	private boolean mFromAccountList = false;

	private EditText mEdtUsername;
	private EditText mEdtPassword;
	private View mBtnLogin;
	private View mBtnLoginRegistration;
	private View mBtnAccountList;
	private View mTxtForgotPassword;

	public static RaltatecLoginDialogFragment newInstance(Context aContext, SAccount aAccount, boolean aExitOnBack)
	{
		RaltatecLoginDialogFragment dialog = new RaltatecLoginDialogFragment();
		Bundle args = layoutArguments(aContext, "popup_raltatec_login");
		args.putBoolean(KExitOnBackKey, aExitOnBack);
		dialog.setArguments(args);
		dialog.mAccount = aAccount;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mEdtUsername = (EditText) mView.findViewById(ViewUtil.getId("edtUsername"));
		mEdtPassword = (EditText) mView.findViewById(ViewUtil.getId("edtPassword"));
		mBtnLogin = findClickable("btnLogin");
		mBtnLoginRegistration = findClickable("btnLoginRegistration");
		mBtnAccountList = findClickable("btnAccountList");
		mTxtForgotPassword = findClickable("txtForgotPassword");

		// The fields are filled before the watcher is attached, so these setText calls do not
		// clear the flag that is set with them.
		if (mAccount != null)
		{
			mEdtUsername.setText(mAccount.getUsername());
			mEdtPassword.setText(KPasswordPlaceholder);
			mFromAccountList = true;
		}

		TextWatcher editWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Any edit of either field, even one that restores the same text, clears the flag.
				mFromAccountList = false;
			}
		};
		mEdtUsername.addTextChangedListener(editWatcher);
		mEdtPassword.addTextChangedListener(editWatcher);
		return mView;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Opened by the automatic login of the only stored account: backing out ends the screen.
		Activity activity = getActivity();
		// getActivity() is null once the fragment is detached, so the check keeps the cancel path
		// from calling a missing activity.
		if (getArguments().getBoolean(KExitOnBackKey) && activity != null)
		{
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
		}
	}

	public View getBtnLogin()
	{
		return mBtnLogin;
	}

	public View getBtnLoginRegistration()
	{
		return mBtnLoginRegistration;
	}

	public View getBtnAccountList()
	{
		return mBtnAccountList;
	}

	public View getTxtForgotPassword()
	{
		return mTxtForgotPassword;
	}

	public String getUsername()
	{
		return mEdtUsername.getText().toString().trim();
	}

	public String getPassword()
	{
		// Unlike the username, not trimmed, so leading and trailing spaces are passed on.
		return mEdtPassword.getText().toString();
	}

	public boolean getFromAccountList()
	{
		return mFromAccountList;
	}
}
