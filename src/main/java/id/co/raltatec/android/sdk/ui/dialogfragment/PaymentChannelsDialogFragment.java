/*
 * Payment channel picker. newInstance puts the mask, SKU and description into the arguments.
 * setSupportedChannelList then filters the caller's channels into mChannels, reading the mask back
 * from those arguments, so it must come after newInstance. onCreateView shows the description (or
 * the SKU) above a list backed by mChannels. A tap hands the channel at that position to the
 * listener.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the player pick a payment channel. Only the channels the mask allows are listed: bit 1 the
 * Google Play channel (type "default"), bit 2 the prepaid/web channels (type "web"). A tap tells the
 * listener; the caller decides what happens next.
 */
public class PaymentChannelsDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "PaymentChannelsDialogFragment";
	private static final String KMaskKey = "id.co.raltatec.android.sdk.ui.dialogfragment.paymentchannels.mask";
	private static final String KSkuKey = "id.co.raltatec.android.sdk.ui.dialogfragment.paymentchannels.sku";
	private static final String KDescriptionKey = "id.co.raltatec.android.sdk.ui.dialogfragment.paymentchannels.description";

	public interface PaymentChannelsDialogFragmentListener
	{
		void onChannelSelected(SSupportedChannel channel);
	}

	private PaymentChannelsDialogFragmentListener mChannelListener;
	/**
	 * Filled in place and never replaced, so the adapter and the click handler always index the
	 * same list.
	 */
	private final List<SSupportedChannel> mChannels = new ArrayList<SSupportedChannel>();

	public static PaymentChannelsDialogFragment newInstance(Context aContext, int aPaymentChannelsMask, String aSku, String aDescription)
	{
		PaymentChannelsDialogFragment dialog = new PaymentChannelsDialogFragment();
		Bundle args = layoutArguments(aContext, "popup_raltatec_payment_channels");
		args.putInt(KMaskKey, aPaymentChannelsMask);
		args.putString(KSkuKey, aSku);
		args.putString(KDescriptionKey, aDescription);
		dialog.setArguments(args);
		return dialog;
	}

	public void setPaymentChannelsDialogFragmentListener(PaymentChannelsDialogFragmentListener aListener)
	{
		mChannelListener = aListener;
	}

	/** Keeps the channels the mask allows, to be listed once the view exists. */
	public void setSupportedChannelList(List<SSupportedChannel> aChannels)
	{
		// Without arguments the mask is 0 and every channel is dropped.
		int mask = getArguments() != null ? getArguments().getInt(KMaskKey) : 0;
		mChannels.clear();
		for (SSupportedChannel channel : aChannels)
		{
			// For example, mask 3 keeps both "default" and "web" channels, mask 2 keeps only "web"
			// ones, and a channel of any other type, or a null type, is always dropped.
			boolean wallet = "default".equals(channel.getType()) && (mask & 1) != 0;
			boolean prepaid = "web".equals(channel.getType()) && (mask & 2) != 0;
			if (wallet || prepaid)
			{
				mChannels.add(channel);
			}
		}
		NLog.d(KTag, "Channels offered: " + mChannels.size() + " of " + aChannels.size());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retained, so mChannels and the listener, which are set through setters rather than
		// arguments, are kept when the activity is recreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		TextView txtItem = (TextView) mView.findViewById(ViewUtil.getId("txtPaymentChannelsItem"));
		String description = getArguments().getString(KDescriptionKey);
		String sku = getArguments().getString(KSkuKey);
		// A null or empty description falls back to the SKU; if that is null or empty too, the
		// text view is hidden.
		String item = (description != null && !description.isEmpty()) ? description : sku;
		if (item != null && !item.isEmpty())
		{
			txtItem.setText(item);
		}
		else
		{
			txtItem.setVisibility(View.GONE);
		}

		ListView lvChannels = (ListView) mView.findViewById(ViewUtil.getId("lvPaymentChannels"));
		lvChannels.setAdapter(new ChannelAdapter());
		lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId)
			{
				if (mChannelListener != null)
				{
					// The position maps straight into mChannels because no header rows are added
					// to the list.
					mChannelListener.onChannelSelected(mChannels.get(aPosition));
				}
			}
		});
		return mView;
	}

	/** One row per channel: its icon (stored under the name taken from its URL) and label. */
	private class ChannelAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mChannels.size();
		}

		@Override
		public Object getItem(int aPosition)
		{
			return mChannels.get(aPosition);
		}

		@Override
		public long getItemId(int aPosition)
		{
			return aPosition;
		}

		@Override
		public View getView(int aPosition, View aConvertView, ViewGroup aParent)
		{
			View row = aConvertView;
			if (row == null)
			{
				row = LayoutInflater.from(aParent.getContext())
						.inflate(ViewUtil.getLayoutId(aParent.getContext(), "item_payment_channel"), aParent, false);
			}
			SSupportedChannel channel = mChannels.get(aPosition);
			((TextView) row.findViewById(ViewUtil.getId("txtChannelLabel"))).setText(channel.getLabel());
			ImageView imgIcon = (ImageView) row.findViewById(ViewUtil.getId("imgChannelIcon"));
			// The bitmap is cached on the channel: the first bind reads the file named after the
			// icon URL and stores the result, and later binds reuse it; with no bitmap and no file
			// the icon is cleared.
			Bitmap icon = channel.getIconBitmap();
			if (icon == null && SdkUtils.isFileExist(aParent.getContext(), SdkUtils.getFileNameFromUrl(channel.getIconUrl())))
			{
				icon = SdkUtils.getImageBitmapFromFile(aParent.getContext(), SdkUtils.getFileNameFromUrl(channel.getIconUrl()));
				channel.setIconBitmap(icon);
			}
			if (icon != null)
			{
				imgIcon.setImageBitmap(icon);
			}
			else
			{
				// Clearing matters for recycled rows, which would otherwise keep the previous
				// channel's icon.
				imgIcon.setImageDrawable(null);
			}
			return row;
		}
	}
}
