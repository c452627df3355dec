/*
 * Shows accounts in a grid through an AccountListAdapter supplied by the caller, and forwards grid
 * taps to the host activity when it implements AdapterView.OnItemClickListener. A boolean stored
 * in the arguments by newInstance decides whether the create-new-account button shows. That button
 * is found through findClickable, so its taps go to the click handler set on the base class.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.ui.adapter.AccountListAdapter;

/**
 * Grid of the stored accounts. A tap on an account goes to the activity's
 * AdapterView.OnItemClickListener. In play-now mode a "create new account" button starts a new
 * guest instead.
 */
public class AccountListDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "AccountListDialogFragment";
	private static final String KPlayNowKey = "id.co.raltatec.android.sdk.ui.dialogfragment.accountlist.play_now";

	private AccountListAdapter mAdapter;
	private GridView mGvAccountList;
	private View mBtnCreateNewAccount;

	public static AccountListDialogFragment newInstance(Context aContext, boolean aPlayNowMode)
	{
		AccountListDialogFragment dialog = new AccountListDialogFragment();
		Bundle args = layoutArguments(aContext, "popup_raltatec_account_list");
		args.putBoolean(KPlayNowKey, aPlayNowMode);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Works before or after the view exists: before, the adapter is only stored and onCreateView
	 * attaches it; after, it goes onto the grid at once.
	 */
	public void setGvAccountListAdapter(AccountListAdapter aAdapter)
	{
		mAdapter = aAdapter;
		if (mGvAccountList != null)
		{
			mGvAccountList.setAdapter(aAdapter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mGvAccountList = (GridView) mView.findViewById(ViewUtil.getId("gvAccountList"));
		mGvAccountList.setAdapter(mAdapter);
		if (getActivity() instanceof AdapterView.OnItemClickListener)
		{
			mGvAccountList.setOnItemClickListener((AdapterView.OnItemClickListener) getActivity());
		}

		mBtnCreateNewAccount = findClickable("btnCreateNewAccount");
		mBtnCreateNewAccount.setVisibility(getArguments().getBoolean(KPlayNowKey) ? View.VISIBLE : View.GONE);
		return mView;
	}

	/**
	 * Null until onCreateView has run.
	 */
	public View getBtnCreateNewAccount()
	{
		return mBtnCreateNewAccount;
	}
}
