/*
 * Stand-in for com.transsion.core.CoreUtil, from another library of the same maker that is not
 * fetched here: it keeps the application context and the two logging switches.
 */
package com.transsion.core;

import android.content.Context;

public class CoreUtil {
    private static Context context;
    private static boolean debug;
    private static boolean logForceOpen;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean isInit() {
        return context != null;
    }

    public static Context getContext() {
        return context;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setLogForceOpen(boolean forceOpen) {
        logForceOpen = forceOpen;
    }

    public static boolean isLogForceOpen() {
        return logForceOpen;
    }
}
