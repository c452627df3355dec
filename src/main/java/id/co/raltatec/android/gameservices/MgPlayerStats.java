/*
 * Holds an immutable snapshot of the Play Games player statistics, copied field by field once in
 * the constructor. Code that calls checkPlayerStats can read the values without touching Play
 * Games types. Each getter returns the value captured then; later changes on the Play Games side
 * are not reflected.
 */
package id.co.raltatec.android.gameservices;

import com.google.android.gms.games.stats.PlayerStats;

/**
 * Copy of the Play Games player statistics, kept apart from the Play Games classes.
 */
public class MgPlayerStats {
    /**
     * Every field keeps the type and units that the matching PlayerStats getter returned, with no
     * conversion or rounding.
     */
    private final float mAverageSessionLength;
    private final float mChurnProbability;
    private final int mDaysSinceLastPlayed;
    private final float mHighSpenderProbability;
    private final int mNumberOfPurchases;
    private final int mNumberOfSessions;
    private final float mSessionPercentile;
    private final float mSpendPercentile;
    private final float mSpendProbability;
    private final float mTotalSpendNext28Days;

    /**
     * aStats must not be null, since every field is read from it; checkPlayerStats builds one only
     * for non-null stats.
     */
    public MgPlayerStats(PlayerStats aStats) {
        mAverageSessionLength = aStats.getAverageSessionLength();
        mChurnProbability = aStats.getChurnProbability();
        mDaysSinceLastPlayed = aStats.getDaysSinceLastPlayed();
        mHighSpenderProbability = aStats.getHighSpenderProbability();
        mNumberOfPurchases = aStats.getNumberOfPurchases();
        mNumberOfSessions = aStats.getNumberOfSessions();
        mSessionPercentile = aStats.getSessionPercentile();
        mSpendPercentile = aStats.getSpendPercentile();
        mSpendProbability = aStats.getSpendProbability();
        mTotalSpendNext28Days = aStats.getTotalSpendNext28Days();
    }

    public float getAverageSessionLength() {
        return mAverageSessionLength;
    }

    public float getChurnProbability() {
        return mChurnProbability;
    }

    public int getDaysSinceLastPlayed() {
        return mDaysSinceLastPlayed;
    }

    public float getHighSpenderProbability() {
        return mHighSpenderProbability;
    }

    public int getNumberOfPurchases() {
        return mNumberOfPurchases;
    }

    public int getNumberOfSessions() {
        return mNumberOfSessions;
    }

    public float getSessionPercentile() {
        return mSessionPercentile;
    }

    public float getSpendPercentile() {
        return mSpendPercentile;
    }

    public float getSpendProbability() {
        return mSpendProbability;
    }

    /**
     * The float is returned exactly as Play Games reported it.
     */
    public float getTotalSpendNext28Days() {
        return mTotalSpendNext28Days;
    }
}
