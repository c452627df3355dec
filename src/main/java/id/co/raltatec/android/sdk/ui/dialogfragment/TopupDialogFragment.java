/*
 * Builds a purchase-success notice for one STopUpDenomination that is held in a field, not in the
 * arguments. onCreateView writes the item line, fills the title and message from named strings,
 * hides the buy button and relabels the cancel button as close. The caller attaches its handlers
 * to the button views returned by the getters, which are null until onCreateView has run.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;

/**
 * Says that one denomination has been bought, with a close button. The caller's click handler gets
 * both buttons.
 */
public class TopupDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "TopupDialogFragment";

	public enum TopupDialogEnum
	{
		PurchaseSuccess
	}

	private STopUpDenomination mItem;
	private View mBtnBuyNow;
	private View mBtnCancel;

	/** aMember: the buyer, when known (not shown). */
	public static TopupDialogFragment newInstance(Context aContext, TopupDialogEnum aMode, STopUpDenomination aItem, SMember aMember)
	{
		TopupDialogFragment dialog = new TopupDialogFragment();
		dialog.setArguments(layoutArguments(aContext, "popup_raltatec_topup"));
		// Set directly on the field rather than in the arguments, so it survives activity
		// re-creation only because onCreate retains the instance.
		dialog.mItem = aItem;
		return dialog;
	}

	public View getBtnBuyNow()
	{
		return mBtnBuyNow;
	}

	public View getBtnCancel()
	{
		return mBtnCancel;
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

		TextView txtTitle = (TextView) mView.findViewById(ViewUtil.getId("txtTopupTitle"));
		TextView txtItem = (TextView) mView.findViewById(ViewUtil.getId("txtTopupItem"));
		TextView txtMessage = (TextView) mView.findViewById(ViewUtil.getId("txtTopupMessage"));
		mBtnBuyNow = findClickable("btnBuyNow");
		mBtnCancel = findClickable("btnCancel");

		// The label falls back to the SKU when there is no label, and to "" without an item. The
		// price is appended only when non-empty: label "100 Gems" with price "10.00" shows "100
		// Gems - 10.00", and with no price shows "100 Gems".
		String label = mItem == null ? "" : (mItem.getLabel() != null ? mItem.getLabel() : mItem.getSku());
		String price = mItem == null || mItem.getPrice() == null ? "" : mItem.getPrice();
		txtItem.setText(price.isEmpty() ? label : label + " - " + price);
		txtTitle.setText(getStringByName("topup_success_title"));
		// The message string is used as a format whose argument is the label.
		txtMessage.setText(String.format(getStringByName("topup_success_message"), label));
		// Only the close button stays visible, but both views remain available through the
		// getters.
		mBtnBuyNow.setVisibility(View.GONE);
		((TextView) mBtnCancel).setText(getStringByName("topup_close"));
		return mView;
	}
}
