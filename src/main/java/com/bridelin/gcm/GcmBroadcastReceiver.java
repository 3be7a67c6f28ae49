/*
 * setClass redirects the incoming intent itself, so every push extra reaches GcmMessageHandler,
 * which must call completeWakefulIntent to release the lock.
 */
package com.bridelin.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/** Receives the push message and hands it to GcmMessageHandler, holding a wake lock until it is done. */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setClass(context, GcmMessageHandler.class));
	}
}
