/*
 * One shared instance holds the cache limit and the once flag in volatile fields, so a value set
 * on one thread is seen on the worker. The device-uploaded flag lives in SharedPreferences
 * instead.
 */
package com.transsion.athena.entry.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.core.CoreUtil;

public class GlobalConfig {
    private static final GlobalConfig instance = new GlobalConfig();
    /**
     * This is 10,485,760 bytes. save drops an event once the data folder's files add up to this.
     */
    private volatile long maxCacheSize = 10 * 1024 * 1024;
    private volatile boolean once;

    public static GlobalConfig getInstance() {
        return instance;
    }

    public long getMaxCacheSize() {
        return maxCacheSize;
    }

    public void setMaxCacheSize(long maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    public boolean isOnce() {
        return once;
    }

    public void setOnce(boolean once) {
        this.once = once;
    }

    /** Kept in SharedPreferences, so that "once" holds across restarts. */
    public boolean isDeviceDataUploaded() {
        return prefs().getBoolean("deviceDataUploaded", false);
    }

    public void setDeviceDataUploaded(boolean uploaded) {
        prefs().edit().putBoolean("deviceDataUploaded", uploaded).apply();
    }

    /**
     * Needs CoreUtil to hold a context; otherwise getContext gives null here.
     */
    private SharedPreferences prefs() {
        return CoreUtil.getContext().getSharedPreferences("athena", Context.MODE_PRIVATE);
    }
}
