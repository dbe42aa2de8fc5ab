/*
 * Keeps one lazily created instance for the process, which initialises the crash-reporting library
 * and holds a user id.
 */
package app.rtmp.report;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

public class CrashReporter {
    private static final String TAG = CrashReporter.class.getSimpleName();

    public static final String SDK_NAME = "acmelive-android-rtmp-sdk";
    public static final String SDK_VERSION = "2.4.1-20210413";
    public static final String SDK_FULL_NAME = SDK_NAME + SDK_VERSION;

    private static CrashReporter instance = null;

    private String userId;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized CrashReporter getInstance() {
        if (null == instance) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public void init(Context context) {
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false);
        CrashReport.putUserData(context, "PolyvAndroidRTMPSDK", SDK_FULL_NAME);
    }

    public String getUserId() {
        return userId;
    }

    public void setReportUserId(String userId) {
        CrashReport.setUserId(userId);
    }

    /**
     * Only keeps the id on this object. getUserId returns it, and setReportUserId is the method
     * that sends an id to the crash library.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
