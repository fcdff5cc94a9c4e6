/*
 * Drives background synchronization and automatic IFTA record creation from a process-wide
 * singleton. The Context constructor reads interval settings, binds the status and USB services,
 * and starts two static timers: one calls startSynchronization at a fixed rate, the other runs the
 * IFTA task. startSynchronization submits a download task and then an upload task to one worker
 * thread, so they run in that order. It keeps their futures in runningTask so that a new round is
 * skipped while any is unfinished. The force, restart and IFTA methods cancel and replace this
 * shared timer and task state.
 */
package com.valvotec.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.SettingsValues;
import com.valvotec.util.SharedPrefUtil;
import com.peltanex.UsbService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronizationComponent {
	private static SynchronizationComponent sharedInstance;
	private ExecutorService syncExecutorService = null;
	/**
	 * Futures of the latest sync round; emptied once every one is done, or when a stop is forced.
	 */
	private ArrayList<Future> runningTask;
	Context context;
	/**
	 * Static, so a later instance or a restart sees and replaces the same schedule.
	 */
	public static Timer timer = null;
	public static Timer iftaTimer = null;
	/**
	 * Tracks whether the USB connection callback has fired; unbindUSBService only unbinds while
	 * this is true.
	 */
	private boolean mUSBServiceBound = false;
	ApplicationUtil appUtil;

	/**
	 * Leaves context, appUtil, the executor and runningTask null, so the sync, timer and binding
	 * methods need an instance built with a Context.
	 */
	public SynchronizationComponent() {
	}

	private SynchronizationComponent(Context context) {
		runningTask = new ArrayList<Future>();
		// appUtil has to exist before the bind calls below, which use it to check whether services
		// are running.
		this.context = context;		appUtil=new ApplicationUtil(context);
		// single worker thread
		syncExecutorService = Executors.newSingleThreadExecutor();
		String synctime = context.getSharedPreferences("IDDLPref", 0).getString(
				"setting_Sync", "0");
		// setting_Sync holds an index into list_time_val, whose entry is a period in seconds; a
		// non-numeric index, or one past the end of the table, throws here.
		int syncTime = Integer.parseInt(synctime);
		String sync_Time = new SettingsValues().list_time_val[syncTime];
		int dubSync = Integer.parseInt(sync_Time);

		// Status Sync
		bindStatusService(context);
		// Bind USB Service
		bindUSBService(context);

		// Only the first construction schedules sync, and its first run waits one full period: an
		// entry of 60 gives a 60000 ms delay and a 60000 ms period.
		if (SynchronizationComponent.timer == null) {

			SynchronizationComponent.timer = new Timer();
			TimerTask performSync = new TimerTask() {
				@Override
				public void run() {
					startSynchronization();
				}
			};
			int autoSyncMilliSeconds = 1000;
			if (dubSync == 0) {
				// A zero entry falls back to 300 s, that is 300000 ms.
				dubSync = 300;// default
			}
			SynchronizationComponent.timer.scheduleAtFixedRate(performSync,
					autoSyncMilliSeconds * dubSync, autoSyncMilliSeconds
							* dubSync);

		}

		// Start IFTA timer
		startIftaTimer();

	}

	/**
	 * Whichever getInstance overload runs first fixes the shared instance; this one builds it
	 * without a Context.
	 */
	public static synchronized SynchronizationComponent getInstance() {
		if (sharedInstance == null)
			sharedInstance = new SynchronizationComponent();
		return sharedInstance;
	}

	public static synchronized SynchronizationComponent getInstance(
			Context context) {
		if (sharedInstance == null)
			sharedInstance = new SynchronizationComponent(context);
		return sharedInstance;
	}

	/**
	 * Synchronized so the timer thread and other callers cannot both pass the running check and
	 * submit duplicate rounds.
	 */
	public synchronized void startSynchronization() {
		// Leave immediately if a synchronization is already running
		if (isSynchronizationRunning()) {
			return;
		}
		// Leave immediately if network connectivity is not available
		if (!ConnectionUtil.isConnectedToNetwork(context)) {
			return;
		}
		// Run download process
		runningTask.add(syncExecutorService.submit(new DownloadDataComponent(
				context)));
		// Run upload process
		runningTask.add(syncExecutorService
				.submit(new UploadDataComponent(context)));
	}

	public void forceStartSynchronization() {
		// Clearing runningTask first lets the running check in startSynchronization pass, so a new
		// round starts unless the network is down.
		forceStopSynchronization();
		startSynchronization();
	}

	/**
	 * Returns true as soon as one future is unfinished; when none is, for example with two
	 * finished futures, it empties the list and returns false.
	 */
	private boolean isSynchronizationRunning() {
		boolean runningTaskInProcess = false;
		for (Future f : runningTask) {
			if (!f.isDone()) {
				runningTaskInProcess = true;
				break;
			}
		}
		// We should clear running task list if nothing is running
		if (!runningTaskInProcess) {
			runningTask.clear();
		}
		return runningTaskInProcess;
	}

	public void forceStopSynchronization() {
		for (Future f : runningTask) {
			if (!f.isDone()) {
				// cancel(true) also interrupts a task that is already running on the worker
				// thread.
				f.cancel(true);
			}
		}
		runningTask.clear();
	}

	/**
	 * Rereads setting_Sync the same way the constructor does and replaces the static timer. It
	 * starts with zero delay, so one sync attempt runs at once and then one every period.
	 */
	void restartSyncTimer() {
		String synctime = context.getSharedPreferences("IDDLPref", 0).getString(
				"setting_Sync", "0");
		int syncTime = Integer.parseInt(synctime);
		String sync_Time = new SettingsValues().list_time_val[syncTime];
		int dubSync = Integer.parseInt(sync_Time);

		if (SynchronizationComponent.timer != null) {
			SynchronizationComponent.timer.cancel();
			SynchronizationComponent.timer = null;
		}

		SynchronizationComponent.timer = new Timer();
		TimerTask performSync = new TimerTask() {
			@Override
			public void run() {
				startSynchronization();
			}
		};
		int autoSyncMilliSeconds = 1000;
		if (dubSync == 0) {
			dubSync = 300;// default
		}

		SynchronizationComponent.timer.scheduleAtFixedRate(performSync, 0,
				autoSyncMilliSeconds * dubSync);
	}

	/**
	 * Maps setting_AutoIFTA_Freq through auto_IFTA_time_val to a period in seconds and replaces
	 * any existing IFTA timer. It then runs the task at once and again each period.
	 */
	public void startIftaTimer() {
		// Start IFTA timer

		String ftime = SharedPrefUtil.getSetting(context, "setting_AutoIFTA_Freq",
				"0");
		int iftaTime = Integer.parseInt(ftime);
		String auto_IFTA_Time = new SettingsValues().auto_IFTA_time_val[iftaTime];
		int dubSyncIfta = Integer.parseInt(auto_IFTA_Time);

		if (iftaTimer != null) {
			iftaTimer.cancel();
			iftaTimer = null;
		}

		iftaTimer = new Timer();
		TimerTask performIFTARecording = new TimerTask() {
			@Override
			public void run() {
				String smartUserName = SharedPrefUtil.getSetting(context,
						"SOURCE", "");
				String smartUserPassword = SharedPrefUtil.getSetting(context,
						"PASSWORD", "");
				SharedPrefUtil.getSetting(context, "ELDType", "ELD");
				ArrayList<String> inStateList = new ArrayList<String>();
				inStateList.add("OR");
				inStateList.add("PC");
				inStateList.add("YM");

				// The task acts only when SOURCE and PASSWORD are both stored and setting_AutoIFTA
				// equals "0".
				if (!TextUtils.isEmpty(smartUserName)
						&& !TextUtils.isEmpty(smartUserPassword)
						&& SharedPrefUtil.getSetting(context, "setting_AutoIFTA",
								"").equals("0")) {
					// Log it
					Logger logger11 = LoggerFactory.getLogger("IFTA_LOGS");
					// Catching here keeps an exception from ending the Timer thread, which would
					// stop every later IFTA run.
					try {
						logger11.info("Start Auto IFTA record creation process....");

						// Skip if the auto IFTA setting is off
						if (!SharedPrefUtil.getSetting(context,
								"setting_AutoIFTA", "0").equals("0")) {

							logger11.info("Auto IFTA Setting is False...Aborting...");
						} else {
							// create IFTA border crossing
							appUtil.createAutoIFTABorderCrossingRecord(
									context, logger11, true);
							logger11.info("End Auto IFTA record creation process....");
						}

					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
			}
		};
		int autoSyncMilliSeconds = 1000;
		// Zero falls back to 300 s, as for the sync timer.
		if (dubSyncIfta == 0) {
			dubSyncIfta = 300;
		}

		iftaTimer.scheduleAtFixedRate(performIFTARecording, 0,
				autoSyncMilliSeconds * dubSyncIfta);
	}

	public void stopIftaTimer() {
		if (iftaTimer != null) {
			iftaTimer.cancel();
			iftaTimer = null;
		}
	}

	/**
	 * Binds with BIND_AUTO_CREATE only when isServiceRunning reports that StatusService is not
	 * running; failures are printed and ignored.
	 */
	private void bindStatusService(Context context) {

		try {
			Intent statusService = new Intent(context, StatusService.class);
			if (!appUtil.isServiceRunning(StatusService
					.class.getName())) {
				context.bindService(statusService, mStatusServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only asks the binder for the service; no reference is kept, and disconnection needs no
	 * cleanup.
	 */
	private ServiceConnection mStatusServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			StatusService.LocalBinder binder = (StatusService.LocalBinder) service;
			binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	void bindUSBService(Context context) {
		try {
			Intent iUSBService = new Intent(context, UsbService.class);
			// Binds UsbService only for a "Serial Port" connection type and only when it is not
			// already running; any other type unbinds a previously bound connection.
			if (appUtil.getSetting(context, "ConnectionType", "")
					.equals("Serial Port")) {
				if (!appUtil.isServiceRunning(UsbService.class
						.getName())) {

					context.bindService(iUSBService,
							mUSBServiceConnection, Context.BIND_AUTO_CREATE);

				}
			} else {
				unbindUSBService(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unbindUSBService(Context context) {
		if (mUSBServiceBound) {
			try {
				context.unbindService(mUSBServiceConnection);
			} catch (Exception e) {

				e.printStackTrace();
			}
			// The flag is reset even when unbindService throws, so the next call does not try
			// again.
			mUSBServiceBound = false;
			Log.d("USBService", "Unbind");
		}
	}

	/**
	 * Keeps mUSBServiceBound in step with the connection state.
	 */
	private ServiceConnection mUSBServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mUSBServiceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			((UsbService.UsbBinder) service).getService();
			mUSBServiceBound = true;
		}
	};


}
