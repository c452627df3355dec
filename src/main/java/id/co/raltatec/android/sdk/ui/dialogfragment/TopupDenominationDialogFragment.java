/*
 * Holds a grid adapter and a click listener supplied by the caller and attaches both to the
 * GridView each time the view is built. The setters must run before the view is created, because
 * onCreateView only copies the fields at that moment; a later setter call does not reach an
 * existing grid. Retaining the instance keeps both fields across activity re-creation, so the
 * rebuilt grid gets the same objects.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * Shows the denominations of a channel in a grid. The adapter and the item click listener are set
 * by the caller before the dialog is shown; the rates fill the adapter as they arrive.
 */
public class TopupDenominationDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "TopupDenominationDialogFragment";

	private ListAdapter mGvDenominationAdapter;
	private AdapterView.OnItemClickListener mGvDenominationItemClickListener;

	public static TopupDenominationDialogFragment newInstance(Context aContext)
	{
		TopupDenominationDialogFragment dialog = new TopupDenominationDialogFragment();
		dialog.setArguments(layoutArguments(aContext, "popup_raltatec_topup_denomination"));
		return dialog;
	}

	public void setGvDenominationAdapter(ListAdapter aAdapter)
	{
		mGvDenominationAdapter = aAdapter;
	}

	public void setGvDenominationItemClickListener(AdapterView.OnItemClickListener aListener)
	{
		mGvDenominationItemClickListener = aListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		GridView gvDenomination = (GridView) mView.findViewById(ViewUtil.getId("gvDenomination"));
		// A null adapter or listener is passed through as is, which leaves the grid empty or
		// unclickable.
		gvDenomination.setAdapter(mGvDenominationAdapter);
		gvDenomination.setOnItemClickListener(mGvDenominationItemClickListener);
		return mView;
	}
}
