package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's client (served only as an AAR): it reports nothing
 * and ignores what it is given.
 */
public class CrashReport {

    /**
     * Bugly's initCrashReport starts crash capture and upload for the app id; this empty body sets
     * up nothing.
     */
    public static void initCrashReport(Context context, String appId, boolean debug) {
    }

    public static void putUserData(Context context, String key, String value) {
    }

    public static void setUserId(String userId) {
    }
}
