/*
 * Imports legacy notes stored as .krptd files in the app's internal files directory. Each file is
 * rebuilt as a NoteHolder2, saved, and then the source file is deleted. Files are sorted first. A
 * file whose name is on the fingerprint whitelist, on API 23 or newer with fingerprints enrolled,
 * goes to a dialog together with this importer. Every other file is imported at once with no
 * cipher. Each success or failure is reported through the callback on the UI thread.
 */
package com.zentanex.krypticnotes.legacy;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.cryptography.PasswordManager;
import com.zentanex.krypticnotes.fingerprint_helper.FingerprintHelper;
import com.zentanex.krypticnotes.fingerprint_helper.FingerprintLoginWhitelist;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.note_list.NoteHolder2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;

public class KrptdFilesImporter {

    Activity activity;
    /**
     * The same object as activity, kept as a Context for file and string lookups.
     */
    Context c;

    KrptdImporterCallback callback;
    PasswordManager passwordManager;

    public KrptdFilesImporter(Activity activity, KrptdImporterCallback callback, PasswordManager passwordManager){
        this.activity = activity;
        this.c = activity;
        this.callback = callback;
        this.passwordManager = passwordManager;
    }

    //here we go over all the .krptd files in the local folder
    //we import all of them
    public void importLocalKrptdFiles() {
        //read the files in
        File[] krptdFiles = c.getFilesDir().listFiles((file, filename) -> {
            return filename.endsWith(".krptd");
        });

        // listFiles returns null when the directory cannot be listed; with nothing to sort, no
        // dialog is shown.
        if (krptdFiles == null) { return; }

        ArrayList<File> fingerprintRestricted = new ArrayList<>();
        ArrayList<File> normal = new ArrayList<>();

        boolean fingerprints = FingerprintHelper.hasEnrolledFingerprints(activity);

        for (File f : krptdFiles) {

            // A file is fingerprint-restricted only when all three checks hold. Otherwise it is
            // imported without a cipher, so its password is not put into the PasswordManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintLoginWhitelist.isNoteFingerprintLoginEnabled(f.getName(), c) && fingerprints) {
                fingerprintRestricted.add(f);
            } else {
                normal.add(f);
            }
        }

        // These imports run one by one on the calling thread; each one posts its own callback.
        importKrptds(normal);

        //show a little confirmation
        if (normal.size() > 0 && fingerprintRestricted.size() == 0) {
            // The confirmation depends only on the two counts, not on whether each import
            // succeeded. It is shown only when no fingerprint dialog follows.
            DataOptions.Dialog(c.getString(R.string.legacy_files_imported_title), c.getString(R.string.legacy_file_imported_body), c);
        }

        if (fingerprintRestricted.size() > 0) {
            //then there are files that have the fingerprint restrictions
            //we need to get the password for them
            //this will be done using a dialog that scans for fingerprints
            System.out.println("Fingerprint protected notes to be imported. Opening Dialog");
            // fingerprintRestricted can only be non-empty on API 23 or newer, so this check always
            // passes here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                openFingerprintProtectedNotesDialog(fingerprintRestricted);
            }
        }
    }

    private void openFingerprintProtectedNotesDialog(ArrayList<File> files) {
        new ImportFingerprintProtectedKrptdNotesDialog(activity, files.toArray(new File[0]), this);
    }


    //Imports the files
    public void importKrptds(ArrayList<File> files) {
        for (File file : files) {
            // A null cipher and salt mean importKrptdFile never calls putPassword for these files.
            importKrptdFile(file, null, null); //no fingerprint restricted files here
        }
    }

    //import an individual krptd file
    public boolean importKrptdFile(File file) {
        return importKrptdFile(file, null, null);
    }

    /**
     * Reads password, username, content, password flag and color through DataOptions. It saves a
     * new note under the old name without its extension and deletes the source. It returns true on
     * success. For example, "shopping.krptd" becomes "shopping". Files listed by
     * importLocalKrptdFiles always contain a dot, because they end in ".krptd".
     */
    public boolean importKrptdFile(File file, Cipher fingerPrintDecipherCipher, byte[] salt) {
        // Records whether the file sits directly in the internal files directory. Only such files
        // are deleted when invalid.
        boolean local = file.getParentFile().equals(c.getFilesDir());
        String nameOf = file.getName().substring(0, file.getName().lastIndexOf("."));
        try {
            String pw = DataOptions.getPasswordOfFile(file);
            String un = DataOptions.getUsernameOfFile(file);
            String content = DataOptions.getContentOfNoteFile(file);

            boolean hasPw = DataOptions.hasPW(file);

            int color = DataOptions.getColorOfFile(file);
            //now lets get our note holder
            NoteHolder2 holder;

            // The password-taking constructor is used only when hasPW reports a password.
            if (hasPw) {
                holder = new NoteHolder2(nameOf, un, content, pw, color);
            } else {
                holder = new NoteHolder2(nameOf, un, content, color);
            }

            System.out.println("Importing: " + nameOf);
            // If any step up to here throws one of the caught exceptions, the source file is kept
            // and a failure callback is posted.
            holder.save(c);

            // The password is stored under the new note's filename, and only when a fingerprint
            // cipher was supplied.
            if (hasPw && fingerPrintDecipherCipher != null) {
                passwordManager.putPassword(holder.getFilename(), pw, fingerPrintDecipherCipher, salt);
            }

            //we remove the imported file
            file.delete();


            // The callback is posted to the UI thread because this method may run off it. The File
            // still carries its path after deletion.
            activity.runOnUiThread(() -> {
                callback.onLocalKrptdNoteImported(holder, file);
            });

        } catch (IOException | BadPaddingException | IllegalBlockSizeException | JSONException e) {
            e.printStackTrace();

            activity.runOnUiThread(() -> {
                callback.onLocalKrptdNoteImportFailed(e, file.getName());
            });

            return false;
        } catch (KrptdFileInvalidException e) {
            e.printStackTrace();
            //the file is invalid
            if (local) {
                //the file is from our storage
                //and can't be read, so we delete it

                activity.runOnUiThread(() -> {
                    callback.onLocalKrptdNoteImportFailed(e, file.getName());
                });
                file.delete();
            }
            return false;
        }
        return true;
    }

    public PasswordManager getPasswordManager() {
        return passwordManager;
    }
}
