package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SSupportedChannel;

import java.util.List;

/** Answer of /billing/product/channels: base fields + "channels", the payment channels offered. */
public class SupportedChannelListResponse extends MgBaseResponse {

	@SerializedName("channels")
	private List<SSupportedChannel> mChannels;

	public List<SSupportedChannel> getChannels() {
		return mChannels;
	}
}
