/*
 * Runs as a WorkManager worker that starts one shared Timer. Every 5 seconds the Timer logs heap
 * and device RAM figures when either runs low and, when enabled, a snapshot of top output for the
 * app. doWork returns at once, while the Timer keeps running on its own thread until
 * stopMemoryLogWorker cancels it. An "isAppKilled" setting of "true" makes doWork or the timer
 * cancel this worker, and the timer then also stops the attachment and alert workers. Only one
 * worker id is kept, and each new doWork cancels the one recorded before it.
 */
package com.valvotec.main;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.WorkManager;
import androidx.work.Worker;

import com.valvotec.util.SharedPrefUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryLogService extends Worker {

    public static final String TAG = "MemoryLogService";
    /**
     * Id of the latest worker to run doWork, kept so it can be cancelled by id.
     */
    private static UUID memoryLogWorkerUUID;
    /**
     * Static, so one logging timer is shared across workers; stopMemoryLogWorker nulls it so the
     * next doWork can create a new one.
     */
    public static Timer timer;
    Context context;
    Logger logger = LoggerFactory.getLogger("BB_LOGS");
    /**
     * Turns false after a top run returns nothing, so top is skipped on the next tick.
     */
    private boolean isExecuteTop = true;

    @NonNull
    @Override
    public Result doWork() {
        if (SharedPrefUtil.getSetting(getApplicationContext(), "isAppKilled", "false").equals("true")) {
            stopMemoryLogWorker();
            WorkManager.getInstance().cancelUniqueWork(TAG);
            return Result.SUCCESS;
        }

        // Cancels the timer and the earlier worker's id before this worker takes over, which also
        // clears timer for the check below.
        if(memoryLogWorkerUUID != null) {
           stopMemoryLogWorker();
        }

        memoryLogWorkerUUID = this.getId();
        Log.d("Log Worker Created", "UUID -> " + memoryLogWorkerUUID);

        context =getApplicationContext();
        final String isDumpEnable =context.getResources().getString(R.string.dump_enable);
        // Only a null timer is replaced, so repeated doWork calls do not stack timers.
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Checked on every tick, so once the app is marked killed, logging stops
                    // within about 5 seconds.
                    if (SharedPrefUtil.getSetting(context, "isAppKilled", "false").equals("true")) {
                        try {
                            stopAllBackgroundTask();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    StringBuilder memorBuilder = new StringBuilder();
                    Runtime instance = Runtime.getRuntime();
                    // Heap in use is the allocated total minus the free part, converted to MiB.
                    long usedMemInMB = (instance.totalMemory() - instance.freeMemory()) / (1024L * 1024L);
                    long maxHeapSizeInMB = instance.maxMemory() / (1024L * 1024L);
                    memorBuilder.append("\n=============== iDDL Memory Consumption ===============")
                            .append("\nMax Heap Size         : " + maxHeapSizeInMB + " MB")
                            .append("\nUsed Heap Memory      : " + usedMemInMB + " MB")
                            .append("\nAvailable Heap Memory : " + (maxHeapSizeInMB - usedMemInMB) + " MB");

                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.getMemoryInfo(mi);
                    long availableMegs = mi.availMem / (1024L * 1024);
                    long totalMem = mi.totalMem / (1024L * 1024);
                    memorBuilder.append("\nTotal Memory(RAM)     : " + totalMem + " MB")
                            .append("\nUsed Memory(RAM)      : " + (totalMem - availableMegs) + " MB")
                            .append("\nAvailable Memory(RAM) : " + availableMegs + " MB")
                            .append("\nMemory(RAM) Threshold    : " + (mi.threshold / (1024L * 1024)) + "MB")
                            .append("\nIs Memory(RAM) Low    : " + mi.lowMemory)
                            .append("\n======================================================\n");

                    // Logged only under pressure: with a 256 MB max heap, 231 MB used passes the
                    // 230.4 MB limit; otherwise free RAM under 10% of the total, such as under 400
                    // of 4000 MB, also logs.
                    if (usedMemInMB > maxHeapSizeInMB * 0.9) {
                        logger.info(memorBuilder.toString());
                    } else if(totalMem != 0 && availableMegs <  (totalMem * 0.1)) {
                        logger.info(memorBuilder.toString());
                    }

                    // top runs when the dump_enable resource is "1" or the ELD setting is "true";
                    // after a skipped tick the flag is reset to true, so a top that gives no
                    // output is retried every other tick.
                    if (isExecuteTop && (isDumpEnable.equals("1") || SharedPrefUtil.getSetting(context, "ELD", "false").equals("true"))) {
                        isExecuteTop = getCpuUsageStatistic();
                    } else {
                        isExecuteTop = true;
                    }

                }
            }, 0, 5000);
        }
        return Result.SUCCESS;
    }

    private void stopAllBackgroundTask() {
        AttachmentService.stopAttachmentWorker();
        WorkManager.getInstance().cancelUniqueWork("AttachmentService");
        AlertsCalculationService.stopAlertWorker();
        WorkManager.getInstance().cancelUniqueWork("AlertsCalculationService");
        stopMemoryLogWorker();
        WorkManager.getInstance().cancelUniqueWork(TAG);
    }

    public static void stopMemoryLogWorker() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (memoryLogWorkerUUID != null) {
            WorkManager.getInstance().cancelWorkById(memoryLogWorkerUUID);
            Log.d("Log Worker Stopped", "UUID -> " + memoryLogWorkerUUID);
        }
    }

    /**
     * Called only while isExecuteTop is true, so it returns true when top produced output, which
     * is then logged, and false when it produced nothing.
     */
    private boolean getCpuUsageStatistic() {
        String topResponse = executeTop();
        if (!TextUtils.isEmpty(topResponse)) {
            logger.info("     Application's CPU Usage :\n" + topResponse);
            return isExecuteTop;
        } else {
            return !isExecuteTop;
        }
    }

    // Collects the top header line, up to three lines after it, and the first line mentioning the app
    private String executeTop() {
        Process p = null;
        BufferedReader in = null;
        String returnString = "";
        boolean firstLine=false;
        int line=0;
        try {
            // Runs top once and reads its standard output line by line.
            p = Runtime.getRuntime().exec("top -n 1");
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String topLine;
            while ((topLine = in.readLine()) != null) {
                if(firstLine && line<3) {
                    returnString = returnString + topLine + "\n";
                    line++;
                }
                // The header line is recognised by its PID column; up to three lines after it are
                // then copied.
                if(topLine.contains("PID")) {
                    returnString = returnString + topLine + "\n";
                    firstLine=true;
                    continue;
                }
                // If no copied line mentions iddl yet, the first line that does is added and
                // reading stops.
                if (!returnString.contains("iddl") && topLine.contains("iddl")) {
                    returnString = returnString + topLine + "\n";
                    break;
                }
            }
        } catch (Exception e) {
            logger.info("     executeTop error in getting first line of top");
            e.printStackTrace();
        } finally {
            // Closes the reader and ends the top process; errors here are caught and logged.
            try {
                in.close();
                p.destroy();
            } catch (Exception e) {
                logger.info("executeTop", "error in closing and destroying top process");
                e.printStackTrace();
            }
        }
        return returnString;
    }
}
