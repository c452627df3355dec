// Stand-in for the LINE Game SDK "lgcorelite" social graph listener (not served by any registry); plain, lets the
// project's code run.
package com.linecorp.lgcorelite.listener;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

public interface LGCoreLiteSocialGraphListener {
    void onGetMyProfileAsyncComplete(int aStatus, String aMessage, Profile aProfile);

    void onGetMyFriendsAsyncComplete(int aStatus, String aMessage, Users aUsers);

    void onGetMyGameFriendsAsyncComplete(int aStatus, String aMessage, Users aUsers);

    void onGetMyNonGameFriendsAsyncComplete(int aStatus, String aMessage, Users aUsers);

    void onSendMessageAsyncComplete(int aStatus, String aMessage);

    void onGetProfilesAsyncComplete(int aStatus, String aMessage, Users aUsers);

    void onIsAuthValidAsyncComplete(int aStatus, String aMessage, boolean aIsValid);
}
