/*
 * Writes INFO lines through static listeners, only when both enabled and debugEnabled are true.
 * The file listener is called before the console listener. Both must be set before logging is
 * switched on, or the call fails with a NullPointerException. formatMessage builds each line as
 * level, timestamp, thread name, tag#method() and the trimmed text.
 */
package com.melbebex.www.jcprintersdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InfoLog {
    /**
     * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance.
     */
    public static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<>();
    public static boolean enabled = false;
    public static LogListener fileLogger;
    public static LogListener consoleLogger;
    public static boolean debugEnabled;

    public static void info(String tag, String method, String info) {

        if (!InfoLog.enabled) {
            return;
        }

        // 设备打印日志到文件和打印到控制台的开关
        if (!InfoLog.debugEnabled) {
            return;
        }

        // The message is formatted separately for each listener, so the two timestamps can differ
        // by a few milliseconds.
        fileLogger.log("INFO", formatMessage("INFO", tag, method, info));
        consoleLogger.log("INFO", formatMessage("INFO", tag, method, info));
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

        SimpleDateFormat dateFormat = InfoLog.dateFormatHolder.get();
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            InfoLog.dateFormatHolder.set(dateFormat);
        }
        String timeString = dateFormat.format(dt);
        return "PrintSDK: " + level + ": " + timeString + ": " + Thread.currentThread().getName()
                + ": " + tag + "#" + method + "(): " + info;
    }
}
