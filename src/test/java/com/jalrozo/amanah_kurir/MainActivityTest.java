/*
 * Checks MainActivity's start-up for each value of the LOGGED preference. When logged out it
 * creates a UUID once and starts LoginActivity. When logged in it hides the action bar, shows the
 * home screen and switches among five bottom-bar screens. shown() is reused by ScreensTest and
 * StartApp.
 */
package com.jalrozo.amanah_kurir;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrozo.amanah_kurir.ui.akun.AkunFragment;
import com.jalrozo.amanah_kurir.ui.home.HomeFragment;
import com.jalrozo.amanah_kurir.ui.master.MasterFragment;
import com.jalrozo.amanah_kurir.ui.orders.OrdersFragment;
import com.jalrozo.amanah_kurir.ui.setoran.SetoranFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Idles the main looper first so pending navigation and fragment transactions complete. It
     * then returns the NavHostFragment's primary navigation fragment, which is the fragment of the
     * current destination.
     */
    static Fragment shown(MainActivity activity) {
        shadowOf(getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void loggedOutMakesTheUuidOnceAndOpensLogin() {
        Robolectric.buildActivity(MainActivity.class).setup();
        String uuid = Links.prefs().getString("UUID", null);
        assertNotNull(uuid);
        assertFalse(Links.prefs().contains("LOGGED"));
        assertEquals(LoginActivity.class.getName(), Links.nextStarted().getComponent().getClassName());
        // A second launch must keep the UUID made by the first.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(uuid, Links.prefs().getString("UUID", null));
    }

    @Test
    public void loggedInShowsFiveScreensBehindTheBar() {
        Links.prefs().edit().putString("LOGGED", "true").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(shown(activity) instanceof HomeFragment);
        assertNull(Links.nextStarted());
        BottomNavigationView bar = activity.findViewById(R.id.nav_view);
        Menu menu = bar.getMenu();
        int[] ids = {R.id.navigation_home, R.id.navigation_orders, R.id.navigation_setoran, R.id.navigation_master, R.id.navigation_akun};
        Class<?>[] screens = {HomeFragment.class, OrdersFragment.class, SetoranFragment.class, MasterFragment.class, AkunFragment.class};
        assertEquals(5, menu.size());
        // The loop runs backwards so every selection moves away from the current screen, starting
        // from the home screen; each must show its fragment class and mark its item checked.
        for (int i = ids.length - 1; i >= 0; i--) {
            bar.setSelectedItemId(ids[i]);
            assertEquals(screens[i], shown(activity).getClass());
            assertTrue(menu.findItem(ids[i]).isChecked());
        }
    }
}
