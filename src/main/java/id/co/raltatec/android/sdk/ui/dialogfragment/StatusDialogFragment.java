/*
 * Shows a message with one OK button and reports the acknowledgement through an optional listener.
 * newInstance stores the message, the finish flag and the cancelable flag in the arguments.
 * onCreate copies the finish flag into mFinishOnOk and applies cancelability before the view
 * exists, and onCreateView shows the message and wires OK. Both the OK button and a cancel go
 * through onAcknowledged, so the listener and the finish rule behave the same on either path.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * One message and an OK button. OK (or back, when cancelable) runs onOK and, when asked at
 * creation, finishes the activity that shows it.
 */
public class StatusDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "StatusDialogFragment";
	private static final String KMessageKey = "id.co.raltatec.android.sdk.ui.dialogfragment.status.message";
	private static final String KFinishKey = "id.co.raltatec.android.sdk.ui.dialogfragment.status.finish";
	private static final String KCancelableKey = "id.co.raltatec.android.sdk.ui.dialogfragment.status.cancelable";

	public interface StatusDialogFragmentClickListener
	{
		void onOK();
	}

	private StatusDialogFragmentClickListener mStatusListener;
	/**
	 * Read from the arguments in onCreate, so it is set before either OK or a cancel can run.
	 */
	private boolean mFinishOnOk;

	/**
	 * Short form; cancelable defaults to true.
	 */
	public static StatusDialogFragment newInstance(Context aContext, String aMessage, boolean aFinishOnOk)
	{
		return newInstance(aContext, aMessage, aFinishOnOk, true);
	}

	public static StatusDialogFragment newInstance(Context aContext, String aMessage, boolean aFinishOnOk, boolean aCancelable)
	{
		StatusDialogFragment dialog = new StatusDialogFragment();
		Bundle args = layoutArguments(aContext, "popup_raltatec_status");
		args.putString(KMessageKey, aMessage);
		args.putBoolean(KFinishKey, aFinishOnOk);
		args.putBoolean(KCancelableKey, aCancelable);
		dialog.setArguments(args);
		return dialog;
	}

	public void setStatusDialogFragmentClickListener(StatusDialogFragmentClickListener aListener)
	{
		mStatusListener = aListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mFinishOnOk = getArguments().getBoolean(KFinishKey);
		// The default of true matches the short newInstance, so a Bundle without the key stays
		// cancelable.
		setCancelable(getArguments().getBoolean(KCancelableKey, true));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		TextView txtMessage = (TextView) mView.findViewById(ViewUtil.getId("txtStatusMessage"));
		txtMessage.setText(getArguments().getString(KMessageKey));

		mView.findViewById(ViewUtil.getId("btnStatusOk")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The activity is captured before dismiss, so the reference passed on does not
				// depend on the fragment's state after dismissing.
				Activity activity = getActivity();
				// dismiss does not call onCancel, so OK runs onAcknowledged once here, and a
				// cancel runs it once in onCancel.
				dismiss();
				onAcknowledged(activity);
			}
		});
		return mView;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		onAcknowledged(getActivity());
	}

	private void onAcknowledged(Activity aActivity)
	{
		if (mStatusListener != null)
		{
			mStatusListener.onOK();
		}
		// Finishing needs both the creation flag and an attached activity. With a null activity
		// the listener still runs but nothing finishes.
		if (mFinishOnOk && aActivity != null)
		{
			aActivity.finish();
		}
	}
}
