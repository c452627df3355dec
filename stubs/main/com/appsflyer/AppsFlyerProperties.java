// Stand-in for the AppsFlyer SDK's AppsFlyerProperties (not served by any registry); plain, lets the project's code run.
package com.appsflyer;

public class AppsFlyerProperties {
    public enum EmailsCryptType {
        MD5
    }
}
