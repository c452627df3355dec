package id.co.raltatec.android.sdk.ui.listener;

import id.co.raltatec.android.gameservices.MgPlayerStats;

/**
 * Answer of RaltatecAndroidSdk.getPlayerStats; the stats are null when Play Games could not give them.
 */
public interface PlayerStatsCallback {
    void onResult(MgPlayerStats aStats);
}
