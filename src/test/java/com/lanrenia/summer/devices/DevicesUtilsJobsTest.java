/*
 * Tests DevicesUtils, which the game's Lua calls. Without a game activity the helpers fall back to
 * empty strings and false; with the app started they read the activity's system services, so each
 * input is set through a Robolectric shadow just before the call that reads it. The DNS test runs
 * LoopbackDns on loopback, points preLoadDomains at it through the summer.dns.server system
 * property, and checks both the JSON it returns and the names the server was asked for.
 */
package com.lanrenia.summer.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.lanrenia.summer.platform.GameManager;
import com.raltatec.android.dressupdiary.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.PlatformServer;

/** DevicesUtils, the static device helpers the game's Lua calls. */
@RunWith(RobolectricTestRunner.class)
public class DevicesUtilsJobsTest {

    /**
     * Builds a connected NetworkInfo; the subtype picks the mobile label checkNet reports, and 0
     * is used for Wi-Fi.
     */
    private static NetworkInfo network(int aType, int aSubtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, aType, aSubtype, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void deviceHelpersReadTheGameActivity() throws Exception {
        // Clears any activity left by an earlier test so the no-activity fallbacks are exercised.
        GameManager.setActivity(null);
        assertEquals("", DevicesUtils.checkNet());
        assertEquals("", DevicesUtils.getDeviceImei());
        assertFalse(DevicesUtils.getNetWorkState());

        PlatformServer server = TestSupport.startServer();
        try {
            Activity activity = TestSupport.startApp(server).get();
            // Clearing the log first means only this test's two calls are collected.
            ShadowLog.clear();
            DevicesUtils.ssSystemLog("hello");
            // A null input is logged as a fixed message instead of throwing.
            DevicesUtils.ssSystemLog(null);
            List<String> logged = new ArrayList<String>();
            // Only DEBUG entries under the tag "Summer" are compared.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Summer")) {
                if (item.type == Log.DEBUG) logged.add(item.msg);
            }
            assertEquals(Arrays.asList("hello", "ssSystemLog input string is null"), logged);

            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
            assertTrue(DevicesUtils.getNetWorkState());
            assertEquals("TYPE_WIFI", DevicesUtils.checkNet());
            shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA));
            assertEquals("NETWORK_TYPE_HSPA", DevicesUtils.checkNet());
            // A subtype checkNet has no name for yields "GET_NET_TYPE_ERROR" rather than a network
            // type name.
            shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
            assertEquals("GET_NET_TYPE_ERROR", DevicesUtils.checkNet());
            shadowOf(cm).setActiveNetworkInfo(null);
            assertFalse(DevicesUtils.getNetWorkState());
            // With no active network only the prefix is fixed, so just that is asserted.
            assertTrue(DevicesUtils.checkNet().startsWith("GET_NET_TYPE_"));

            // identifier: telephony device id, else the Wi-Fi MAC, else ANDROID_ID
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
            assertEquals("358240051111110", DevicesUtils.getDeviceImei());
            // Clearing the device id makes the lookup fall through to the Wi-Fi MAC.
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
            // The WifiManager comes from the application context, which is where the connection
            // info has to be set for the lookup to see it.
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifiManager).setConnectionInfo(wifi);
            assertEquals("02:11:22:33:44:55", DevicesUtils.getDeviceImei());
            // With the MAC also cleared, only ANDROID_ID is left.
            shadowOf(wifi).setMacAddress(null);
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            assertEquals("a1b2c3d4e5f60718", DevicesUtils.getDeviceImei());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    /** A tiny DNS server on 127.0.0.1:53 answering A queries from a table; records the names asked. */
    private static final class LoopbackDns extends Thread {
        /**
         * Bound in the field initializer, so the constructor throws if the port cannot be bound
         * and the test fails before any query is made.
         */
        final DatagramSocket mSocket = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
        final Map<String, String[]> mTable = new HashMap<String, String[]>();
        final List<String> mAsked = Collections.synchronizedList(new ArrayList<String>());

        LoopbackDns() throws Exception {
            // Daemon, so a thread blocked in receive never keeps the JVM alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            // One buffer is reused for every query; each reply is built before the next receive
            // overwrites it.
            byte[] buf = new byte[512];
            while (true) {
                try {
                    DatagramPacket query = new DatagramPacket(buf, buf.length);
                    mSocket.receive(query);
                    StringBuilder name = new StringBuilder();
                    // The name is read from offset 12 as length-prefixed labels until a zero
                    // length, e.g. 3 'a' 'b' 'c' 3 'x' 'y' 'z' 0 gives "abc.xyz".
                    int i = 12;
                    for (int len; (len = buf[i] & 0xFF) != 0; i += len + 1) {
                        name.append(name.length() == 0 ? "" : ".").append(new String(buf, i + 1, len, "US-ASCII"));
                    }
                    // Covers the terminating zero byte and the four bytes after it, so the reply
                    // echoes the whole question.
                    int questionEnd = i + 5;
                    mAsked.add(name.toString());
                    // An unknown name is answered with zero records, so the resolver gets an empty
                    // answer instead of waiting for a timeout.
                    String[] ips = mTable.containsKey(name.toString()) ? mTable.get(name.toString()) : new String[0];
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The reply starts with the query's first two bytes so the resolver can match
                    // it to its question.
                    out.write(buf, 0, 2);
                    // The answer count is ips.length written as a single byte.
                    out.write(new byte[] {(byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) ips.length, 0, 0, 0, 0});
                    out.write(buf, 12, questionEnd - 12);
                    // One record per address, each followed by the four bytes of the IPv4 address.
                    for (String ip : ips) {
                        out.write(new byte[] {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
                        out.write(InetAddress.getByName(ip).getAddress());
                    }
                    mSocket.send(new DatagramPacket(out.toByteArray(), out.size(), query.getSocketAddress()));
                } catch (SocketException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Test
    public void preLoadDomainsResolvesThroughTheConfiguredServer() throws Exception {
        LoopbackDns dns = new LoopbackDns();
        // The table is filled before start so the thread never reads it while it is changing.
        dns.mTable.put("game.vendor.example", new String[] {"10.1.2.3", "10.1.2.4"});
        dns.mTable.put("cdn.vendor.example", new String[] {"10.9.8.7"});
        dns.start();
        // Makes preLoadDomains query LoopbackDns; the finally block clears it so later tests
        // resolve normally.
        System.setProperty("summer.dns.server", "127.0.0.1");
        try {
            // Three domains: a plain one, one flagged cname, and one the table does not know.
            String ret = DevicesUtils.preLoadDomains("{\"appId\":\"1\",\"appKey\":\"k3yk3yk3\",\"domains\":["
                    + "{\"domain\":\"game.vendor.example\"},{\"domain\":\"cdn.vendor.example\",\"cname\":true},"
                    + "{\"domain\":\"missing.vendor.example\"}]}");
            JsonObject result = Json.parse(ret).asObject();
            // Only names that resolved become keys, in input order; the unknown one is queried but
            // left out of the result.
            assertEquals(Arrays.asList("game.vendor.example", "cdn.vendor.example"), result.names());
            assertEquals(Json.array("10.1.2.3", "10.1.2.4"), result.get("game.vendor.example"));
            assertEquals(Json.array("10.9.8.7"), result.get("cdn.vendor.example"));
            // containsAll rather than equality, so repeated or extra queries do not fail the
            // check.
            assertTrue(dns.mAsked.containsAll(Arrays.asList("game.vendor.example", "cdn.vendor.example",
                    "missing.vendor.example")));

            // malformed input: not JSON, a missing field, an entry without "domain"
            assertEquals("", DevicesUtils.preLoadDomains("not json"));
            // A missing appId makes the whole call return an empty string.
            assertEquals("", DevicesUtils.preLoadDomains("{\"appKey\":\"k\",\"domains\":[]}"));
            // One entry without "domain" also yields an empty string for the whole call.
            assertEquals("", DevicesUtils.preLoadDomains("{\"appId\":\"1\",\"appKey\":\"k\",\"domains\":[{\"cname\":true}]}"));
        } finally {
            System.clearProperty("summer.dns.server");
            dns.mSocket.close();
        }
    }
}
