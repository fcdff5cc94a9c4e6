/*
 * Starts synchronization on a connectivity broadcast only when three checks pass: the device
 * reports a network, and the stored SOURCE and PASSWORD settings are both non-empty.
 */
package com.valvotec.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.SharedPrefUtil;

/**
 * Connectivity receiver: when the network comes back for a logged-in user, synchronization is
 * started, so records queued while offline (and the device record, when SyncDeviceRecord is
 * "true") are sent.
 */
public class CheckConnection extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectionUtil.isConnectedToNetwork(context)
				|| TextUtils.isEmpty(SharedPrefUtil.getSetting(context, "SOURCE", ""))
				|| TextUtils.isEmpty(SharedPrefUtil.getSetting(context, "PASSWORD", ""))) {
			return;
		}
		// The application context is passed because the receiver's own context is valid only while
		// onReceive runs.
		SynchronizationComponent.getInstance(context.getApplicationContext()).startSynchronization();
	}
}
