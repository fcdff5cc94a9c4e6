/*
 * Screen showing the welcomelog layout. It offers a way back to MainFragmentActivity, ignores the
 * back key, and holds a static helper that deletes a path with a shell command.
 */
package com.valvotec.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.valvotec.util.CommonActivity;

import java.io.File;
import java.io.IOException;

public class WelcomeLogActivity extends CommonActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcomelog);
    }

    public void getCancelLogout(View view) {
        Intent intent = new Intent(getApplicationContext(), MainFragmentActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainFragmentActivity in the task comes forward
        // and every activity above it, this one included, is finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Because super is never called, the back key neither finishes nor leaves this screen.
     */
    @Override
    public void onBackPressed() {

    }

    public static void deleteFiles(String path) {
        File file = new File(path);
        if (file.exists()) {
            // exec starts rm and returns without waiting, so the log line runs whether or not the
            // removal has finished or succeeded.
            Runtime runtime = Runtime.getRuntime();
            try {
                // pass the path as a single argument so spaces are not split into separate targets
                runtime.exec(new String[] {"rm", "-r", path});
                Log.e("Hummm", "Source File Deleted from internal storage");
            } catch (IOException e) { }
        }
    }
}
