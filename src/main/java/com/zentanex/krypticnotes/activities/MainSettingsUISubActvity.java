package com.zentanex.krypticnotes.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.zentanex.krypticnotes.R;

/**
 * Settings for how the note list looks. Pull-to-refresh synchronizes with Dropbox, so its switch
 * is usable only when the caller says that Dropbox is connected ("dbFeatureEnabled").
 */
public class MainSettingsUISubActvity extends AppCompatPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_ui);
        findPreference("use_swipe_down_gesture").setEnabled(getIntent().getBooleanExtra("dbFeatureEnabled", false));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
