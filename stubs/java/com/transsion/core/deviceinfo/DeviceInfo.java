/*
 * Stand-in for com.transsion.core.deviceinfo.DeviceInfo, from another library of the same maker
 * that is not fetched here: the device's ANDROID_ID.
 */
package com.transsion.core.deviceinfo;

import android.provider.Settings;

import com.transsion.core.CoreUtil;

public class DeviceInfo {
    public static String getAndroidID() {
        return Settings.Secure.getString(CoreUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
