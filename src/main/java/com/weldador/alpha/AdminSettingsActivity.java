package com.weldador.alpha;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The admin's settings over the default shared preferences: keep the screen on, show the PIN
 * button, attach location to punches, and the camera. DashboardActivity re-reads them on return.
 */
public class AdminSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
