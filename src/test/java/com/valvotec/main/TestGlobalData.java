package com.valvotec.main;

import android.content.ComponentName;
import android.content.Intent;

import androidx.work.WorkManagerInitializer;

import com.valvotec.util.Common;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.ReportObjects;
import com.valvotec.util.retrofit.BackgroundServiceGenerator;
import com.valvotec.util.retrofit.ForegroundServiceGenerator;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Timer;

/**
 * The application as Robolectric runs it (it picks "Test" + the manifest's application class): before
 * GlobalData starts, it does what Android does and Robolectric leaves out: it creates the manifest's
 * content provider, and the bound StatusService so that its binder reaches the connection. Each test is a new
 * process: the app's singletons and timers left by an earlier test in the same JVM are dropped first.
 */
public class TestGlobalData extends GlobalData {

    @Override
    public void onCreate() {
        freshProcess();
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "com.valvotec.main.workmanager-init");
        StatusService status = Robolectric.setupService(StatusService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, StatusService.class), status.onBind(new Intent(this, StatusService.class)));
        super.onCreate();
    }

    private static void freshProcess() {
        try {
            Field sync = SynchronizationComponent.class.getDeclaredField("sharedInstance");
            sync.setAccessible(true);
            SynchronizationComponent old = (SynchronizationComponent) sync.get(null);
            if (old != null) old.forceStopSynchronization();
            for (Timer t : new Timer[]{SynchronizationComponent.timer, SynchronizationComponent.iftaTimer}) if (t != null) t.cancel();
            SynchronizationComponent.timer = null;
            SynchronizationComponent.iftaTimer = null;
            for (Class<?> c : new Class<?>[]{SynchronizationComponent.class, IDDLDbAdapter.class, ForegroundServiceGenerator.class,
                    BackgroundServiceGenerator.class, MotionDetectionService.class, LocationService.class, Common.class,
                    ReportObjects.class, MapFragmentTablet.class, BlackBoxLogActivity.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && (f.getType() == c || f.getType() == IDDLDbAdapter.class)) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
