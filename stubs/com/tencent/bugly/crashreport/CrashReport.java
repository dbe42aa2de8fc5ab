package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the crash-reporting service's client (served only as an AAR): it reports nothing
 * and only keeps what it is given.
 */
public class CrashReport {

    private static final Map<String, String> userData = new HashMap<>();
    private static String appId;
    private static String userId;

    public static synchronized void initCrashReport(Context context, String appId, boolean debug) {
        CrashReport.appId = appId;
    }

    public static synchronized void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }

    public static synchronized void setUserId(String userId) {
        CrashReport.userId = userId;
    }
}
