/*
 * Hosts the settings screen: it reads from the launching intent whether the user is logged in,
 * shows a SettingsFragment built with that flag, and forwards the fragment's sync request to the
 * bound service when one is present.
 */
package net.valnoria.mobilecabinet.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import net.valnoria.mobilecabinet.ServiceActivity;

public class SettingsActivity extends ServiceActivity implements SettingsFragment.OnFragmentInteractionListener {
    public static final String KEY_USER_CABINET_LOGGED = "user.logged";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing intent or extra counts as not logged in.
        boolean loggedIn = (intent != null) && intent.getBooleanExtra(KEY_USER_CABINET_LOGGED, false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Replacing the content view on every create, including after recreation, puts a fresh
        // fragment in place each time.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, SettingsFragment.newInstance(loggedIn))
                .commit();
    }

    @Override
    public void syncPreferences() {
        // With no service bound yet, the request is dropped.
        if (mService != null) {
            mService.syncPreferences();
        }
    }
}
