package com.valvotec.main;

import android.content.ComponentName;
import android.content.Intent;

import androidx.work.WorkManagerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The application as Robolectric runs it (it picks "Test" + the manifest's application class): before
 * GlobalData starts, it does what Android does and Robolectric leaves out: it creates the manifest's
 * content provider, and the bound StatusService so that its binder reaches the connection.
 */
public class TestGlobalData extends GlobalData {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "com.valvotec.main.workmanager-init");
        StatusService status = Robolectric.setupService(StatusService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, StatusService.class), status.onBind(new Intent(this, StatusService.class)));
        super.onCreate();
    }
}
