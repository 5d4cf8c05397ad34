/*
 * Task that SplashActivity posts with a delay; it opens MainActivity and then finishes the splash
 * activity, so back from MainActivity does not return to the splash screen.
 */
package app.dialog;

import android.content.Intent;

import com.jalrozo.amanah_kurir.MainActivity;
import com.jalrozo.amanah_kurir.SplashActivity;

public final class OpenMainRunnable implements Runnable {
    public final SplashActivity activity;

    public OpenMainRunnable(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
