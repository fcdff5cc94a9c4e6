/*
 * Startup glue for every Robolectric test. onCreate first stops what an earlier test's app left
 * running and clears the singletons it kept, then creates the manifest's WorkManager provider and
 * the bound StatusService. Only then does GlobalData start, after which the crash handler and
 * logging are replaced. onTerminate and freshStatics both use endWork, which cancels static timers
 * and shuts executors reached by reflection through field and end.
 */
package com.valvotec.main;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import com.lorvatix.info.IDRInfo;
import com.lorvatix.info.SettingInfo;
import com.nordicsemi.nrfUARTv2.UartService;
import com.valvotec.util.Common;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.ReportObjects;
import com.valvotec.util.RulesetInfo;
import com.valvotec.util.blackbox.BlackBoxValues;
import com.valvotec.util.blackbox.DiscoverBluetoothDevices;
import com.valvotec.util.retrofit.BackgroundServiceGenerator;
import com.valvotec.util.retrofit.ForegroundServiceGenerator;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The application as Robolectric runs it (it picks "Test" + the manifest's application class): before
 * GlobalData starts, it does what Android does and Robolectric leaves out: a new process has fresh
 * statics (Robolectric runs every test in one JVM; the support library's job enqueuers included), its
 * manifest's content provider is created, and the bound StatusService is created so that its binder reaches the connection.
 */
public class TestGlobalData extends GlobalData {

    @Override
    public void onCreate() {
        // This must come before super.onCreate, so that GlobalData builds new singletons instead
        // of reusing the earlier test's ones.
        freshStatics();
        // Creates the WorkManager initializer provider under its manifest authority, as Android
        // does at process start.
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "com.valvotec.main.workmanager-init");
        StatusService status = Robolectric.setupService(StatusService.class);
        // Registers the service's binder for its component, so a bindService call from the app
        // receives it.
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, StatusService.class), status.onBind(new Intent(this, StatusService.class)));
        super.onCreate();
        // The crash reporter ends the process on an uncaught exception; here the process is the JVM of every test,
        // so an uncaught exception on a background thread is printed instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("Uncaught exception in " + thread.getName());
            e.printStackTrace();
        });
        // logback read assets/logback.xml once, in the first test's process: it is read again for this app's log folder
        LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops the appenders of the earlier configuration before autoConfig reads the file
        // again.
        logging.reset();
        try {
            new ContextInitializer(logging).autoConfig();
        } catch (JoranException e) {
            // A logging configuration that can't be read stops the application's start.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric ends each test's application with onTerminate, before it empties the loopers: the process ends its
     * work here, so that what its threads still post dies with it.
     */
    @Override
    public void onTerminate() {
        // Work ends before super.onTerminate, while the singletons it reaches are still in place.
        endWork();
        super.onTerminate();
    }

    /** The process's timers are stopped, and its executors too, waiting for their running tasks. */
    private static void endWork() {
        for (Timer timer : new Timer[]{SynchronizationComponent.timer, SynchronizationComponent.iftaTimer,
                AlertsCalculationService.timer, MemoryLogService.timer, AttachmentService.timer}) {
            // A timer is null when its service never started in this process.
            if (timer != null) timer.cancel();
        }
        try {
            // A null owner reads the static field; a null value means synchronization never
            // started.
            Object sync = field(SynchronizationComponent.class, null, "sharedInstance");
            if (sync != null) {
                ((SynchronizationComponent) sync).forceStopSynchronization();
                end(field(sync.getClass(), sync, "syncExecutorService"));
            }
            Object work = field(WorkManager.class, null, "instance");
            // WorkManager's static instance and its executor are read by reflection, since
            // WorkManager exposes neither.
            if (work != null) end(field(WorkManager.class, work, "executor"));
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void end(Object executor) throws InterruptedException {
        // shutdownNow interrupts running tasks; awaitTermination waits up to 10 seconds, and its
        // result is ignored, so a task still running doesn't fail the test.
        if (executor == null) return;
        ((ExecutorService) executor).shutdownNow();
        ((ExecutorService) executor).awaitTermination(10, TimeUnit.SECONDS);
    }

    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on that exact class, which is why the
        // executor lookup passes sync.getClass().
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Ends what an earlier test's app left running and drops the singletons it kept. */
    private static void freshStatics() {
        // The earlier test's work ends before its timers are nulled, so no cancelled timer is lost
        // while still running.
        endWork();
        SynchronizationComponent.timer = null;
        SynchronizationComponent.iftaTimer = null;
        AlertsCalculationService.timer = null;
        MemoryLogService.timer = null;
        AttachmentService.timer = null;
        // The static list outlives each test's app, so earlier attachments would otherwise still
        // be queued.
        AttachmentService.attachmentList.clear();
        GlobalData.appvisibility = 0;
        UartService.idrInfo = new IDRInfo();
        UartService.settingInfo = new SettingInfo();
        try {
            Field enqueuers = android.support.v4.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((java.util.Map<?, ?>) enqueuers.get(null)).clear(); // they hold the earlier process's JobScheduler
            Constructor<BlackBoxValues> values = BlackBoxValues.class.getDeclaredConstructor();
            values.setAccessible(true);
            // BlackBoxValues gets a new instance through its non-public constructor, dropping the
            // values the earlier test recorded.
            BlackBoxValues.INSTANCE = values.newInstance();
            for (Class<?> type : new Class<?>[]{SynchronizationComponent.class, IDDLDbAdapter.class, ForegroundServiceGenerator.class,
                    BackgroundServiceGenerator.class, DiscoverBluetoothDevices.class, LocationService.class, MotionDetectionService.class,
                    WorkManager.class, LocalBroadcastManager.class, Common.class, ReportObjects.class, MapFragmentTablet.class, BlackBoxLogActivity.class,
                    RulesetInfo.class}) {
                for (Field field : type.getDeclaredFields()) {
                    // Only static fields typed as the class itself or as IDDLDbAdapter are nulled,
                    // which clears each singleton and any cached database handle but keeps other
                    // statics.
                    if (Modifier.isStatic(field.getModifiers()) && (field.getType() == type || field.getType() == IDDLDbAdapter.class)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            for (Field field : BlackBoxTriggerFragment.class.getDeclaredFields()) { // its static views, that the trigger reads
                // Fields of other types on BlackBoxTriggerFragment are left as they are.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == TextView.class) field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
