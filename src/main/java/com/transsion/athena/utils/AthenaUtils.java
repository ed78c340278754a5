/*
 * Shared helpers: a log gate, random ids and a network check.
 */
package com.transsion.athena.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.transsion.core.CoreUtil;

import java.util.UUID;

public class AthenaUtils {
    public static final Logger LOG = new Logger();

    /** Writes to android.util.Log only while CoreUtil's debug or force-open switch is on. */
    public static class Logger {
        public void i(String msg) {
            // Checked on every call, so flipping either switch affects the very next message.
            if (CoreUtil.isDebug() || CoreUtil.isLogForceOpen()) {
                Log.i("Athena", msg);
            }
        }
    }

    public static String genUUid() {
        return UUID.randomUUID().toString();
    }

    public static boolean isDataConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True for any connected active network, Wi-Fi included. With no network the info is null,
        // which gives false. The system call needs the ACCESS_NETWORK_STATE permission.
        return info != null && info.isConnected();
    }
}
