/*
 * Shows a title-less floating dialog whose title and text come from the launching intent's extras,
 * in one of two modes. With a "Description" extra it stays open until the OK button is pressed or
 * a "CloseAlertDialog" broadcast arrives. With a "ConnBroken" extra it hides the OK button, plays
 * a "Disconnected" sound while the stored STATUS is still "Connected", and closes itself after
 * five seconds. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.Data;

import com.valvotec.util.ApplicationUtil;

public class DialogActivity extends  Activity {
    Button okBtn;
    MediaPlayer mMediaPlayer;
    /**
     * Stays null unless the Description mode registers it, so onDestroy can tell whether there is
     * anything to unregister.
     */
    CloseDialogReceiver closeReceiver = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; requesting one after the
        // content is set makes Android throw an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.floatingactivity);
        okBtn=(Button)findViewById(R.id.button1);
        Bundle bundle = getIntent().getExtras();
        // With no extras neither mode runs, and the layout keeps its own default texts with a
        // visible OK button.
        if(bundle != null) {
            // Description is checked first, so if both keys are present the ConnBroken mode is
            // never used.
            if (bundle.containsKey("Description")) {
                closeReceiver= new CloseDialogReceiver();
                registerReceiver(closeReceiver, new IntentFilter("CloseAlertDialog"));
                String title = bundle.getString("Title");
                String description = bundle.getString("Description");
                ((TextView) findViewById(R.id.title)).setText(title);
                TextView dialogDesc = (TextView) findViewById(R.id.dialogTextDescription);
                dialogDesc.setText(description);
                dialogDesc.setGravity(Gravity.LEFT);
            } else if (bundle.containsKey("ConnBroken")) {
                String title = bundle.getString("Title");
                String connBroken = bundle.getString("ConnBroken");
                ((TextView) findViewById(R.id.title)).setText(title);
                TextView dialogDesc = (TextView) findViewById(R.id.dialogTextDescription);
                dialogDesc.setText(connBroken);
                dialogDesc.setGravity(Gravity.LEFT);
                // INVISIBLE keeps the button's space in the layout; in this mode the five-second
                // timer below is what closes the dialog.
                okBtn.setVisibility(View.INVISIBLE);
                try {
                    ApplicationUtil appUtil=new ApplicationUtil(getApplicationContext());
                    // The default of "" means a missing STATUS setting never matches, so no sound
                    // plays.
                    if((appUtil.getSetting(getApplicationContext(),"STATUS","")).equals("Connected")){
                        Data inputData = new Data.Builder()
                                .putString("type", "Disconnected")
                                .putString("subscription", (appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD"))
                                .build();
                        ((GlobalData) getApplicationContext()).playSound("Disconnected", (appUtil.isAOBRDSubscription() ? "AOBRD" : "ELD"));
                    }
                } catch (Exception e) {
                     e.printStackTrace();
                }
                try {
                    // The no-argument Handler binds to the current thread's looper, here the main
                    // thread, so finish() runs there after 5000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Set in every mode, including ConnBroken where the button is invisible.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if(closeReceiver!=null){
                unregisterReceiver(closeReceiver);
            }
        } catch (Exception e) {
             e.printStackTrace();
        }

    }

    /**
     * A non-static inner class, so finish() closes the enclosing dialog whatever intent is
     * received.
     */
    private class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

}
