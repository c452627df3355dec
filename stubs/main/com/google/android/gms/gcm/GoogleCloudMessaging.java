// Stand-in for Google Play services GCM's GoogleCloudMessaging (play-services-gcm, not served here); plain, lets the project's code run.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
