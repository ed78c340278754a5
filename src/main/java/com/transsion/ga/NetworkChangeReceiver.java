/*
 * Listens for connectivity broadcasts and, while data is connected, asks AthenaAnalytics to submit
 * pending data.
 */
package com.transsion.ga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.transsion.athena.utils.AthenaUtils;

class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AthenaUtils.LOG.i("Athena service receive net state change.");
		if(AthenaUtils.isDataConnected(context)){
			AthenaAnalytics.submitAll();
		}
	}
}
