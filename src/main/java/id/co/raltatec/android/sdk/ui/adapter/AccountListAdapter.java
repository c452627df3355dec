/*
 * Binds each SAccount of the caller's list to a row for a list widget. getView reuses a recycled
 * row when one is given and looks up the layout, views and strings by resource name at run time.
 * It wires the row's two buttons to the listener set through setAccountListAdapterListener; until
 * a listener is set, taps do nothing.
 */
package id.co.raltatec.android.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SAccount;

import java.util.List;

/**
 * The stored accounts, one row each: username, guest or play-now marker, game name, a login and
 * a delete action. The list is the caller's own, so its edits show after notifyDataSetChanged.
 */
public class AccountListAdapter extends BaseAdapter
{
	/**
	 * Row button callbacks; doDeleteAccount also gets this adapter, which a receiver can use to
	 * refresh the rows after changing the list.
	 */
	public interface AccountListAdapterListener
	{
		void doLoginAccount(SAccount aAccount);

		void doDeleteAccount(AccountListAdapter aAdapter, SAccount aAccount);
	}

	private final Context mContext;
	private final List<SAccount> mAccounts;
	private AccountListAdapterListener mListener;

	public AccountListAdapter(Context aContext, List<SAccount> aAccounts)
	{
		mContext = aContext;
		mAccounts = aAccounts;
	}

	public void setAccountListAdapterListener(AccountListAdapterListener aListener)
	{
		mListener = aListener;
	}

	@Override
	public int getCount()
	{
		return mAccounts.size();
	}

	@Override
	public SAccount getItem(int aPosition)
	{
		return mAccounts.get(aPosition);
	}

	@Override
	public long getItemId(int aPosition)
	{
		// The position doubles as the id, so ids shift when items before it are added or removed.
		return aPosition;
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		View row = aConvertView;
		if (row == null)
		{
			row = LayoutInflater.from(mContext).inflate(ViewUtil.getLayoutId(mContext, "item_account_list"), aParent, false);
		}
		// Final so the click listeners below capture this row's account; a recycled row gets fresh
		// listeners on every bind, so it never keeps a previous account.
		final SAccount account = getItem(aPosition);

		((TextView) row.findViewById(ViewUtil.getId("txtAccountUsername"))).setText(account.getUsername());

		TextView txtType = (TextView) row.findViewById(ViewUtil.getId("txtAccountType"));
		String type = "";
		// Play-now is checked first, so an account that is both shows only the play-now marker; an
		// account that is neither gets an empty type, and the marker view is then hidden.
		if (account.isPlayNowAccount())
		{
			type = getString("accui_account_play_now");
		}
		else if (account.isTempAccount())
		{
			type = getString("accui_account_guest");
		}
		txtType.setText(type);
		txtType.setVisibility(type.isEmpty() ? View.GONE : View.VISIBLE);

		((TextView) row.findViewById(ViewUtil.getId("txtAccountGameName"))).setText(account.getGameName());

		row.findViewById(ViewUtil.getId("btnAccountLogin")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null) mListener.doLoginAccount(account);
			}
		});
		row.findViewById(ViewUtil.getId("btnAccountDelete")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null) mListener.doDeleteAccount(AccountListAdapter.this, account);
			}
		});
		return row;
	}

	private String getString(String aName)
	{
		int id = ViewUtil.getIdentifier(mContext, aName, "string");
		// An id of 0 is treated as a missing string; the empty result then hides the type marker.
		return id != 0 ? mContext.getString(id) : "";
	}
}
