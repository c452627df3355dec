package id.co.raltatec.android.sdk.core.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

/**
 * A payment channel the platform offers for top-up (an entry of "channels" in the answer of
 * /billing/product/channels). Type "default" is Google Play billing, "web" a payment page opened at
 * the url. The ready flag, request index and icon bitmap are kept by the client only.
 */
public class SSupportedChannel {

	@SerializedName("priority")
	private int mPriority;
	@SerializedName("iconUrl")
	private String mIconUrl;
	@SerializedName("label")
	private String mLabel;
	@SerializedName("type")
	private String mType;
	@SerializedName("url")
	private String mUrl;

	private transient boolean mReady;
	private transient int mIndex;
	private transient Bitmap mIconBitmap;

	public int getPriority() {
		return mPriority;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getType() {
		return mType;
	}

	public String getUrl() {
		return mUrl;
	}

	/** True once the channel's icon is stored (or it has none). */
	public boolean isReady() {
		return mReady;
	}

	public void setReady(boolean aReady) {
		mReady = aReady;
	}

	/** Task id of the icon download started for this channel. */
	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int aIndex) {
		mIndex = aIndex;
	}

	public Bitmap getIconBitmap() {
		return mIconBitmap;
	}

	public void setIconBitmap(Bitmap aIconBitmap) {
		mIconBitmap = aIconBitmap;
	}
}
