/*
 * Shows a message and a RatingBar from a named layout and reports the user's choice through a
 * RatingDialogFragmentListener set after construction. newInstance puts the layout arguments and
 * the message in the arguments Bundle. onCreateView reads the message back and wires the two
 * buttons, and each button dismisses the dialog before calling the listener. A cancel of the
 * dialog itself, such as back, reaches the listener through the onCancel override. The listener
 * lives only in a field, so it lasts as long as this instance does.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * Asks the player for a star rating. Submit hands the stars to the listener; the cancel button and back call onCancel.
 */
public class RatingDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "RatingDialogFragment";

	/**
	 * Bundle key for the message text, which travels in the arguments so it is available again
	 * when the fragment is re-created.
	 */
	private static final String KMessage = "id.co.raltatec.android.sdk.ui.dialogfragment.message";

	public interface RatingDialogFragmentListener
	{
		void onSubmit(float rating);

		void onCancel();
	}

	/**
	 * View ids are resolved from name strings once, in the constructor, and reused by
	 * onCreateView.
	 */
	private final int mTxtRatingMessageId;
	private final int mRbRatingId;
	private final int mBtnRatingSubmitId;
	private final int mBtnRatingCancelId;

	private RatingDialogFragmentListener mRatingListener;

	public RatingDialogFragment()
	{
		mTxtRatingMessageId = ViewUtil.getId("txtRatingMessage");
		mRbRatingId = ViewUtil.getId("rbRating");
		mBtnRatingSubmitId = ViewUtil.getId("btnRatingSubmit");
		mBtnRatingCancelId = ViewUtil.getId("btnRatingCancel");
	}

	public static RatingDialogFragment newInstance(Context aContext, String aMessage)
	{
		RatingDialogFragment dialog = new RatingDialogFragment();

		Bundle args = layoutArguments(aContext, "popup_raltatec_rating");
		args.putString(KMessage, aMessage);

		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * With no listener set, both buttons still dismiss the dialog but nothing is reported.
	 */
	public void setRatingDialogFragmentListener(RatingDialogFragmentListener aListener)
	{
		mRatingListener = aListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retained so the listener survives configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		((TextView) mView.findViewById(mTxtRatingMessageId)).setText(getArguments().getString(KMessage));
		// Final so the submit handler can read the bar's value at click time rather than at view
		// creation.
		final RatingBar rbRating = (RatingBar) mView.findViewById(mRbRatingId);

		mView.findViewById(mBtnRatingSubmitId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// dismiss does not go through onCancel, so a submit reports only onSubmit.
				dismiss();
				if (mRatingListener != null)
				{
					mRatingListener.onSubmit(rbRating.getRating());
				}
			}
		});
		mView.findViewById(mBtnRatingCancelId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Calls onCancel directly, because dismiss alone would not reach the onCancel
				// override below.
				dismiss();
				if (mRatingListener != null)
				{
					mRatingListener.onCancel();
				}
			}
		});

		return mView;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Reached when the dialog is cancelled, for example by back, and not when a button
		// dismisses it.
		super.onCancel(dialog);
		if (mRatingListener != null)
		{
			mRatingListener.onCancel();
		}
	}
}
