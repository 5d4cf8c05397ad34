package app.dialog;

import android.app.Activity;
import android.content.Intent;

import com.jalrozo.amanah_kurir.MainActivity;
import com.jalrozo.amanah_kurir.SplashActivity;

import java.util.Objects;

/**
 * Runs from the splash timer. Finishing the splash after the start means back cannot return to it.
 */
public final class OpenMainRunnable implements Runnable {
    public final SplashActivity activity;

    public OpenMainRunnable(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Activity splashActivity = activity;
        Objects.requireNonNull(splashActivity);
        Intent intent = new Intent(splashActivity, MainActivity.class);
        splashActivity.startActivity(intent);
        splashActivity.finish();
    }
}
