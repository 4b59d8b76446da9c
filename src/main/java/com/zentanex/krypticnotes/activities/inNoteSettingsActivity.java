/*
 * Settings screen for a single note: it reads the note's file name from the launching intent and
 * lets the user switch that note's sync on or off. The switch shows the reverse of DBBlockedList's
 * blocked state, and toggling it adds the file to or removes it from that list.
 */
package com.zentanex.krypticnotes.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.legacy.dropbox.DBBlockedList;

public class inNoteSettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Same key string as NoteShowActivity.EXTRA_FILENAME.
     */
    static String EXTRA_FILENAME="EXTRA_FILENAME";
    String Filename;



    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_note);

        Intent i = getIntent();
        if (i!=null){
                Filename  = i.getExtras().getString(EXTRA_FILENAME);

        }else{
            finish();
            Toast.makeText(this, R.string.failed_loading_account_info, Toast.LENGTH_LONG).show();
        }

        setupActionBar();

        // Switch on means the note is not on the blocked list.
        SwitchPreference cbPref = (SwitchPreference) findPreference("synch_note");

        new DBBlockedList(this);

        cbPref.setChecked(!DBBlockedList.isBlocked(Filename,this));

        // android.preference toggles a switch before calling its click listener, so isChecked here
        // is the new state: on removes the file from the blocked list, off adds it. Returning
        // false leaves normal click handling in place.
        cbPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (cbPref.isChecked()){
                    DBBlockedList.removeFile(Filename,inNoteSettingsActivity.this);
                }else{
                    DBBlockedList.addFile(Filename,inNoteSettingsActivity.this);
                }
                return false;
            }
        });



    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow just closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        }
    }

}
