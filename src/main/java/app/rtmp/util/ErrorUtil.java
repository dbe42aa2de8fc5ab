/*
 * Static helpers with no shared state: an MD5 digest through Md5Utils, one-line and multi-line
 * exception text, and a camera permission check.
 */
package app.rtmp.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.cache.net.Md5Utils;

/**
 * 登录签名、异常描述及相机权限的工具方法
 */
public class ErrorUtil {

    /**
     * 小写32位十六进制MD5
     */
    public static String digest(String content) {
        return Md5Utils.md5HexStrict(content);
    }

    /**
     * 异常的类名及信息，例如 "JSONException: Value abc ..."
     */
    public static String describe(Exception e) {
        // A null message comes out as the text "null", e.g. "IOException: null".
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /**
     * 异常的堆栈信息，maxLines小于0时不限行数
     */
    public static String formatForLog(Exception e, int maxLines) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        String trace = writer.toString();
        // Any negative value returns the whole trace; maxLines 0 gives an empty string, and 3
        // keeps the first three lines, each ending in a newline.
        if (maxLines < 0) {
            return trace;
        }
        String[] lines = trace.split("\n");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lines.length && i < maxLines; i++) {
            builder.append(lines[i]).append('\n');
        }
        return builder.toString();
    }

    /**
     * 是否已授予相机权限
     */
    public static boolean isCameraReady(Context context) {
        // Compares against PERMISSION_GRANTED, so a denied or never-requested permission gives
        // false.
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
