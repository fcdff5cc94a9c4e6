/*
 * Application object that prepares shared services when the process starts and plays alert sounds
 * on request. onCreate registers receivers for shutdown and for connectivity or Wi-Fi changes,
 * opens the database and creates its basic tables, and starts the synchronization component. It
 * then fixes the internal iddl directory used for media and logs, loads stored owner, source and
 * password into Properties, and sets up ACRA crash reporting with a confirmation dialog and
 * ErrorLogSender. playSound and onCompletion share the field mp: playSound picks a raw sound by
 * event and device, and onCompletion releases the player once it finishes.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.valvotec.util.Common;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.Properties;
import com.valvotec.util.SharedPrefUtil;

import java.io.File;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConfigurationException;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class GlobalData extends MultiDexApplication implements MediaPlayer.OnCompletionListener {

    /**
     * Static, so every reader in the process sees one value; the instance getter and setter below
     * read and write this same field rather than per-instance state.
     */
    public static int appvisibility;
    public Context context;
    /**
     * The one player that playSound reuses. It becomes null after onCompletion releases the player
     * it referred to, which is why playSound checks for null before calling isPlaying or release.
     */
    MediaPlayer mp = new MediaPlayer();
    /**
     * Kept only in memory: starts empty and holds whatever the last setAdminVehicleRecordsJson
     * call stored until the process ends.
     */
    private String adminVehicleRecordsJson = "";
    /**
     * Empty until onCreate sets it, so getMultiMediaFilePath returns an empty string if called
     * earlier.
     */
    private String multimediaFilePath = "";

    public String getAdminVehicleRecordsJson() {
        return adminVehicleRecordsJson;
    }

    public void setAdminVehicleRecordsJson(String adminVehicleRecordsJson) {
        this.adminVehicleRecordsJson = adminVehicleRecordsJson;
    }

    public int getappvisibility() {
        return appvisibility;
    }

    public void setappvisibility(int i) {
        GlobalData.appvisibility = i;
    }

    public String getMultiMediaFilePath() {
        return multimediaFilePath;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {

        // Receivers are registered through the Application itself, so this can run before the
        // context field is assigned.
        initBrodcasts();

        context = getApplicationContext();
        // The database is opened and its basic tables created before the synchronization component
        // is initialized, so that component starts with the tables already in place.
        IDDLDbAdapter dba = IDDLDbAdapter.getInstance(
                getApplicationContext());
        dba.open();
        dba.createBasicTables();
        SynchronizationComponent.getInstance(context);//Initialize the synchronization component

        // Built with a trailing separator so file names can be appended directly; for a files
        // directory <files> the result is <files>/iddl/.
        multimediaFilePath = getFilesDir().getAbsolutePath() + File.separator + "iddl" + File.separator;
        SharedPrefUtil.setLogFilePath(multimediaFilePath);
        // The same directory is also published as the system property internal.log.path for any
        // code that reads it from there.
        System.setProperty("internal.log.path", multimediaFilePath);

        // Load the stored owner, source and password into Properties
        Properties.setOwner(SharedPrefUtil.getSetting(context, "OWNER ", ""));
        Properties.setSource(SharedPrefUtil.getSetting(context, "SOURCE", ""));
        Properties.setPassword(SharedPrefUtil.getSetting(context, "PASSWORD", ""));


        // The crash dialog uses the platform info icon and string resources for its text, title,
        // comment prompt and confirmation toast.
        ACRAConfiguration config = ACRA.getConfig();
        config.setMailTo("customercare@vendor.example");
        config.setResDialogIcon(android.R.drawable.ic_dialog_info);
        config.setResDialogText(R.string.crash_dialog_text);
        config.setResDialogTitle(R.string.crash_dialog_title);
        config.setResDialogCommentPrompt(R.string.crash_dialog_comment_prompt); // adds a user text field input with this text resource as a label
        config.setResDialogOkToast(R.string.crash_dialog_ok_toast); // displays a Toast message when the user accepts to send a report.
        // If DIALOG mode is rejected, onCreate returns here, so ACRA.init, the custom report
        // sender, super.onCreate and the lifecycle callbacks below are all skipped.
        try {
            config.setMode(ReportingInteractionMode.DIALOG);
        } catch (ACRAConfigurationException e) {
            e.printStackTrace();
            return;
        }

        // setConfig comes before ACRA.init so the dialog settings apply; the report sender is then
        // swapped for ErrorLogSender, which receives the reports.
        ACRA.setConfig(config);

        ACRA.init(this);
        ErrorLogSender sender = new ErrorLogSender(context);
        ACRA.getErrorReporter().setReportSender(sender);
        super.onCreate();

        // NoClassDefFoundError is caught so startup continues on a platform without the activity
        // lifecycle callback types; in that case only the notification cleanup below is lost.
        try {

            registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Each destroyed activity cancels notification id 1; failures are printed and
                    // ignored so activity teardown is not interrupted.
                    try {
                        Common.cancelNotification(context, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            });
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }


    }

    /**
     * One receiver hears ACTION_SHUTDOWN; a second receiver shares a single filter for both
     * connectivity changes and Wi-Fi state changes.
     */
    private void initBrodcasts() {
        //Shutdown
        ShutdownHandlerReceiver shutdownReceiver = new ShutdownHandlerReceiver();
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        //Connection
        CheckConnection con = new CheckConnection();
        IntentFilter fil = new IntentFilter();
        fil.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        fil.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(con, fil);
    }

    /**
     * Nothing happens for a null or empty event name, and a request that arrives while a sound is
     * playing is dropped, not queued. device must be non-null. With an empty device, OutOfService
     * and WarningAlert get their own sounds; device AOBRD uses the aobrd set; any other device,
     * including an empty one with another event, uses the eld set, so device "" with Connected
     * plays eld_success_alert.
     */
    public void playSound(String eventname, String device) {

        Context context = this.getApplicationContext();

        if (null != eventname && !eventname.equals("")) {
            if (null == mp || !mp.isPlaying()) {
                if (null != mp)
                    mp.release();
                // fresh is the fallback player; when MediaPlayer.create replaces mp, fresh is
                // released below so only one player stays alive.
                MediaPlayer fresh = new MediaPlayer();
                mp = fresh;
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    if (device.equals("") && eventname.equals("OutOfService")) {
                        mp = MediaPlayer.create(context, R.raw.alerts);
                    } else if (device.equals("") && eventname.equals("WarningAlert")) {
                        mp = MediaPlayer.create(context, R.raw.memo);
                    } else if (device.equals("AOBRD")) {
                        if (eventname.equals("Connected")) {
                            mp = MediaPlayer.create(context, R.raw.aobrd_success);
                        } else if (eventname.equals("Disconnected")) {
                            mp = MediaPlayer.create(context, R.raw.aobrd_connection_broken_alert);
                        } else if (eventname.equals("Data Lost")) {
                            mp = MediaPlayer.create(context, R.raw.aobrd_data_lost_alert);
                        } else if (eventname.equals("Status Alert")) {
                            mp = MediaPlayer.create(context, R.raw.aobrd_status_alert);
                        }
                    } else {
                        if (eventname.equals("Connected")) {
                            mp = MediaPlayer.create(context, R.raw.eld_success_alert);
                        } else if (eventname.equals("Disconnected")) {
                            mp = MediaPlayer.create(context, R.raw.eld_connection_broken_alert);
                        } else if (eventname.equals("Data Lost")) {
                            mp = MediaPlayer.create(context, R.raw.eld_data_lost_alert);
                        } else if (eventname.equals("Status Alert")) {
                            mp = MediaPlayer.create(context, R.raw.eld_status_alert);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mp != fresh)
                    fresh.release();
                // A single, non-looping play whose completion callback hands the player to
                // onCompletion for release.
                mp.setLooping(false);
                mp.setOnCompletionListener(this);

                mp.start();
            }
        }

    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Releases the player passed in, and clears the field mp when it refers to that player.
        player.release();
        // Comparing identities keeps mp when it already refers to a newer player than the one that
        // finished.
        if (player == mp)
            mp = null;
    }
}
