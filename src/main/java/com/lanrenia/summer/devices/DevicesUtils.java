/*
 * Static helpers that read device and network facts for the game: the OS release and model
 * strings, a debug log line, whether an active network is available, a name for the current
 * connection type, a device identifier, and a batch DNS lookup. The network and identifier helpers
 * get the current Activity from GameManager. When no Activity is set, they return false or an
 * empty string. Several helpers catch their own failures and return a fallback string instead of
 * throwing, so callers always get a string or boolean back.
 */
package com.lanrenia.summer.devices;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanrenia.summer.platform.GameManager;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.http.DnspodEnterprise;
import com.qiniu.android.dns.local.AndroidDnsServer;
import com.qiniu.android.dns.local.Resolver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class DevicesUtils
{

    /**
     * Returns Build.VERSION.RELEASE.
     */
    public static String getSystemVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns Build.MODEL.
     */
    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    /**
     * Writes the message at debug level under the tag Summer. A null message logs a fixed notice
     * instead. Any exception thrown while logging is printed and swallowed.
     */
    public static void ssSystemLog(String message)
    {
        try {
            if (message != null) {
                Log.d("Summer", message);
            } else {
                Log.d("Summer", "ssSystemLog input string is null");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when there is a current Activity, it has an active network, and that
     * network reports itself available. It returns false when there is no Activity or no active
     * network.
     */
    public static boolean getNetWorkState(){
        boolean state = false;
        Activity activity = GameManager.getActivity();
        if (activity != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                state = networkInfo.isAvailable();
            }
        }
        return state;
    }

    public static String preLoadDomains(String domainJsons) {
        String ret = "";
        // Address of the plain Resolver when no override property is set.
        String DEFAULT_DNS = "114.114.115.115";
        // "summer.dns.server", when set, points every resolver below at that one server (e.g. a loopback stand-in).
        String dnsServer = System.getProperty("summer.dns.server");
        try {
            JsonObject domainObject = Json.parse(domainJsons).asObject();
            JsonArray domains = domainObject.get("domains").asArray();
            String appId = domainObject.get("appId").asString();
            String appKey = domainObject.get("appKey").asString();
            // Resolvers are added in this order: the DnspodEnterprise HTTP resolver built from
            // appId and appKey, then a plain resolver at the fixed or overridden address, then the
            // system default resolver or the override again. They are handed to DnsManager as one
            // array.
            ArrayList<IResolver> resolvers = new ArrayList<IResolver>();
            resolvers.add(dnsServer == null ? new DnspodEnterprise(appId, appKey) : new DnspodEnterprise(appId, appKey, dnsServer));
            try {
                // If this address cannot be resolved, only this one resolver is dropped, and the
                // list still gets its first and last entries.
                resolvers.add(new Resolver(InetAddress.getByName(dnsServer == null ? DEFAULT_DNS : dnsServer)));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // Unlike the add above, a failing getByName for the override is not caught here. It
            // reaches the outer catch, and the method returns the empty string.
            resolvers.add(dnsServer == null ? AndroidDnsServer.defaultResolver() : new Resolver(InetAddress.getByName(dnsServer)));
            IResolver[] array = resolvers.toArray(new IResolver[0]);
            DnsManager dnsManager = new DnsManager(com.qiniu.android.dns.NetworkInfo.normal, array);
            int len = domains.size();
            JsonObject jsonObject = Json.object();
            for (int i=0; i< len; i++) {
                JsonObject obj = domains.get(i).asObject();
                String domain = obj.get("domain").asString();
                // A missing cname flag counts as false.
                boolean isCname = obj.getBoolean("cname", false);
                String[] ips;
                try {
                    ips = dnsManager.query(new Domain(domain, isCname));
                    // An absent key in the result therefore means either that no address was found
                    // or that the query threw.
                    if (ips != null && ips.length > 0) {
                        JsonArray ipArrays = Json.array(ips);
                        jsonObject.add(domain, ipArrays);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ret = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
		return ret;
	}


	/**
	 * Names the active connection. Mobile data gets a TelephonyManager subtype name and other
	 * links get a ConnectivityManager type name. It returns the empty string with no Activity,
	 * GET_NET_TYPE_ERROR when nothing matches, and GET_NET_TYPE_EXCEPTION when a lookup throws.
	 */
	public static String checkNet() {
        String state;
        Activity activity = GameManager.getActivity();
        if (activity == null) {
            state = "";
        } else {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) activity
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivity != null) {
                    NetworkInfo info = connectivity.getActiveNetworkInfo();
                    // Classification runs when the active network is either reported unavailable
                    // or in the CONNECTED state. An available network in any other state, or no
                    // active network at all, falls through to GET_NET_TYPE_ERROR.
                    if (info != null && (!info.isAvailable() || info.getState() == NetworkInfo.State.CONNECTED)) {
                        // Mobile links are named by subtype only. A subtype missing from the list,
                        // such as NETWORK_TYPE_LTE, leaves the switch and yields
                        // GET_NET_TYPE_ERROR.
                        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            switch (info.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                {
                                    return "NETWORK_TYPE_GPRS";
                                }
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                {
                                    return "NETWORK_TYPE_EDGE";
                                }
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                {
                                    return "NETWORK_TYPE_UMTS";
                                }
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                {
                                    return "NETWORK_TYPE_HSDPA";
                                }
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                {
                                    return "NETWORK_TYPE_HSUPA";
                                }
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                {
                                    return "NETWORK_TYPE_HSPA";
                                }
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                {
                                    return "NETWORK_TYPE_CDMA";
                                }
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                {
                                    return "NETWORK_TYPE_EVDO_0";
                                }
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                {
                                    return "NETWORK_TYPE_EVDO_A";
                                }
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                {
                                    return "NETWORK_TYPE_1xRTT";
                                }

                                case TelephonyManager.NETWORK_TYPE_EVDO_B: {
                                    return "NETWORK_TYPE_EVDO_B";
                                }

                                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                {
                                    return "NETWORK_TYPE_UNKNOWN";
                                }
                            }
                        } else{
                            // TYPE_MOBILE never reaches this switch because the branch above takes
                            // it. Unlisted types, such as ethernet, also end at
                            // GET_NET_TYPE_ERROR.
                            switch(info.getType()){
                                case ConnectivityManager.TYPE_MOBILE_DUN:
                                {
                                    return "TYPE_MOBILE_DUN";
                                }

                                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                                {
                                    return "TYPE_MOBILE_HIPRI";
                                }

                                case ConnectivityManager.TYPE_MOBILE_MMS:
                                {
                                    return "TYPE_MOBILE_MMS";
                                }

                                case ConnectivityManager.TYPE_MOBILE_SUPL:
                                {
                                    return "TYPE_MOBILE_SUPL";
                                }

                                case ConnectivityManager.TYPE_WIFI:
                                {
                                    return "TYPE_WIFI";
                                }

                                case ConnectivityManager.TYPE_WIMAX:
                                {
                                    return "TYPE_WIMAX";
                                }
                            }
                        }
                    }
                }
                // Reached only when no case returned early.
                state = "GET_NET_TYPE_ERROR";
            } catch (Exception e) {
                e.printStackTrace();
                state = "GET_NET_TYPE_EXCEPTION";
            }
        }
        return state;
    }

    /**
     * Returns the first non-empty identifier from a fallback chain: the telephony device id, then
     * the Wi-Fi MAC address, then Settings.Secure.ANDROID_ID. With no current Activity it returns
     * the empty string. Each check tests the empty string before null so that a null id does not
     * throw.
     */
    public static String getDeviceImei() {
        Activity activity = GameManager.getActivity();
        String deviceId = "imei";
        if (activity == null) {
            deviceId = "";
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
            // try to get wifi mac
            if ("".equals(deviceId) || deviceId == null) {
                WifiManager wifiManager = (WifiManager) activity
                        .getApplicationContext().getSystemService(
                                Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null) {
                        deviceId = info.getMacAddress();
                    }
                }
            }
            // try to get android id
            if ("".equals(deviceId) || deviceId == null) {
                // ANDROID_ID is the last fallback, and its value is returned as is.
                deviceId = Settings.Secure.getString(
                        activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return deviceId;
    }
}
