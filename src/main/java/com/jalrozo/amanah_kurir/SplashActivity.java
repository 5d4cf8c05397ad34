/*
 * Shows the splash layout for three seconds, after which the posted OpenMainRunnable opens
 * MainActivity and finishes this screen. The handler and task are kept in fields so pressing back
 * can remove the pending task and stop that launch.
 */
package com.jalrozo.amanah_kurir;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import app.dialog.OpenMainRunnable;

public class SplashActivity extends Activity {
    public Handler handler;
    public Runnable openMainTask;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (handler != null) {
            // Without removing the task, MainActivity would still open three seconds after the
            // user left.
            handler.removeCallbacks(openMainTask);
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Bound to the looper of the thread running onCreate, the main thread, so the task runs on
        // the UI thread.
        handler = new Handler();
        openMainTask = new OpenMainRunnable(this);
        handler.postDelayed(openMainTask, 3000L);
    }
}
