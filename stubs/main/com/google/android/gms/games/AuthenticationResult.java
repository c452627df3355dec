// Stand-in for the Google Play Games Services client API (com.google.android.gms.games, not served by any registry); plain,
// keeps the player's Play Games state in memory for this process and lets the project's code run. No real service is reached.
package com.google.android.gms.games;

/** Result of a sign-in or of a sign-in check. */
public final class AuthenticationResult {
    private final boolean mAuthenticated;

    AuthenticationResult(boolean aAuthenticated) {
        mAuthenticated = aAuthenticated;
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }
}
