/*
 * Chooses, by the stored LOGGED flag, between showing the bottom-navigation screen and handing
 * over to LoginActivity. It first makes sure a device UUID exists in the preferences file
 * LoginActivity also uses. With LOGGED set, it hides the action bar and links both the bottom
 * navigation view and the action bar to the NavController of the nav host fragment. Otherwise it
 * clears the flag, starts LoginActivity and finishes itself.
 */
package com.jalrozo.amanah_kurir;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Objects;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Creating the UUID here as well means the id exists even if this screen runs before any
        // login URL is built.
        prefs = getSharedPreferences("com.jalrozo.amanah_kurir", Context.MODE_PRIVATE);
        String uuid = prefs.getString("UUID", null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("UUID", uuid);
            editor.apply();
        }

        String logged = prefs.getString("LOGGED", null);

        // Any non-null value counts as logged in; LoginActivity stores "true" on a login=1 link
        // and removes the key on logout.
        if (logged != null) {
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar);
            actionBar.hide();

            BottomNavigationView navView = findViewById(R.id.nav_view);

            // These five destinations are treated as top level, so none of them gets an up arrow.
            AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(R.id.navigation_home,
                    R.id.navigation_orders, R.id.navigation_setoran, 
                    R.id.navigation_master, R.id.navigation_akun).build();

            View hostView;
            // Both branches give a view or throw IllegalArgumentException: on API 28 and up
            // requireViewById throws by itself, and older versions throw the same type here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                hostView = requireViewById(R.id.nav_host_fragment);
            } else {
                hostView = findViewById(R.id.nav_host_fragment);
                if (hostView == null) {
                    throw new IllegalArgumentException("ID does not reference a View inside this Activity");
                }
            }
            NavController navController = Navigation.findNavController(hostView);
            if (navController == null) {
                throw new IllegalStateException("Activity " + this + " does not have a NavController set on " + R.id.nav_host_fragment);
            }
            // Title and up button follow the current destination, even though the bar was hidden
            // above.
            NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
            // Item taps navigate, and the checked item follows the destination.
            NavigationUI.setupWithNavController(navView, navController);
        } else {
            // Clears LOGGED before opening the login page. This activity is finished, so back from
            // LoginActivity does not return to a screen with no navigation set up.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("LOGGED", null);
            editor.apply();

            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }
}
