/*
 * Offers two verification choices and routes them to a VerifyDialogFragmentClickListener set after
 * construction. onCreateView shows the optional message and wires each button to dismiss the
 * dialog and then call its listener method. It also installs a key listener on the fragment's
 * dialog, so back is handled there rather than by the dialog's default cancel. Each button calls
 * exactly one listener method, and with no listener set a button only dismisses.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * Offers the two ways to verify a guest account: bind Facebook, or set e-mail and password.
 * A choice closes the dialog. Back is handed to the activity, which asks whether to give up.
 */
public class VerifyDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "VerifyDialogFragment";
	private static final String KMessageKey = "id.co.raltatec.android.sdk.ui.dialogfragment.verify.message";

	public interface VerifyDialogFragmentClickListener
	{
		void onVerifyFacebook();

		void onVerifyEmailAndPassword();
	}

	private VerifyDialogFragmentClickListener mVerifyListener;

	public static VerifyDialogFragment newInstance(Context aContext, String aMessage)
	{
		VerifyDialogFragment dialog = new VerifyDialogFragment();
		Bundle args = layoutArguments(aContext, "popup_raltatec_verify");
		args.putString(KMessageKey, aMessage);
		dialog.setArguments(args);
		return dialog;
	}

	public void setVerifyDialogFragmentClickListener(VerifyDialogFragmentClickListener aListener)
	{
		mVerifyListener = aListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		TextView txtMessage = (TextView) mView.findViewById(ViewUtil.getId("txtVerifyMessage"));
		String message = getArguments().getString(KMessageKey);
		txtMessage.setText(message);
		// An empty or missing message hides the text view instead of leaving a blank line.
		txtMessage.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);

		mView.findViewById(ViewUtil.getId("btnVerifyFacebook")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				if (mVerifyListener != null) mVerifyListener.onVerifyFacebook();
			}
		});
		mView.findViewById(ViewUtil.getId("btnVerifyEmailPassword")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				if (mVerifyListener != null) mVerifyListener.onVerifyEmailAndPassword();
			}
		});

		// Back is intercepted at the dialog level, so the dialog's own cancel on back never
		// happens.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Both the down and up events of back are consumed by returning true, but the
				// activity is told only on up, so one press gives one onBackPressed call. Other
				// keys return false and keep their default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					if (event.getAction() == KeyEvent.ACTION_UP && getActivity() != null)
					{
						getActivity().onBackPressed();
					}
					return true;
				}
				return false;
			}
		});
		return mView;
	}
}
