/*
 * Builds a registration form from a named layout and hands its fields and buttons to the caller,
 * which attaches its own handlers and reads the input. newInstance stores the view mode in the
 * arguments. onCreateView maps the mode to a string-name suffix, fills the title and message from
 * those names, and caches the four EditTexts and two clickable views. The getters read these
 * cached views, so onCreateView must have run first: before it, the button getters return null and
 * the text getters dereference a null field.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * Username, password, confirmation and e-mail. The view mode only changes the title and the
 * message: 25 new registration, 26 verify a guest account, 27 LINE temporary guest sets its
 * credentials.
 */
public class RegistrationDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "RegistrationDialogFragment";
	private static final String KViewModeKey = "id.co.raltatec.android.sdk.ui.dialogfragment.registration.view_mode";

	private EditText mEdtUsername;
	private EditText mEdtPassword;
	private EditText mEdtPasswordConf;
	private EditText mEdtEmail;
	private View mBtnCompleteRegistration;
	private View mBtnEula;

	public static RegistrationDialogFragment newInstance(Context aContext, int aViewMode)
	{
		RegistrationDialogFragment dialog = new RegistrationDialogFragment();
		Bundle args = layoutArguments(aContext, "popup_raltatec_registration");
		args.putInt(KViewModeKey, aViewMode);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		String mode;
		// Mode to suffix: 26 gives "verify", 27 gives "line", and anything else gives "new",
		// including 25, an unknown value or a missing key (which getInt reads as 0). For example,
		// mode 26 loads accui_registration_title_verify and accui_registration_message_verify.
		switch (getArguments().getInt(KViewModeKey))
		{
			case 26:
				mode = "verify";
				break;
			case 27:
				mode = "line";
				break;
			default:
				mode = "new";
				break;
		}
		((TextView) mView.findViewById(ViewUtil.getId("txtRegistrationTitle")))
				.setText(getStringByName("accui_registration_title_" + mode));
		((TextView) mView.findViewById(ViewUtil.getId("txtRegistrationMessage")))
				.setText(getStringByName("accui_registration_message_" + mode));

		mEdtUsername = (EditText) mView.findViewById(ViewUtil.getId("edtUsername"));
		mEdtPassword = (EditText) mView.findViewById(ViewUtil.getId("edtPassword"));
		mEdtPasswordConf = (EditText) mView.findViewById(ViewUtil.getId("edtPasswordConf"));
		mEdtEmail = (EditText) mView.findViewById(ViewUtil.getId("edtEmail"));
		// The caller attaches click handlers to these views through the getters below.
		mBtnCompleteRegistration = findClickable("btnCompleteRegistration");
		mBtnEula = findClickable("btnEula");
		return mView;
	}

	public View getBtnCompleteRegistration()
	{
		return mBtnCompleteRegistration;
	}

	public View getBtnEula()
	{
		return mBtnEula;
	}

	public String getUsername()
	{
		// Username and e-mail are trimmed. The password fields are returned as typed, so leading
		// and trailing spaces stay part of the password.
		return mEdtUsername.getText().toString().trim();
	}

	public String getPassword()
	{
		return mEdtPassword.getText().toString();
	}

	public String getPasswordConf()
	{
		// Comparing this with getPassword is left to the caller.
		return mEdtPasswordConf.getText().toString();
	}

	public String getEmail()
	{
		return mEdtEmail.getText().toString().trim();
	}
}
