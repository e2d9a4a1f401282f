/*
 * Loads the preference screen from XML and turns each stored change into an explicit broadcast
 * while the activity lives. Registration in onCreate is paired with removal in onDestroy, so
 * changes made after the activity is destroyed send nothing from it.
 */
package com.lorlabex.calllogwidget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the call types the widget shows. Each change is broadcast to
 * ChangeFilterReceiver, which schedules the widget refresh.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is not looked at, so any preference that changes sends the same intent.
        sendBroadcast(new Intent(this, ChangeFilterReceiver.class));
    }
}
