/*
 * Splash screen that prepares the session and then routes onward. onCreate sets the owner id,
 * marks the app as not killed, and either starts a background login with stored SOURCE and
 * PASSWORD or, with no credentials, applies default settings once. onResume shows the splash
 * layout and after 2000 ms picks the next screen from the "lastActivity1" setting, finishing the
 * splash.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.CommonActivity;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.SharedPrefUtil;

/**
 * Splash Activity
 * Routes to the welcome log or main activity after a short delay
 */
public class DispatureActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set Owner Id
        ConnectionUtil.setOwnerId(getApplicationContext());

        SharedPrefUtil.setSetting(this,"isAppKilled", "false");

        String username = getSetting("SOURCE", "");
        String password = getSetting("PASSWORD", "");

        // Both values must be non-empty; if either is missing the login is skipped.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)){
            //****** Login to server in background ****************************//
            ApplicationUtil appUtil = new ApplicationUtil(this);
            appUtil.performLoginInBackground(username, password);
        } else {
            // Set Default Settings
            if (SharedPrefUtil.getSetting(getApplicationContext(), "setting_Sync", "").equals("")) {
                SharedPrefUtil.setDefaultSettings(getApplicationContext(), false);
            }
        }
        // Fills the inherited dbAdapter field with the shared adapter instance.
        dbAdapter = IDDLDbAdapter.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each onResume posts its own delayed routing callback.
        setContentView(R.layout.dispaturesplash);
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {

                // Presence is checked straight in the IDDLPref file, so a stored value other than
                // "WELCOME", even an empty one, leads to MainActivity with the task cleared.
                if (getSharedPreferences("IDDLPref", Activity.MODE_PRIVATE).contains("lastActivity1")){
                    if(getSetting("lastActivity1", "").equals("WELCOME")) {
                        Intent i = new Intent(getApplicationContext(), WelcomeLogActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    } else {
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                }else {
                    // With no lastActivity1 saved at all, MainActivity is started with CLEAR_TOP
                    // only, not as a new task.
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            }
        }, 2000);
    }
}
