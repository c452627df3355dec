/*
 * Records analytics events to local files through a JRaltatecTracker and uploads them with an
 * authorization string built from device, app and stored user data. The constructor derives the
 * product ID, file name and service URL from MainspringConfig and creates the tracker; each log
 * overload funnels into the five-argument log, which drops purchase and player-stats events and
 * attaches user attributes read from SharedPreferenceManager. flush sets a freshly built
 * authorization value on the tracker before forcing a send. A stored user ID of -1 means no user,
 * and attributes equal to -1 or empty are left out.
 */
package id.co.raltatec.android.analytics.mainspring;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.SharedPreferenceManager;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.Connectivity;
import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.file.JTimeBasedFileRotator;
import id.co.raltatec.android.tracker.JJsonFormat;
import id.co.raltatec.android.tracker.JRaltatecTracker;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sends events through a JRaltatecTracker that writes to rotated local files. The stored data
 * goes to the analytics endpoint on flush().
 */
public class MainspringLogChannel extends BaseChannel {
    private final static String TAG = "MainspringLogChannel";

    /**
     * Kept as given, not converted to the application context; used for package names, preferences
     * and device data.
     */
    private Context mContext;

    /**
     * Null when construction stopped early; log and flush check it before use.
     */
    private JRaltatecTracker mTracker;

    private String mServiceURL = "";

    private String mLogFilename;

    private int mMaxSaveFile;

    private int mLogFileSize;

    private int mProductID;

    /**
     * If a config lookup throws IllegalArgumentException, construction stops before mTracker is
     * created, and log() and flush() then do nothing.
     */
    public MainspringLogChannel(Context appContext, Bundle aInitContext) {

        super(appContext, aInitContext);

        mContext = appContext;

        try {

            mProductID = MainspringConfig.getInstance(appContext).getProductId();
            // At most 5 saved files are handed to the time-based rotator, and 10*1024 = 10240 is
            // passed as the tracker's file size argument.
            mMaxSaveFile = 5;
            mLogFileSize = 10*1024;
            // The product ID keeps file names apart per product, e.g. product 7 writes under
            // mg_analytics_7.
            mLogFilename = "mg_analytics_" + mProductID;

            // Platform 0 picks the first endpoint; any other value picks the second.
            if(MainspringConfig.getInstance(appContext).getPlatform() == 0) {
                mServiceURL = "https://api-analytics.example/v1/log/games";
            } else {
                mServiceURL = "https://api-analytics-alt.example/v1/log/games";
            }
            // The raltatec.analytics.address setting, when given, replaces the part before the path (e.g. a loopback stand-in).
            int path = mServiceURL.indexOf("/v1/");
            // Without the property the two substrings rejoin into the same URL.
            mServiceURL = System.getProperty("raltatec.analytics.address", mServiceURL.substring(0, path)) + mServiceURL.substring(path);

        } catch (IllegalArgumentException e) {

            NLog.e(TAG, String.format("Exception raised: %s", e.toString()));
            return;
        }

        // Created only after every config lookup succeeded.
        mTracker = new JRaltatecTracker(appContext, mLogFilename, new JJsonFormat(), mLogFileSize, new JTimeBasedFileRotator(appContext, mMaxSaveFile), mServiceURL);
    }

    @Override
    public void setUserAttribute(Context appContext, Bundle attributes) {

        super.setUserAttribute(appContext, attributes);
    }

    @Override
    public void activate(Context appContext, double value) {

        // Activation and deactivation are sent as ordinary value events named after KActivateApp
        // and KDeactivateApp.
        log(appContext, TEvent.KActivateApp.toString(), value);
    }

    @Override
    public void deactivate(Context appContext, double value) {

        log(appContext, TEvent.KDeactivateApp.toString(), value);
    }

    @Override
    public void log(Context appContext, String event) {

        NLog.d(TAG, String.format("log - event: %s  package: %s", event, mContext.getPackageName()));
        // The shorter overloads pass value 0 and null params or items; each writes its own debug
        // line before delegating, so one call that reaches the tracker produces two debug lines.
        log(appContext, event, 0, null, null);
    }

    @Override
    public void log(Context appContext, String event, Bundle params) {

        NLog.d(TAG, String.format("log - event: %s  package: %s", event, mContext.getPackageName()));
        log(appContext, event, 0, params, null);
    }

    @Override
    public void log(Context appContext, String event, Bundle params, List<Bundle> items) {

        NLog.d(TAG, String.format("log - event: %s  package: %s", event, mContext.getPackageName()));
        log(appContext, event, 0, params, items);
    }

    @Override
    public void log(Context appContext, String event, double value) {

        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", event, value, mContext.getPackageName()));
        log(appContext, event, value, null, null);
    }

    @Override
    public void log(Context appContext, String event, double value, Bundle params) {

        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", event, value, mContext.getPackageName()));
        log(appContext, event, value, params, null);
    }

    @Override
    public void log(Context appContext, String aEvent, double aValue, Bundle aParams, List<Bundle> aItems) {

        // A null tracker means construction failed, so the event is dropped without a message.
        if (mTracker == null) return;
        // The tracker receives the mapped name, but the skip test below compares the raw event
        // name.
        String msEvent = mapEventName(aEvent);

        // Purchase and player-stats events are never written to the tracker from this channel.
        if(TEvent.KPurchase.toString().equals(aEvent) || TEvent.KPlayerStats.toString().equals(aEvent)) {

            NLog.d(TAG, "Ignore event for " + aEvent);

        } else {

            NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", msEvent, aValue, mContext.getPackageName()));
            Map<String, Object> paramsMap = mapBundleToMap(aParams);

            List<Map<String, Object>> itemsListMap = new ArrayList<Map<String, Object>>();
            // Each item Bundle becomes its own map; null items leave an empty list rather than
            // null.
            if(aItems != null) {

                for(Bundle item: aItems) {

                    itemsListMap.add(mapBundleToMap(item));
                }
            }

            // User attributes are read from preferences on every log call, so values stored
            // between calls show up in later events.
            mTracker.log(msEvent, aValue, paramsMap, getUserParameter(), itemsListMap);
        }
    }

    @Override
    public void flush() {

        if (mTracker == null) return;
        NLog.d(TAG, "send the log");
        // The authorization string carries the current time, so it is rebuilt on every flush
        // rather than once.
        mTracker.setAuth(generateAuthorizationHeader());
        mTracker.forceSend(JRaltatecTracker.SESSION_RETURNING, true);
    }

    /**
     * Builds semicolon-separated key=value pairs and URL-encodes the whole string as UTF-8, so ';'
     * and '=' are encoded too. os is fixed to android and ip is left empty. If encoding throws,
     * the exception is logged and an empty string is returned.
     */
    public String generateAuthorizationHeader() {

        SharedPreferenceManager pref = SharedPreferenceManager.getInstance(mContext);

        String pid = Integer.toString(mProductID);
        String ver = NAppUtils.GetVersionName(mContext);
        String verid = Integer.toString(NAppUtils.GetVersionCode(mContext));
        String sdk = pref.getSdkVerName();
        String devmod = Build.MODEL;
        String devman = Build.MANUFACTURER;
        String osv = String.valueOf(NAppUtils.GetOsVersion());
        // A stored user ID of -1 means no user and gives an empty uid; otherwise e.g. 42 gives
        // uid=42.
        String uid = pref.getLong(UserAttributes.USER_ID.toString()) == -1 ? "" : Long.toString(pref.getLong(UserAttributes.USER_ID.toString()));
        String tim = Long.toString(NDateTimeUtils.GetCurrentDateTime());
        String advid = pref.getAdvertisingId();
        String devid = pref.getDeviceId();
        String net = Connectivity.getNetworkClass(mContext);
        String city = pref.getGeoCity();
        String ctry = pref.getGeoCountry();
        String lang = Locale.getDefault().getLanguage();

        String afuid = AppsFlyerLib.getInstance().getAppsFlyerUID(mContext);

        String authorization = "";

        try {

            authorization = URLEncoder.encode(
                    String.format("pid=%s;ver=%s;verid=%s;sdk=%s;devmod=%s;devman=%s;os=%s;osv=%s;uid=%s;tim=%s;advid=%s;devid=%s;net=%s;city=%s;ctry=%s;lang=%s;ip=%s;afuid=%s",
                    pid, ver, verid, sdk, devmod, devman, "android", osv, uid, tim, advid, devid, net, city, ctry, lang, "", afuid), "UTF-8");

            NLog.d(TAG, "authorization: " + authorization);

        } catch (Exception e) {

            NLog.d(TAG, "Exception raised when encoding authorization");
        }

        return authorization;
    }

    /**
     * Serializes the current user attributes as a JSON-like object, e.g. {"uid": 42,"level": 3};
     * with no attributes it returns {}. Keys come in HashMap iteration order, so their order is
     * not fixed.
     */
    public String generateUserParameter() {

        Map<String, Object> user = getUserParameter();

        String str = "";

        if(user == null || user.size() == 0)
            str += "{}";
        else {

            str += "{";

            int index = 0;
            for(String key: user.keySet()){
                String strTemp = objectToJson(key, user.get(key));

                // add , only on the second or later.
                if(strTemp != null) {

                    if(index != 0)
                        str += ",";

                    str += strTemp;
                }
                index++;
            }
            str += "}";
        }

        return str;
    }

    /**
     * A String is wrapped in quotes without escaping (a blank one gives null), and any other value
     * uses toString(), e.g. ("uid", 42L) gives "uid": 42.
     */
    private String objectToJson(String aKey, Object aObj) {

        String str = "\"" + aKey + "\": ";

        if(aObj != null) {
            if(aObj instanceof String) {
                if(!aObj.toString().trim().equals(""))
                    str += "\"" + aObj + "\"";
                else
                    str += "null";

            } else {
                str += aObj.toString();
            }
        }

        return str;
    }

    /**
     * Collects attributes only when a user ID is stored (not -1); otherwise the map stays empty.
     * Each value passes through addUserAttribute, which leaves out unset ones.
     */
    private Map<String, Object> getUserParameter() {

        Map<String, Object> userAttributes = new HashMap<String, Object>();

        SharedPreferenceManager pref = SharedPreferenceManager.getInstance(mContext);

        if(pref.getLong(UserAttributes.USER_ID.toString()) != -1) {

            addUserAttribute(userAttributes, "uid", pref.getLong(UserAttributes.USER_ID.toString()));
            addUserAttribute(userAttributes, "level", pref.getLong(UserAttributes.LEVEL.toString()));
            addUserAttribute(userAttributes, "vip_server", pref.getLong(UserAttributes.GAME_VIP_SERVER.toString()));
            addUserAttribute(userAttributes, "char_id", pref.getString(UserAttributes.GAME_CHAR_ID.toString()));
            addUserAttribute(userAttributes, "server_id", pref.getLong(UserAttributes.GAME_SERVER_ID.toString()));
            addUserAttribute(userAttributes, "register_time", pref.getLong(UserAttributes.USER_REGISTER_TIME.toString()));

            addUserAttribute(userAttributes, "gpgs_churn_probability", pref.getFloat(UserAttributes.GPGS_CHURN_PROBABILITY.toString()));
            addUserAttribute(userAttributes, "gpgs_high_spender_probability", pref.getFloat(UserAttributes.GPGS_HIGH_SPENDER_PROBABILITY.toString()));
            addUserAttribute(userAttributes, "gpgs_spend_percentile", pref.getFloat(UserAttributes.GPGS_SPEND_PERCENTILE.toString()));
            addUserAttribute(userAttributes, "gpgs_spend_probability", pref.getFloat(UserAttributes.GPGS_SPEND_PROBABILITY.toString()));
            addUserAttribute(userAttributes, "gpgs_total_spend_next_28_days", pref.getFloat(UserAttributes.GPGS_TOTAL_SPEND_NEXT_28_DAYS.toString()));
        }

        return userAttributes;
    }

    /**
     * Skips null values and unset markers: -1 for Integer, Long or Float and an empty String.
     * Values of other types, such as Double, are kept whenever non-null. E.g. a level stored as -1
     * leaves level out of the map.
     */
    private void addUserAttribute(Map<String, Object> aMap, String aKey, Object aValue) {

        if(aValue != null) {
            boolean isValidValue = true;
            if(aValue instanceof Integer) {
                if((Integer) aValue == -1)
                    isValidValue = false;
            } else if(aValue instanceof Long) {
                if((Long) aValue == -1l)
                    isValidValue = false;
            } else if(aValue instanceof Float) {
                if((Float) aValue == -1f)
                    isValidValue = false;
            } else if(aValue instanceof String) {
                if(aValue.toString().length() == 0)
                    isValidValue = false;
            }

            if(isValidValue)
                aMap.put(aKey, aValue);
        }
    }
}
