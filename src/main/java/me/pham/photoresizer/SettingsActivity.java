/*
 * Shows the preference screen from the settings XML resource, storing values in the default shared
 * preferences that ResizeActivity reads.
 */
package me.pham.photoresizer;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import me.pham.picresizer.R;

/**
 * One setting: the JPEG quality of resized images.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
