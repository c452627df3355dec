/*
 * Carries one game server between the JSON answer, Gson and Android parcels. Gson fills the fields
 * by their serialized names, while writeToParcel and the Parcel constructor copy the same seven
 * fields in one fixed order, which CREATOR relies on to rebuild instances. Only the server id and
 * name are exposed by getters or printed.
 */
package id.co.raltatec.android.sdk.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A game server of the product, as listed by the platform (POST /game/server/list) and as saved
 * for the last selection.
 */
public class SGameServer implements Parcelable {

	@SerializedName("id")
	private long mId;
	@SerializedName("server_id")
	private long mServerId;
	@SerializedName("status")
	private int mStatus;
	@SerializedName("name")
	private String mName;
	@SerializedName("is_new")
	private boolean mIsNew;
	@SerializedName("host")
	private String mHost;
	@SerializedName("port")
	private int mPort;

	public SGameServer(long aId, long aServerId, int aStatus, String aName, boolean aIsNew, String aHost, int aPort) {
		mId = aId;
		mServerId = aServerId;
		mStatus = aStatus;
		mName = aName;
		mIsNew = aIsNew;
		mHost = aHost;
		mPort = aPort;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every later value.
	 */
	protected SGameServer(Parcel aIn) {
		mId = aIn.readLong();
		mServerId = aIn.readLong();
		mStatus = aIn.readInt();
		mName = aIn.readString();
		// The boolean travels as an int, 1 for true and 0 for false, and any nonzero value reads
		// back as true.
		mIsNew = aIn.readInt() != 0;
		mHost = aIn.readString();
		mPort = aIn.readInt();
	}

	public long getServerId() {
		return mServerId;
	}

	public String getName() {
		return mName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aDest, int aFlags) {
		aDest.writeLong(mId);
		aDest.writeLong(mServerId);
		aDest.writeInt(mStatus);
		aDest.writeString(mName);
		aDest.writeInt(mIsNew ? 1 : 0);
		aDest.writeString(mHost);
		aDest.writeInt(mPort);
	}

	public static final Creator<SGameServer> CREATOR = new Creator<SGameServer>() {
		@Override
		public SGameServer createFromParcel(Parcel aIn) {
			return new SGameServer(aIn);
		}

		@Override
		public SGameServer[] newArray(int aSize) {
			return new SGameServer[aSize];
		}
	};

	@Override
	public String toString() {
		return "SGameServer{serverId=" + mServerId + ", name=" + mName + "}";
	}
}
