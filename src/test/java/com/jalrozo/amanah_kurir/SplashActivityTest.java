/*
 * Checks that SplashActivity, launched like the launcher does it, starts MainActivity and finishes
 * once exactly three seconds of main-looper time have passed. Pressing back during the wait must
 * finish it without starting MainActivity.
 */
package com.jalrozo.amanah_kurir;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void opensMainAfterThreeSecondsAndFinishes() {
        // The start is read before launch and the wait ends 1 ms short of 3000 ms, so setup time
        // counts toward the delay; the extra 1 ms then crosses it.
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = launch();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(start + 2999 - SystemClock.uptimeMillis()));
        assertNull(Links.nextStarted());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(), Links.nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheWaitKeepsMainClosed() {
        SplashActivity splash = launch();
        splash.onBackPressed();
        // Five seconds is well past the delay, so any pending start would have run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(Links.nextStarted());
        assertTrue(splash.isFinishing());
    }
}
