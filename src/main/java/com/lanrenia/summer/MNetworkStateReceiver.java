package com.lanrenia.summer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Declared in the manifest for android.net.conn.CONNECTIVITY_CHANGE. When the kind of the active network
 * differs from the last one told, it tells every registered observer the new kind, or onDisConnected()
 * when none is connected.
 */
public class MNetworkStateReceiver extends BroadcastReceiver {
	private static final ArrayList<NetChangeObserver> mObservers = new ArrayList<NetChangeObserver>();
	private static NetType mLastNetType = null;

	public static void registerNetStateObserver(NetChangeObserver aObserver) {
		if (!mObservers.contains(aObserver)) {
			mObservers.add(aObserver);
		}
	}

	public static void unRegisterNetStateObserver(NetChangeObserver aObserver) {
		mObservers.remove(aObserver);
	}

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(aIntent.getAction())) {
			return;
		}
		NetType netType = getNetType(aContext);
		if (netType == mLastNetType) {
			return;
		}
		mLastNetType = netType;
		// A copy, so an observer may unregister itself while being told.
		for (NetChangeObserver observer : new ArrayList<NetChangeObserver>(mObservers)) {
			if (netType == NetType.NONET) {
				observer.onDisConnected();
			} else {
				observer.onConnected(netType);
			}
		}
	}

	private static NetType getNetType(Context aContext) {
		ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetType.NONET;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetType.WIFI;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return NetType.MOBILE;
		}
		return NetType.OTHER;
	}
}
