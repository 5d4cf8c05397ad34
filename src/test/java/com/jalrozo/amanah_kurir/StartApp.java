/*
 * A runner rather than a check: it launches SplashActivity as the launcher would, lets 3000 ms of
 * looper time pass, then drains the started intents in order. It builds each MainActivity or
 * LoginActivity it finds and prints what that activity shows. Building an activity can start
 * another, for example MainActivity opening login when logged out, and the loop picks that up
 * because it reads until the queue is empty.
 */
package com.jalrozo.amanah_kurir;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in its host here (README): Robolectric launches SplashActivity as the launcher
 * would and follows each activity it opens. -Dlogged=true stores LOGGED first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Boolean.getBoolean reads a JVM system property, so without -Dlogged=true this stays
        // false.
        if (Boolean.getBoolean("logged")) {
            Links.prefs().edit().putString("LOGGED", "true").commit();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jalrozo.amanah_kurir", SplashActivity.class.getName());
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        System.out.println("SplashActivity shown, waiting 3000 ms");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Intents for any other class are printed but not built.
        while ((intent = Links.nextStarted()) != null) {
            String name = intent.getComponent().getClassName();
            System.out.println("opened " + name);
            if (name.equals(MainActivity.class.getName())) {
                showMain(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
            } else if (name.equals(LoginActivity.class.getName())) {
                WebView page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get().findViewById(R.id.webview_login);
                System.out.println("  login page: " + shadowOf(page).getLastLoadedUrl());
            }
        }
    }

    private static void showMain(MainActivity main) {
        Fragment screen = MainActivityTest.shown(main);
        // When the action bar is showing, the bottom bar and page are not printed.
        if (main.getSupportActionBar().isShowing()) {
            return;
        }
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  bottom item: " + menu.getItem(i).getTitle() + (menu.getItem(i).isChecked() ? " (checked)" : ""));
        }
        // The home WebView id is read because the first destination shown is the home screen.
        WebView page = screen.requireView().findViewById(R.id.webview_home);
        System.out.println("  " + screen.getClass().getSimpleName() + " page: " + shadowOf(page).getLastLoadedUrl());
    }
}
