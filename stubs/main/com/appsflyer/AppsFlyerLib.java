// Stand-in for the AppsFlyer SDK's AppsFlyerLib (not served by any registry); plain, lets the project's code run.
// Sends nothing anywhere: it logs what it is given and keeps the tracked events and the uninstall token so a run can show them.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerStandIn";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    /** Events given to trackEvent: name and params. */
    public final List<Map.Entry<String, Map<String, Object>>> events = Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, Object>>>());
    public volatile String uninstallToken;
    private String mUid;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public void setGCMProjectID(String aProjectId) {
        Log.i(TAG, "setGCMProjectID " + aProjectId);
    }

    public void setCurrencyCode(String aCurrencyCode) {
        Log.i(TAG, "setCurrencyCode " + aCurrencyCode);
    }

    public void startTracking(Application aApplication, String aDevKey) {
        Log.i(TAG, "startTracking " + aDevKey);
    }

    public void enableUninstallTracking(String aSenderId) {
        Log.i(TAG, "enableUninstallTracking " + aSenderId);
    }

    public void updateServerUninstallToken(Context aContext, String aToken) {
        uninstallToken = aToken;
        Log.i(TAG, "updateServerUninstallToken " + aToken);
    }

    public void setCustomerUserId(String aId) {
        Log.i(TAG, "setCustomerUserId " + aId);
    }

    public void setUserEmails(AppsFlyerProperties.EmailsCryptType aCryptType, String... aEmails) {
        Log.i(TAG, "setUserEmails " + aCryptType + " " + aEmails.length);
    }

    public void setAppId(String aAppId) {
        Log.i(TAG, "setAppId " + aAppId);
    }

    public void trackEvent(Context aContext, String aEventName, Map<String, Object> aEventValues) {
        Map<String, Object> values = aEventValues == null ? null : new HashMap<String, Object>(aEventValues);
        events.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(aEventName, values));
        Log.i(TAG, "trackEvent " + aEventName + " " + values);
    }

    /** A made-up id of the SDK's shape (install time in ms, a dash, a random number), fixed for the process. */
    public synchronized String getAppsFlyerUID(Context aContext) {
        if (mUid == null) mUid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
        return mUid;
    }
}
