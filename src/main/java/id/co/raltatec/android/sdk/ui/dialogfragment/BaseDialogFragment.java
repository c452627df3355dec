package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * Base of the SDK dialogs. The layout comes from the argument
 * "id.co.raltatec.android.sdk.ui.dialogfragment.layout_resource" and is inflated into mView.
 * The MGDialogFragmentListener runs when the dialog itself is dismissed (back, cancel, close or
 * dismiss()), not when the fragment is removed by a transaction or with its activity.
 */
public abstract class BaseDialogFragment extends DialogFragment
{
	public interface MGDialogFragmentListener
	{
		void onDismiss();
	}

	protected static final String KLayoutResourceKey = "id.co.raltatec.android.sdk.ui.dialogfragment.layout_resource";

	protected View mView;

	protected View.OnClickListener mClickHandler;

	private MGDialogFragmentListener mListener;

	private boolean mViewDestroyed = false;

	public void setListener(MGDialogFragmentListener aListener)
	{
		mListener = aListener;
	}

	public void setClickHandler(View.OnClickListener aClickHandler)
	{
		mClickHandler = aClickHandler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mViewDestroyed = false;
		int layoutId = getArguments() != null ? getArguments().getInt(KLayoutResourceKey) : 0;
		mView = inflater.inflate(layoutId, container, false);
		return mView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null)
		{
			int width = adjustWidthSize();
			int height = (width == WindowManager.LayoutParams.MATCH_PARENT)
					? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setLayout(width, height);
		}
	}

	/**
	 * Width of the dialog window; 90% of the screen unless a dialog overrides it.
	 */
	protected int adjustWidthSize()
	{
		return (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
	}

	@Override
	public void onDestroyView()
	{
		// From here on a dismissal comes from the removal, not from the user.
		mViewDestroyed = true;
		// Clear the dismiss message of a retained dialog
		if ((getDialog() != null) && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/** Shows the dialog tagged with its class's simple name. */
	public void showDialog(FragmentManager aFrgMgr)
	{
		show(aFrgMgr, getClass().getSimpleName());
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		boolean byDialog = !mViewDestroyed;
		super.onDismiss(dialog);
		if (byDialog && mListener != null)
		{
			mListener.onDismiss();
		}
	}

	protected void setPlatformLogo(ImageView aImageView)
	{
		if (aImageView == null) return;
		int logoId = ViewUtil.getDrawableId("ic_icon_" + getPlatform().getKey());
		if (logoId != 0)
		{
			aImageView.setImageResource(logoId);
		}
	}

	public SupportedPlatforms.Platform getPlatform()
	{
		return ManifestData.getPlatform(getActivity());
	}

	/**
	 * Puts the layout named aLayoutName into the arguments read by onCreateView.
	 */
	protected static Bundle layoutArguments(Context aContext, String aLayoutName)
	{
		Bundle args = new Bundle();
		args.putInt(KLayoutResourceKey, ViewUtil.getLayoutId(aContext, aLayoutName));
		return args;
	}

	/**
	 * The view with the id named aIdName inside mView, with the click handler attached.
	 */
	protected View findClickable(String aIdName)
	{
		View v = mView.findViewById(ViewUtil.getId(aIdName));
		if (v != null)
		{
			v.setOnClickListener(mClickHandler);
		}
		return v;
	}

	/**
	 * A string of the app resources looked up by name ("" when missing).
	 */
	protected String getStringByName(String aName)
	{
		int id = ViewUtil.getIdentifier(getActivity(), aName, "string");
		return id != 0 ? getString(id) : "";
	}
}
