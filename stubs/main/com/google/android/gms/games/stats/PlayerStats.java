// Stand-in for the Google Play Games Services client API (com.google.android.gms.games, not served by any registry); plain,
// keeps the player's Play Games state in memory for this process and lets the project's code run. No real service is reached.
package com.google.android.gms.games.stats;

/** Statistics of the signed-in player. */
public class PlayerStats {
    public static final float UNSET_VALUE = -1.0f;

    private final int mNumberOfSessions;
    private final int mDaysSinceLastPlayed;
    private final int mNumberOfPurchases;

    public PlayerStats(int aNumberOfSessions, int aDaysSinceLastPlayed, int aNumberOfPurchases) {
        mNumberOfSessions = aNumberOfSessions;
        mDaysSinceLastPlayed = aDaysSinceLastPlayed;
        mNumberOfPurchases = aNumberOfPurchases;
    }

    public float getAverageSessionLength() {
        return UNSET_VALUE;
    }

    public float getChurnProbability() {
        return UNSET_VALUE;
    }

    public int getDaysSinceLastPlayed() {
        return mDaysSinceLastPlayed;
    }

    public float getHighSpenderProbability() {
        return UNSET_VALUE;
    }

    public int getNumberOfPurchases() {
        return mNumberOfPurchases;
    }

    public int getNumberOfSessions() {
        return mNumberOfSessions;
    }

    public float getSessionPercentile() {
        return UNSET_VALUE;
    }

    public float getSpendPercentile() {
        return UNSET_VALUE;
    }

    public float getSpendProbability() {
        return UNSET_VALUE;
    }

    public float getTotalSpendNext28Days() {
        return UNSET_VALUE;
    }
}
