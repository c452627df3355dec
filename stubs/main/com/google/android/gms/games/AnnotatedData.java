// Stand-in for the Google Play Games Services client API (com.google.android.gms.games, not served by any registry); plain,
// keeps the player's Play Games state in memory for this process and lets the project's code run. No real service is reached.
package com.google.android.gms.games;

/** A loaded value. */
public final class AnnotatedData<T> {
    private final T mData;

    AnnotatedData(T aData) {
        mData = aData;
    }

    public T get() {
        return mData;
    }
}
