/*
 * Supplies one grid cell per STopUpDenomination from the caller's list, reusing recycled cells and
 * finding the layout and views by name at run time; each cell shows the label, or the SKU when the
 * label is null, and the price.
 */
package id.co.raltatec.android.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;

import java.util.List;

/** Grid cells of the denominations: label and price. Shares the caller's list. */
public class TopupDenominationAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<STopUpDenomination> mItems;

	public TopupDenominationAdapter(Context aContext, List<STopUpDenomination> aItems) {
		mContext = aContext;
		mItems = aItems;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public STopUpDenomination getItem(int aPosition) {
		return mItems.get(aPosition);
	}

	@Override
	public long getItemId(int aPosition) {
		// Uses the denomination's own id rather than its position, so an id stays with its item
		// when the list is reordered.
		return mItems.get(aPosition).getId();
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		View cell = aConvertView;
		if (cell == null) {
			cell = LayoutInflater.from(mContext).inflate(ViewUtil.getLayoutId(mContext, "item_topup_denomination"), aParent, false);
		}
		// Only a null label falls back to the SKU; an empty label is shown as an empty text.
		STopUpDenomination item = mItems.get(aPosition);
		((TextView) cell.findViewById(ViewUtil.getId("txtDenominationLabel")))
				.setText(item.getLabel() != null ? item.getLabel() : item.getSku());
		((TextView) cell.findViewById(ViewUtil.getId("txtDenominationPrice"))).setText(item.getPrice());
		return cell;
	}
}
