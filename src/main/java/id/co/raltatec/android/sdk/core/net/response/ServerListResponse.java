package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import id.co.raltatec.android.sdk.core.model.SGameServer;

/**
 * Answer to /game/server/list: the common fields and the product's game servers
 * ({"error":0,"message":"","additional_error_code":0,"servers":[SGameServer...]}).
 */
public class ServerListResponse extends MgBaseResponse {
	@SerializedName("servers")
	private ArrayList<SGameServer> mServers;

	public ArrayList<SGameServer> getServers() {
		return mServers;
	}
}
