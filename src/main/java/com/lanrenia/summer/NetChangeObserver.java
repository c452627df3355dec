package com.lanrenia.summer;

/**
 * Told by MNetworkStateReceiver when the network comes back or is lost.
 */
public interface NetChangeObserver {
	void onConnected(NetType aNetType);

	void onDisConnected();
}
