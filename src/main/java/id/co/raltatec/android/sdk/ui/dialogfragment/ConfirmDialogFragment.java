/*
 * Confirmation dialog whose message and optional button labels travel in the fragment arguments
 * and are read back in onCreateView. Each button first dismisses the dialog and then calls the
 * matching method of the listener set through setConfirmDialogFragmentClickListener. With no
 * listener set, a button only closes the dialog.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * A question with OK and Cancel. The user must pick one (back does not close it); either button
 * closes the dialog and runs its callback.
 */
public class ConfirmDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "ConfirmDialogFragment";
	private static final String KMessageKey = "id.co.raltatec.android.sdk.ui.dialogfragment.confirm.message";
	private static final String KOkLabelKey = "id.co.raltatec.android.sdk.ui.dialogfragment.confirm.ok_label";
	private static final String KCancelLabelKey = "id.co.raltatec.android.sdk.ui.dialogfragment.confirm.cancel_label";

	public interface ConfirmDialogFragmentClickListener
	{
		void onOK();

		void onCancel();
	}

	/**
	 * Kept only on this instance; the arguments carry the texts but not this listener.
	 */
	private ConfirmDialogFragmentClickListener mConfirmListener;

	public static ConfirmDialogFragment newInstance(Context aContext, String aMessage)
	{
		// Passes null labels, so both buttons keep their layout texts.
		return newInstance(aContext, aMessage, null, null);
	}

	/**
	 * Null labels keep the layout's OK and Cancel texts.
	 */
	public static ConfirmDialogFragment newInstance(Context aContext, String aMessage, String aOkLabel, String aCancelLabel)
	{
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		Bundle args = layoutArguments(aContext, "popup_raltatec_confirm");
		args.putString(KMessageKey, aMessage);
		args.putString(KOkLabelKey, aOkLabel);
		args.putString(KCancelLabelKey, aCancelLabel);
		dialog.setArguments(args);
		return dialog;
	}

	public void setConfirmDialogFragmentClickListener(ConfirmDialogFragmentClickListener aListener)
	{
		mConfirmListener = aListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Turns off closing by back key or outside touch, leaving the two buttons as the only ways
		// to close it.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = getArguments();

		((TextView) mView.findViewById(ViewUtil.getId("txtConfirmMessage"))).setText(args.getString(KMessageKey));

		Button btnOk = (Button) mView.findViewById(ViewUtil.getId("btnConfirmOk"));
		Button btnCancel = (Button) mView.findViewById(ViewUtil.getId("btnConfirmCancel"));
		// Only a non-null label replaces the layout text; an empty string still replaces it, with
		// blank text.
		if (args.getString(KOkLabelKey) != null) btnOk.setText(args.getString(KOkLabelKey));
		if (args.getString(KCancelLabelKey) != null) btnCancel.setText(args.getString(KCancelLabelKey));

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is dismissed before the callback runs, so the callback sees it
				// already closing.
				dismiss();
				if (mConfirmListener != null) mConfirmListener.onOK();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				if (mConfirmListener != null) mConfirmListener.onCancel();
			}
		});
		return mView;
	}
}
