/*
 * Provides debug, error and info logging through static listeners, each writing only when enabled
 * and debugEnabled are both true. debug and error call both listeners and swallow an
 * IllegalArgumentException from each, so one listener failing does not stop the other. info
 * catches nothing. debug writes to the console first, while error and info write to the file
 * first. logException logs a stack trace, and logErrorCode logs a hex code with a message looked
 * up from its upper bits.
 */
package com.melbebex.www.jcprintersdk;

import android.util.Log;

import com.melbebex.www.jcprintersdk.util.ErrorCodeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SdkLog {
    public static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<>();
    public static boolean enabled = false;
    public static LogListener fileLogger;
    public static LogListener consoleLogger;

    public static boolean debugEnabled;

    public static void debug(String tag, String method, String info) {

        if (!SdkLog.enabled) {
            return;
        }

        // 设备打印日志到文件和打印到控制台的开关
        if (!debugEnabled) {
            return;
        }

        try {
            consoleLogger.log("DEBUG", formatMessage("DEBUG", tag, method, info));
        } catch (IllegalArgumentException e) {
            // The message is fetched and discarded, so the exception is silently dropped.
            e.getMessage();
        }

        try {
            fileLogger.log("DEBUG", formatMessage("DEBUG", tag, method, info));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    public static void error(String tag, String method, String info) {
        if (!SdkLog.enabled) {
            return;
        }

        if (!debugEnabled) {
            return;
        }

        try {
            fileLogger.log("ERROR", formatMessage("ERROR", tag, method, info));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }

        try {
            consoleLogger.log("ERROR", formatMessage("ERROR", tag, method, info));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }

    }

    public static void info(String tag, String method, String info) {

        if (!SdkLog.enabled) {
            return;
        }

        // 设备打印日志到文件和打印到控制台的开关
        if (!debugEnabled) {
            return;
        }

        fileLogger.log("INFO", formatMessage("INFO", tag, method, info));
        consoleLogger.log("INFO", formatMessage("INFO", tag, method, info));
    }

    /**
     * 记录异常堆栈
     */
    public static void logException(String tag, String method, Exception e) {
        // error repeats the enabled and debugEnabled checks, so nothing is written while enabled
        // is false.
        if (debugEnabled) {
            error(tag, method, Log.getStackTraceString(e));
        }
    }

    /**
     * 记录错误码及其描述
     */
    public static void logErrorCode(String tag, String method, int errorCode) {
        if (debugEnabled) {
            // The stack trace of a new Throwable records where logErrorCode was called from, not
            // an actual error.
            error(tag, method, Log.getStackTraceString(new Throwable()));
        }
        // For example, 6148 is shown as 0x1804, and the message lookup gets 6148 >> 8 = 24. A
        // negative code prints as its 32-bit two's-complement hex.
        String sErrCode = "0x" + Integer.toHexString(errorCode);
        String sErrMsg = ErrorCodeUtil.errorCodeToMsg(errorCode >> 8);
        // This line also goes through error, so it is dropped unless both enabled and debugEnabled
        // are true.
        error(tag, method, String.format(Locale.getDefault(), "onError code: %s, msg: %s", sErrCode, sErrMsg));
    }

    public static String formatMessage(String level, String tag, String method,
                                       String info) {
        // A null message becomes an empty string, which is still passed to the listeners.
        if (info == null) {
            return "";
        }
        // 去掉首尾的换行符、空格等字符
        info = info.trim();
        Date dt = new Date();

        // Each thread lazily gets its own SimpleDateFormat, since the class is not thread-safe.
        SimpleDateFormat dateFormat = dateFormatHolder.get();
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            dateFormatHolder.set(dateFormat);
        }
        String timeString = dateFormat.format(dt);
        return "PrintSDK: " + level + ": " + timeString + ": " + Thread.currentThread().getName()
                + ": " + tag + "#" + method + "(): " + info;
    }
}
