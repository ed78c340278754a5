/*
 * Reads two device values for the ga package: the mobile country code and the locale.
 */
package com.transsion.ga;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

import java.util.Locale;

class DeviceParams {
    /** The first three digits of the network operator, "" when there is none. */
    static String getMcc() {
        TelephonyManager tm = (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperator();
        // The operator string is the MCC followed by the MNC, so "46001" gives "460".
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    static String getCl() {
        // For example, "en_US" for English in the United States.
        return Locale.getDefault().toString();
    }
}
