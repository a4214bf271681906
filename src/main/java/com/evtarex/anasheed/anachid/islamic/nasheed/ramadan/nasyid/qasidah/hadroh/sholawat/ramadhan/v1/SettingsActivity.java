/*
 * Hosts the app's preference fragment as the whole content of the screen.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. After recreation the fragment manager restores the fragment, and
        // replacing it would discard the restored fragment's state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
        }
    }
}
