/*
 * Shows one stored note in an editable text field, lets the user change its text, title, username,
 * password and color, and writes it back through NoteHolder2 when the floating button is pressed.
 * onCreate opens the note named in the launching intent, decrypts it off the UI thread when it is
 * locked, and colors the bars from the note. Menu edits only change the in-memory note or the
 * password field and take effect on save. Results go back to the caller as intents whose action
 * tells whether the note changed or should be deleted, along with whether settings were opened.
 * Fingerprint unlocking is switched on or off by storing or dropping the note's password in
 * PasswordManager.
 */
package com.zentanex.krypticnotes.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zentanex.krypticnotes.App;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.cryptography.PasswordManager;
import com.zentanex.krypticnotes.dialogs.LoginFingerPrintDialog;
import com.zentanex.krypticnotes.dialogs.MaterialColorPickerDialog;
import com.zentanex.krypticnotes.fingerprint_helper.FingerprintHelper;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.helper.UIHelper;
import com.zentanex.krypticnotes.note_list.NoteHolder2;

import java.io.File;
import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;

public class NoteShowActivity extends AppCompatActivity {
    /**
     * Intent extra keys and result actions shared with the screens that start this one and read
     * its result; the string value is what travels in the intent, not the field name.
     */
    static String EXTRA_FILENAME = "EXTRA_FILENAME";
    static String EXTRA_PASSWORD = "EXTRA_PASSWORD";
    static String EXTRA_EDITED = "EXTRA_EDITED";
    static String EXTRA_FINGERPRINT_RECENTLY_AUTHENTICATED = "EXTRA_FINGERPRINT_AUTHENTICATED";
    static String EXTRA_ENCRYPTED_PW = "EXTRA_ENCRYPTED_PASSWORD";
    static String EXTRA_IMPORTED = "EXTRA_IMPORTED";
    static String EXTRA_ENCRYPTED_CONTENT = "EXTRA_ENCRYPTED_CONTENT";
    static String EXTRA_CONTENT = "EXTRA_CONTENT";
    static String EXTRA_ENCRYPTED_USERNAME = "EXTRA_ENCRYPTED_USERNAME";
    static String EXTRA_LOADED_COMPLETLY = "EXTRA_LOADED_COMPLETLY";
    static String EXTRA_COLOR = "EXTRA_COLOR";
    static String EXTRA_NEW_FILENAME="EXTRA_NEW_FILENAME";


    static String EXTRA_SETTINGS_OPENED = "EXTRA_SETTINGS_OPENED";
    static final String NOTE_CHANGED = "NOTE_CHANGED";
    static final String DELETE_ACTION="FILE_DELETE_ACTION";
    static String FILE_NAME_CHANGED_ACTION="FILE_NAME_CHANGED_ACTION";

    /**
     * Set in loadDataFromIntent; stays null when loading throws, which the menu code checks for.
     */
    NoteHolder2 note;
    FloatingActionButton fab;
    File notesFolder;
    /**
     * Held so onPause can dismiss a fingerprint prompt that is still open.
     */
    AlertDialog fingerprintDialog;

    PasswordManager passwordManager;

    boolean fileNameChanged =false;
    String originFileName="";

    /**
     * Current bar color: first the primary color, then the note's, then whatever the picker chose;
     * it is also the picker's starting value.
     */
    int color;
    EditText text;
    /**
     * Plaintext password of the note, null for an unlocked note; an empty string after a password
     * change makes save() write the note unencrypted.
     */
    String password;

    /**
     * Text as first shown; onBackPressed compares the editor against it to decide whether to ask
     * before dropping changes.
     */
    String originContent = "";
    boolean edited;
    /**
     * Set when the screen started with request code 24 returns, and reported back to the caller on
     * leaving.
     */
    boolean settingsOpened = false;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_show);

        passwordManager = new PasswordManager(this);


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        color = getResources().getColor(R.color.colorPrimary);

        fab = findViewById(R.id.fab);

        // Saving runs behind a progress dialog and the screen closes only when save() returns
        // true, so after a failed save the user's text stays on screen.
        fab.setOnClickListener(v -> UIHelper.progressDialog(NoteShowActivity.this, getString(R.string.encrypting),
                NoteShowActivity.this::save, b -> {
                    if (b) { finish();
                    }}));

        notesFolder=new File(getFilesDir(), App.notesFolder);


        text =findViewById(R.id.editText);


            // Any failure reading the note, including missing extras, ends in an error dialog that
            // finishes the activity once dismissed.
            try {
                loadDataFromIntent();
                applyNote();

             } catch (Exception e) {
            e.printStackTrace();
            DataOptions.Dialog("Reading note failed",e.getMessage(),NoteShowActivity.this).setOnDismissListener(dialogInterface -> finish());
        }

        setupHomeAsUpButton();



    }

    /**
     * Copies the editor text into the note, encrypting with the password when one is set, writes
     * it, and on success sets a NOTE_CHANGED result carrying the file name. On failure it returns
     * false after posting an error dialog through runOnUiThread, so the method can run off the UI
     * thread.
     */
    public boolean save(){
            String s= text.getText().toString();
            // Null and empty both mean plain content: after the user clears the password in the
            // dialog, the next save stores the text unencrypted.
            if (password !=null && password.length()>0) {
                note.setContent(s, password);
            }else{
                note.setContent(s);
            }

        try {
             note.save(NoteShowActivity.this);
        } catch (IOException e) {
            e.printStackTrace();
            NoteShowActivity.this.runOnUiThread(()->{
                DataOptions.Dialog(getString(R.string.saving_note_failed),e.getMessage(),NoteShowActivity.this);
            });

            return false;
        }

        Intent i = new Intent(NOTE_CHANGED);
        i.putExtra(EXTRA_FILENAME,note.getFilename());
        NoteShowActivity.this.setResult(RESULT_OK,i);
        return true;
    }

    /**
     * Opens the file named by the extra inside the notes folder; the password extra is read only
     * for locked notes, so an unlocked note keeps password null.
     */
    public void loadDataFromIntent() throws IOException, JSONException {
        Bundle extras = getIntent().getExtras();
        String s = extras.getString(EXTRA_FILENAME);

        note = new NoteHolder2(new File(notesFolder,s));

        if (note.isLocked()) {
            password =extras.getString(EXTRA_PASSWORD);
        }



    }

    /**
     * Title, username and colors are applied at once, while a locked note's text appears only when
     * the background decryption finishes.
     */
    private void applyNote(){

        color = note.getColor();
        if (note.isLocked()) {
            ProgressDialog p = ProgressDialog.show(NoteShowActivity.this, null, getString(R.string.decrypting_note_content), true);
            // Decryption runs on a worker thread; every UI update goes back through runOnUiThread.
            Thread t = new Thread(() -> {
                try {
                    String str =  note.getContent(password);
                    NoteShowActivity.this.runOnUiThread(()->{
                        text.setText(str);
                        originContent = str;

                        p.dismiss();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed decryption drops the fingerprint-stored password for this note, and
                    // the error dialog closes the screen when confirmed.
                    passwordManager.removePassword(note.getFilename());
                    NoteShowActivity.this.runOnUiThread(()-> {
                        p.dismiss();
                        DataOptions.Dialog(getString(R.string.error_while_reading), e.getMessage()+"\n\n"+getString(R.string.fingerprint_invalidated_for_this_note),
                                NoteShowActivity.this,(dialog, which)->{
                                   finish();
                                });
                    });
                }
            });
            t.start();
        }else {
            text.setText(note.getContent());
            originContent = note.getContent();
        }

        changeColors(color);
        displayTitleAndUsername();
    }
    void displayTitleAndUsername(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(note.getTitle());
            actionBar.setSubtitle(note.getUsername());
        } else {
            Toast.makeText(NoteShowActivity.this, R.string.displaying_subtitle_failed, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Does nothing when colors are turned off in the settings, leaving color unchanged. The status
     * bar gets each channel scaled by 0.9 and truncated: rgb(200, 100, 255) becomes rgb(180, 90,
     * 229).
     */
    private void changeColors(int c) {
        if (!DataOptions.useColors(this)) return;


        color=c;
        float m =0.9f;
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);

        int cc = Color.rgb((int)(r*m) ,(int)(g*m), (int)(b*m));

            getWindow().setStatusBarColor(cc);

        System.out.println("Color: "+color);

        //TaubenBlau Sonderreglung
        if (color==-1672077){
            System.out.println("Taubenblau easteregg");
            if (fab!=null) {fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.taubenBlau)));}

        }


        ActionBar actionBar =getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(c));
        }else{
            Toast.makeText(this, R.string.changing_color_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void setupHomeAsUpButton(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A note that failed to load gets no menu; its error dialog closes the screen.
        if (note == null) return false;
        getMenuInflater().inflate(R.menu.menu_shower, menu);
        // The fingerprint item is shown only when a sensor exists and starts checked when a
        // password for this note is stored; the color item follows the color setting.
        MenuItem item = menu.findItem(R.id.fingerprintMi);
        item.setVisible(FingerprintHelper.hasFingerprintSensor(this));
        item.setChecked(passwordManager.hasPassword(note.getFilename()));
        menu.findItem(R.id.note_show_color_select).setVisible(DataOptions.useColors(this));



        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        System.out.println("result COde : " + resultCode);
        // Only request code 24 marks settings as opened; the result code is ignored.
        if (requestCode == 24) {
            settingsOpened = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item id is tested by its own if, and every path reaches the superclass call at the
        // end.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();

        }

        if (id == R.id.change_name_mI) {

            // Title, username and color edits change only the in-memory note; they reach storage
            // on save().
            editTextDialog(note.getTitle(), getString(R.string.change_name), false, s->{
                note.setTitle(s);
                displayTitleAndUsername();
                Snackbar.make(fab,R.string.name_of_note_changed_save_to_apply,Snackbar.LENGTH_SHORT).show();
            });

        }


        if (id == R.id.change_pw_mI) {

            //Alertdialog for changing password

            if (passwordManager.hasPassword(note.getFilename())){
                // With a fingerprint-stored password present, a warning comes first, and accepting
                // a new password removes the stored one, which holds the old password.
                DataOptions.Dialog("Warning","Changing the password will invalidate the fingerprint authentication for this note, " +
                        "meaning you will have to reauthenticate your fingerprint again for accessing this note by fingerprint authentication.","Okay",(dialog, which) -> {
                    // The dialog opens prefilled with the current password; confirming an empty
                    // entry removes the password.
                    editTextDialog(password, getString(R.string.change_pw), getString(R.string.no_password), true, s -> {
                        password = s;
                        passwordManager.removePassword(note.getFilename());
                        Snackbar.make(fab,(password.length()>0)? R.string.password_changed_fingerprint_invalidated_save_to_apply:R.string.password_removed_save_to_apply,Snackbar.LENGTH_SHORT).show();
                    });
                },"Cancel",null,this);
            }else {
                editTextDialog(password, getString(R.string.change_pw), getString(R.string.no_password), true, s -> {
                    password = s;
                    Snackbar.make(fab,(password.length()>0)?R.string.password_changed_save_to_apply:R.string.password_removed_save_to_apply,Snackbar.LENGTH_SHORT).show();
                });
            }
        }
        if (id == R.id.change_username_mI) {
            editTextDialog(note.getUsername(), getString(R.string.change_username), false, s -> {
                note.setUsername(s);
                displayTitleAndUsername();
                Snackbar.make(fab,R.string.username_changed_save_to_apply,Snackbar.LENGTH_SHORT).show();
            });
        }

        if (id == R.id.delete_mI) {
            // Hides the keyboard before closing. No file is touched here; only a DELETE_ACTION
            // result with the file name goes back.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);


            Intent i = new Intent(DELETE_ACTION);
            i.putExtra(EXTRA_FILENAME, note.getFilename());
            NoteShowActivity.this.setResult(RESULT_OK, i);


            finish();
        }


        if (id == R.id.note_show_color_select) {
            new MaterialColorPickerDialog(this, color, newColor -> {
                changeColors(newColor);
                note.setColor(newColor);
                Snackbar.make(fab,R.string.color_changed_save_to_apply,Snackbar.LENGTH_SHORT).show();
            });
        }

        if (id == R.id.shareNote_mI) {
            // Shares the current editor text, saved or not, with the note title as subject;
            // nothing is sent when the field is empty.
            if (!DataOptions.isEmptyTF(text)) {
                String data = text.getText().toString();

                if (data != null && !data.equals("")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, note.getTitle());
                    sendIntent.putExtra(Intent.EXTRA_TEXT, data);
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_using)));
                }
            }
        }


        // FingerprintManager exists only from API 23, so on older versions this item does nothing
        // here.
        if (id == R.id.fingerprintMi&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

            if (item.isChecked()){
                //Fingerprint is enabled
                //Removing the stored password disables unlocking this note by fingerprint
                passwordManager.removePassword(note.getFilename());
                Snackbar.make(fab,R.string.fingerprint_disabled,Snackbar.LENGTH_SHORT).show();
                item.setChecked(false);
            }else{
                //Fingerprint is disabled
                //Store the password protected by the fingerprint cipher
                if (password!=null&&password.length()!=0){

                    // The dialog authenticates and hands over a cipher and IV that PasswordManager
                    // uses to store the password; the item is checked only after that succeeds,
                    // and each failure or cancel callback leaves it unchecked.
                    fingerprintDialog = new LoginFingerPrintDialog(NoteShowActivity.this, new LoginFingerPrintDialog.LoginFingerprintEncryptionCallback() {
                        @Override
                        public void onSuccess(FingerprintManager.AuthenticationResult cryptoResult, byte[] iv) {
                            try {
                                passwordManager.putPassword( note.getFilename(),password,cryptoResult.getCryptoObject().getCipher(),iv);
                                Snackbar.make(fab,R.string.fingerprint_authenticated,Snackbar.LENGTH_SHORT).show();
                                item.setChecked(true);
                            } catch (BadPaddingException | IllegalBlockSizeException | JSONException e) {
                                e.printStackTrace();
                                Snackbar.make(fab, getString(R.string.store_fingerprint_key_failed)+ ": "+e.getLocalizedMessage(),Snackbar.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onKeyInvalid() {
                            item.setChecked(false);
                        }

                        @Override
                        public void onFeatureNotAvailable(Exception e) {
                            item.setChecked(false);
                        }

                        @Override
                        public void onFeatureExpired() {
                            item.setChecked(false);
                        }

                        @Override
                        public void onCancel() {
                            item.setChecked(false);
                        }

                        @Override
                        public void onPasswordLoginRequested() {

                        }
                    }).dialog;
                }else{
                    DataOptions.Dialog(getString(R.string.no_password_set),getString(R.string.set_pw_to_enable_fingerprint),NoteShowActivity.this);
                }
            }
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves without asking only when edited is false and the text equals originContent; otherwise
     * a confirmation dialog runs the same result-and-finish code on yes. Both paths set RESULT_OK
     * with EXTRA_SETTINGS_OPENED and no file name.
     */
    @Override
    public void onBackPressed() {
        if (!edited && originContent.equals(text.getText().toString())) {
            Intent i = new Intent();
            i.putExtra(EXTRA_SETTINGS_OPENED, settingsOpened);
            setResult(RESULT_OK,i);
            finish();
        } else {

            DialogInterface.OnClickListener listener = (dialog, which) -> {
                Intent intent = new Intent();

                intent.putExtra(EXTRA_SETTINGS_OPENED, settingsOpened);

                setResult(RESULT_OK, intent);
                finish();
            };

            DataOptions.Dialog(null, getString(R.string.realy_dismis_changes), getString(R.string.yes), listener, null, this);
        }

    }
    /**
     * Same dialog without a hint.
     */
    public void editTextDialog(String content, String title,boolean isPassword, EditTextInterface f){
        editTextDialog(content,title,null,isPassword,f);
    }

    /**
     * Builds a dialog from the change_sth_dialog layout prefilled with content; the callback gets
     * the entered text only when the positive button is pressed, and cancel does nothing.
     */
    public void editTextDialog(String content, String title,String hint, boolean isPassword,EditTextInterface f){
        AlertDialog.Builder dBuilder=new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View iLayout = inflater.inflate(R.layout.change_sth_dialog, null);

        final EditText editText =  iLayout.findViewById(R.id.changeSth_EditText);

        if (hint!=null){
            editText.setHint(hint);
        }

        TextView dTitle  = iLayout.findViewById(R.id.titleTV);
        dTitle.setText(title);

        dBuilder.setView(iLayout);



        // Password mode masks the input and adds a checkbox that switches between shown and masked
        // text.
        if (isPassword){
            editText.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);

            CheckBox showPw = new CheckBox(this);
            showPw.setText(R.string.show_password);
            showPw.setOnCheckedChangeListener((buttonView, isChecked) -> editText.setTransformationMethod(isChecked?HideReturnsTransformationMethod.getInstance():PasswordTransformationMethod.getInstance()));


            LinearLayout container = iLayout.findViewById(R.id.changeSth_linearLayout);
            container.addView(showPw);
        }

        editText.setText(content);

        dBuilder.setPositiveButton(R.string.ready, (dialog1, which) -> {

            f.onFinished(editText.getText().toString());
        });
        dBuilder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertDialog = dBuilder.create();
        alertDialog.show();

    }


    /**
     * Receives the text confirmed in editTextDialog, called from the dialog's button click on the
     * UI thread.
     */
    interface EditTextInterface{
        void onFinished(String s);
    }

}
