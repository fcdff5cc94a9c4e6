/*
 * A bound service whose onBind returns one LocalBinder. Clients in the same package cast the
 * binder and call getService to reach this instance directly.
 */
package com.valvotec.main;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Service bound by SynchronizationComponent at start-up for the life of the process.
 */
public class StatusService extends Service {

	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		StatusService getService() {
			return StatusService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
