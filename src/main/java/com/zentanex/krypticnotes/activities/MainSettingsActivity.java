/*
 * Settings screen that loads the main preference layout, routes preference clicks, and reports the
 * session's outcome to the calling activity when it closes. The local backup toggle asks for
 * storage write permission when needed; the answer comes back in onRequestPermissionsResult, which
 * starts or cancels the backup. Dropbox connect starts an OAuth PKCE flow that returns through
 * onResume, where the checkbox is synced with the stored credentials. Three flags (reloadAll,
 * dbSettingChanged, gDrive_signState_changed) collect changes during the session and are packed
 * into the result intent by onBackPressed. Dropbox calls log in first, then show progress in a
 * loading snackbar that the callbacks update on the UI thread.
 */
package com.zentanex.krypticnotes.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.cloud.CloudAccountMetadata;
import com.zentanex.krypticnotes.cloud.CloudActionInterface;
import com.zentanex.krypticnotes.cloud.Dropbox;
import com.zentanex.krypticnotes.cloud.DropboxAppConfig;
import com.zentanex.krypticnotes.cloud.DropboxCredentialUtil;
import com.zentanex.krypticnotes.cloud.DropboxOAuthUtil;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.helper.PermissionsHandler;
import com.zentanex.krypticnotes.local_backup.LocalBackupHandler;

public class MainSettingsActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * Never assigned, so it stays at the int default 0. onActivityResult checks only the returned
     * action, not the request code, so this value does not steer result handling.
     */
    int REQUEST_CODE_UI_SUB_SETTINGS; //see onPreferenceClick for "button_ui_category_key" case ; it is used for the startActivityForResult method for the MainSettingsUISubActivity
    /**
     * Flipped on each "drive_backup" click, so an even number of clicks leaves it false. It is
     * always sent back in the result under GDRIVE_SIGN_STATE_CHANGED_EXTRA.
     */
    boolean gDrive_signState_changed = false;
    /**
     * Flipped on each "connect_db" click, so connecting and then disconnecting in one session
     * cancels out and no UPDATE_ALL_ACTION is sent.
     */
    boolean dbSettingChanged = false;
    /**
     * Set only in onActivityResult and never reset, so one reload request from any child activity
     * wins over dbSettingChanged in onBackPressed.
     */
    boolean reloadAll = false;
    /**
     * Extra key under which onBackPressed returns gDrive_signState_changed.
     */
    static String GDRIVE_SIGN_STATE_CHANGED_EXTRA = "GDRIVE_SIGN_STATE_CHANGED_EXTRA";
    /**
     * Action a child activity returns to ask for a full reload. It is also the action of this
     * activity's own result when reloadAll is set.
     */
    public static String RELOAD_ALL_ACTION = "RELOAD_ALL_ACTION";
    static String UPDATE_ALL_ACTION = "UPDATE_ALL_ACTION";

    LocalBackupHandler localBackupHandler;
    CheckBoxPreference dbBackupCBPref;
    private DropboxCredentialUtil dbxCredentialUtil;
    private DropboxOAuthUtil dbxOAuthUtil;

    /**
     * Request code for the storage permission dialog. onRequestPermissionsResult matches on the
     * same value.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 24;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call, since those look up keys defined in this XML.
        addPreferencesFromResource(R.xml.pref_main);
        setupActionBar();
        localBackupHandler = new LocalBackupHandler(this, null);
        CheckBoxPreference backupLocallyCheckbox = (CheckBoxPreference) findPreference("backup_local");
        // Appends the backup directory in quotes to the summary, e.g. summary text followed by
        // "/path/to/dir".
        backupLocallyCheckbox.setSummary(getString(R.string.pref_backup_locally_summary) + " \"" + LocalBackupHandler.getBackupDir(this) + "\"");

        dbBackupCBPref = (CheckBoxPreference) findPreference("connect_db");
        dbBackupCBPref.setOnPreferenceClickListener(this);

        findPreference("show_db_account_details").setOnPreferenceClickListener(this);
        findPreference("button_ui_category_key").setOnPreferenceClickListener(this);
        findPreference("backup_local").setOnPreferenceClickListener(this);
        findPreference("deleted_notes").setOnPreferenceClickListener(this);
        findPreference("button_ui_category_key").setOnPreferenceClickListener(this);
        findPreference("privacy_policy").setOnPreferenceClickListener(this);

        // TIRAMISU is API 33, so on 33 and above the local backup option is greyed out and its
        // summary is replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            findPreference("backup_local").setSummary("This feature is not supported for your Android SDK version (" + Build.VERSION.SDK_INT + "). It only works for versions lower than 33." );
            findPreference("backup_local").setEnabled(false);
        }
        // The credential helper is passed into the OAuth helper, so both must exist before
        // onResume, which reads them on every resume.
        dbxCredentialUtil = new DropboxCredentialUtil(this);
        dbxOAuthUtil = new DropboxOAuthUtil(dbxCredentialUtil, new DropboxAppConfig());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // All click listeners registered in onCreate land here and are told apart by preference
        // key.
        switch (preference.getKey()) {
            case "deleted_notes":
                startActivityForResult(new Intent(this, DeletedNotesActivity.class), 0);
                break;
            case "backup_local":
                // By the time the listener runs, the checkbox has already toggled, so this is the
                // new state chosen by the click.
                boolean enabled = ((CheckBoxPreference) preference).isChecked();
                if (enabled) {
                    // Without permission, backup is deferred until onRequestPermissionsResult with
                    // MY_PERMISSIONS_REQUEST_WRITE_STORAGE. Otherwise it starts right away.
                    if(!PermissionsHandler.isPermissionGranted(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        PermissionsHandler.RequestWRITE_EXTERNAL_STORAGE_PERMISSION(this, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                    else {
                        Snackbar.make(findViewById(android.R.id.content), R.string.note_local_backup_active, Snackbar.LENGTH_LONG).show();
                        localBackupHandler.backupAllNotesLocallyAsynch(); //if permission already granted
                    }
                } else {
                    // ask if user wants to remove backups
                    DataOptions.Dialog(getString(R.string.local_backup_deactivated), getString(R.string.delete_local_backup_question), getString(R.string.delete_backups), (dialog, which) -> {
                        // Runs only if the user confirms deletion in the dialog. Declining keeps
                        // the existing backup files.
                        localBackupHandler.deleteAllLocalBackupsAsynch();
                        Snackbar.make(findViewById(android.R.id.content), R.string.deleted_all_local_copies, Snackbar.LENGTH_LONG).show();
                    }, null, this);
                    // Shown as soon as the checkbox is unchecked, whatever the user picks in the
                    // dialog.
                    Snackbar.make(findViewById(android.R.id.content), R.string.note_mirroring_deactivated, Snackbar.LENGTH_LONG).show();

                }
                break;
            case "drive_backup":
                // The activity then closes right away, so the flag goes straight into the result
                // set by onBackPressed.
                gDrive_signState_changed = !gDrive_signState_changed; //toggle
                onBackPressed();
                break;
            case "connect_db":
                CheckBoxPreference connectDbCBPref = (CheckBoxPreference) preference;
                boolean isChecked = connectDbCBPref.isChecked();
                // The checkbox state picks the branch below: checked starts authorization,
                // unchecked revokes it.
                dbSettingChanged = !dbSettingChanged;

                // use Dropbox API
                if(isChecked) //connect
                    dbxOAuthUtil.startDropboxAuthorization2PKCE(this);
                else //disconnecting
                    dbxLogout();

                break;
            case "privacy_policy":
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/KrypticNotesPrivacyPolicy"));
                startActivity(browserIntent);
                // Returns true here, unlike the other cases, which fall through to return false.
                return true;
            case "show_db_account_details":
                // Whether a string under "access-token" exists in the app's named preference file
                // decides between showing account details and the "not connected" message.
                String accessToken = getStringFromPref("access-token", null);
                if(accessToken !=null) {
                    showAccountDetails(); // shows dialog
                }
                else {
                    Snackbar.make(getListView(), getString(R.string.not_connected), Snackbar.LENGTH_LONG).show();
                }
                break;
            case "button_ui_category_key":
                startActivityForResult(prepareUISubSettingsIntent(), REQUEST_CODE_UI_SUB_SETTINGS);
                break;
            default:
                break;

        }

        // Returning false lets default preference handling go on. The checkbox toggle has already
        // happened either way.
        return false;
    }

    /**
     * Logs in first to get a session and then revokes authorization through it. Failures in either
     * the login or the revoke replace the loading snackbar's text with an error and the exception
     * message.
     */
    private void dbxLogout() {
        Dropbox d = new Dropbox(this);
        Snackbar snack = showLoadingSnackbar(getString(R.string.loading_account_info), getListView());

        d.login(new CloudActionInterface() {
            @Override
            public void onSuccess() {
                try {
                    dbxOAuthUtil.revokeDropboxAuthorization(d);
                    runOnUiThread(() -> barReady(getString(R.string.disconnected_from_db), snack) );
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> barReady(getString(R.string.failed_logging_out_of_dbx) + ": " + e.getMessage(), snack));
                }
            }

            @Override
            public void onError(Exception error) {
                runOnUiThread(() -> barReady(getString(R.string.failed_logging_out_of_dbx) + ": " + error.getMessage(), snack));
            }
        });
    }


    public Intent prepareUISubSettingsIntent() {
        Intent intent = new Intent(this, MainSettingsUISubActvity.class);
        // Tells the UI sub-settings screen whether Dropbox is connected, based on the current
        // checkbox state.
        intent.putExtra("dbFeatureEnabled", ((CheckBoxPreference) findPreference("connect_db")).isChecked());
        return intent;
    }

    public void putBooleanInPref(String key, boolean value) {
        // Uses a named preference file, separate from the default shared preferences that
        // PreferenceActivity checkboxes write to. apply() writes asynchronously.
        SharedPreferences pref = getSharedPreferences("com.zentanex.krypticnotes", MODE_PRIVATE);
        pref.edit().putBoolean(key, value).apply();
    }

    public void putStringInPref(String key, String value) {
        SharedPreferences pref = getSharedPreferences("com.zentanex.krypticnotes", MODE_PRIVATE);
        pref.edit().putString(key, value).apply();
    }

    public String getStringFromPref(String key, String defaultValue) {
        // Returns defaultValue when the key is absent. "show_db_account_details" passes null so
        // that absence can be detected.
        SharedPreferences pref = getSharedPreferences("com.zentanex.krypticnotes", MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    public boolean getBooleanFromPref(String key, boolean defaultValue) {
        SharedPreferences pref = getSharedPreferences("com.zentanex.krypticnotes", MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null checks guard results that carry no intent or no action. Only RELOAD_ALL_ACTION has
        // an effect.
        if(data != null && data.getAction() != null && data.getAction().equals(RELOAD_ALL_ACTION))
            reloadAll = true;
    }

    @Override
    public void onBackPressed() {
        // Priority is reloadAll, then dbSettingChanged, then neither. For example, with reloadAll
        // false and dbSettingChanged true, the caller gets UPDATE_ALL_ACTION. Every branch returns
        // RESULT_OK with the Drive flag attached.
        if(reloadAll) {
            Intent data = new Intent(RELOAD_ALL_ACTION);
            data.putExtra(GDRIVE_SIGN_STATE_CHANGED_EXTRA, gDrive_signState_changed);
            setResult(RESULT_OK, data);
        } else if(dbSettingChanged) {
            Intent data = new Intent(UPDATE_ALL_ACTION);
            data.putExtra(GDRIVE_SIGN_STATE_CHANGED_EXTRA, gDrive_signState_changed);
            setResult(RESULT_OK, data);
        }else {
            Intent data = new Intent();
            data.putExtra(GDRIVE_SIGN_STATE_CHANGED_EXTRA, gDrive_signState_changed);
            setResult(RESULT_OK, data);
        }
        // finish() closes the activity after the result is set, so the caller receives it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button goes through onBackPressed, so it sets the same result as the back key.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Captured before dbxOAuthUtil.onResume() is called, so the branch below uses the value as
        // it was when the activity resumed.
        boolean authFlowActive = dbxOAuthUtil.isAwaitingResult();
        dbxOAuthUtil.onResume();
        CheckBoxPreference pref = ((CheckBoxPreference) findPreference("connect_db"));

        if (authFlowActive) {
            // If a pending flow ends without credentials, the checkbox is unchecked to match. With
            // credentials, the account name is loaded.
            if (dbxCredentialUtil.isAuthenticated()) {
                (Toast.makeText(this, "Logged in!", Toast.LENGTH_LONG)).show();
                showAccountDisplayName();
            } else {
                // Probably the user cancelled the auth-flow
                pref.setChecked(false);
            }
        }

        // Runs on every resume, not only after an auth flow, so the checkbox is re-checked
        // whenever credentials exist. Nothing here unchecks it.
        if (dbxCredentialUtil.isAuthenticated())
            pref.setChecked(true);
    }



    /**
     * Retrieves the Display Name from the Dropbox account and displays it in a Snackbar message
     */
    @Deprecated
    @SuppressLint("SetTextI18n")
    public void showAccountDisplayName() {
        // The loading snackbar is shown before login. Both callbacks replace its text through
        // barReady.
        Snackbar snack = showLoadingSnackbar(getString(R.string.loading_account_info), getListView());
        Dropbox d = new Dropbox(this);

        d.login(new CloudActionInterface() {
            @Override
            public void onSuccess() {
                try {
                    // A synchronous call inside the login callback. Any exception from it, or from
                    // saving the name, leads to the failure message.
                    CloudAccountMetadata meta = d.getCloudAccountMetadataSynchronous();
                    // New notes get this name as their username (AddNoteDialog).
                    DataOptions.saveNameOfDBSetting(meta.getName(), MainSettingsActivity.this);

                    runOnUiThread(() -> {
                        barReady(getString(R.string.connected_with_account_from) + " " + meta.getName(), snack);
                    });

                }
                catch(Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        barReady(getString(R.string.failed_loading_account_info), snack);
                    });
                }
            }

            @Override
            public void onError(Exception error) {
                runOnUiThread(() -> {
                    barReady(getString(R.string.failed_loading_account_info), snack);
                });
            }
        });


    }

    /**
     * Takes care of the response from the permission request call: starts the local backup if
     * the permission was granted, otherwise unchecks the local backup preference.
     *
     * @param requestCode  the request code the permissionRequest was invoked with.
     * @param permissions  the permissions the invoked permission request for.
     * @param grantResults the grant results (GRANTED or DENIED) corresponding to the invoked
     *                     permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only the storage request code is handled. Any other request code is ignored.
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: the backup that was deferred in onPreferenceClick starts
                    // now.
                    Snackbar.make(getListView(), R.string.note_local_backup_active, Snackbar.LENGTH_LONG).show();
                    localBackupHandler.backupAllNotesLocallyAsynch(); //try again
                } else {
                    // Denied or cancelled: the checkbox is unchecked as well, so the preference
                    // does not stay on without permission.
                    Snackbar.make(getListView(), R.string.note_mirroring_not_granted, Snackbar.LENGTH_LONG).show();
                    ((CheckBoxPreference) findPreference("backup_local")).setChecked(false);
                }
            }
        }
    }

    @Deprecated
    public void showAccountDetails() {
        Snackbar snack = showLoadingSnackbar(getString(R.string.loading_account_info), getListView());
        Dropbox d = new Dropbox(this);

        d.login(new CloudActionInterface() {
            @Override
            public void onSuccess() {
                try {
                    // Same login-then-fetch sequence as showAccountDisplayName. On success the
                    // snackbar is dismissed and a details dialog opens instead of updating the
                    // bar's text.
                    CloudAccountMetadata meta = d.getCloudAccountMetadataSynchronous();

                    runOnUiThread(() -> {
                        snack.dismiss();
                        DataOptions.showDBAccountDetailsDialog(meta, MainSettingsActivity.this);
                    });


                }
                catch(Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        barReady(getString(R.string.failed_loading_account_info), snack);
                    });
                }
            }

            @Override
            public void onError(Exception error) {
                runOnUiThread(() -> {
                    barReady(getString(R.string.failed_loading_account_info), snack);
                });
            }
        });



    }

    /**
     * Passes this {@link AppCompatPreferenceActivity} to the central {@link DataOptions} method.
     * @param message The message to show in the snackbar message
     * @param rootView a view
     * @return The snackbar that is shown
     */
    public Snackbar showLoadingSnackbar(String message, View rootView) {
        // Returns the snackbar so the login callbacks can later pass it to barReady.
        return DataOptions.showLoadingSnackbar(message, this, rootView, true);
    }

    /**
     * Passes this {@link AppCompatPreferenceActivity} to the central {@link DataOptions} method.
     * @param text the text to display
     * @param bar the bar to replace the text for
     */
    public void barReady(String text, Snackbar bar){
        // Replaces the text of the snackbar returned by showLoadingSnackbar. The callbacks above
        // call it inside runOnUiThread.
        DataOptions.barReady(this, text, bar);
    }
}
