/*
 * Obtains the password for one note and passes it to NoteLoginInterface.onSuccess. The constructor
 * starts the flow at once. If PasswordManager holds a stored password for the note's filename and
 * the device runs API 23 or later, a fingerprint dialog decrypts it with the stored IV. Otherwise,
 * or after certain fingerprint failures, the password dialog is shown. From that dialog the user
 * can ask to store the password for fingerprint use, which encrypts it and keeps it under the same
 * filename. Invalid, expired or unavailable fingerprint keys cause the stored entry to be removed.
 */
package com.zentanex.krypticnotes.note_list;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.widget.Toast;

import com.zentanex.krypticnotes.cryptography.PasswordManager;
import com.zentanex.krypticnotes.dialogs.LogInDialog;
import com.zentanex.krypticnotes.dialogs.LoginFingerPrintDialog;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;

public class NoteLogin {
    Activity activity;
    Context context;
    NoteHolder2 note;
    PasswordManager passwordManager;
    NoteLoginInterface noteLoginInterface;

    public NoteLogin(NoteHolder2 note, PasswordManager passwordManager, Activity activity, NoteLoginInterface noteLoginInterface) {
        this.activity = activity;
        this.context = activity;
        this.passwordManager = passwordManager;
        this.note = note;
        this.noteLoginInterface = noteLoginInterface;

        // FingerprintManager exists only from API 23, so older devices always go to the password
        // dialog.
        if (passwordManager.hasPassword(note.getFilename()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // If reading the IV throws JSONException, no dialog appears and the caller gets
                // onException instead.
                byte[] iv = passwordManager.getIV(note.getFilename());
                new LoginFingerPrintDialog(activity,
                        new LoginFingerPrintDialog.LoginFingerprintDecryptionCallback() {
                            @Override
                            public void onSuccess(FingerprintManager.AuthenticationResult result) {
                                try {
                                    // The cipher from the authenticated CryptoObject decrypts the
                                    // stored password for this filename.
                                    String password = passwordManager.getPassword(note.getFilename(), result.getCryptoObject()
                                            .getCipher());
                                    noteLoginInterface.onSuccess(password);
                                } catch (BadPaddingException | IllegalBlockSizeException e) {
                                    e.printStackTrace();
                                    noteLoginInterface.onException(e);
                                }
                            }

                            @Override
                            public void onKeyInvalid() {
                                // Removing the stored password means the next login skips the
                                // fingerprint path, and the user enters the password this time.
                                passwordManager.removePassword(note.getFilename());
                                showLoginDialog();
                            }

                            @Override
                            public void onFeatureExpired() {
                                passwordManager.removePassword(note.getFilename());
                                showLoginDialog();
                            }

                            @Override
                            public void onFeatureNotAvailable(Exception e) {
                                passwordManager.removePassword(note.getFilename());
                                Toast.makeText(context, "Fingerprint feature not " +
                                        "available: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                showLoginDialog();
                            }

                            // A cancel calls neither onSuccess nor onException, so the caller
                            // receives no callback.
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onPasswordLoginRequested() {
                                showLoginDialog();
                            }
                        },
                        iv);
            } catch (JSONException e) {
                e.printStackTrace();
                noteLoginInterface.onException(e);
            }
        } else {
            showLoginDialog();
        }
    }

    /**
     * The password dialog gets the PasswordManager and the note, and forwards its accepted
     * password straight to the caller.
     */
    private void showLoginDialog(){
        new LogInDialog(activity, passwordManager, note, new LogInDialog.LoginInterface() {
            @Override
            public void onSuccess(String password) {
                noteLoginInterface.onSuccess(password);
            }

            @Override
            public void onFingerprintAuthenticationRequested(String password) {
                // Below API 23 only a toast is shown, and neither onSuccess nor onException is
                // called from this branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Encrypt and save password
                    new LoginFingerPrintDialog(activity, new LoginFingerPrintDialog.LoginFingerprintEncryptionCallback() {
                        @Override
                        public void onSuccess(FingerprintManager.AuthenticationResult result, byte[] iv) {
                            try {
                                // Stores the password, encrypted by the authenticated cipher,
                                // together with its IV under the note's filename.
                                passwordManager.putPassword(note.getFilename(), password, result.getCryptoObject()
                                        .getCipher(), iv);
                                noteLoginInterface.onSuccess(password);
                            } catch (BadPaddingException | IllegalBlockSizeException | JSONException e) {
                                e.printStackTrace();
                                noteLoginInterface.onException(e);
                            }
                        }

                        // These failures drop any stored password. The password was checked
                        // already, so the note opens without a scan.
                        @Override
                        public void onKeyInvalid() {
                            passwordManager.removePassword(note.getFilename());
                            noteLoginInterface.onSuccess(password);
                        }

                        @Override
                        public void onFeatureExpired() {
                            passwordManager.removePassword(note.getFilename());
                            noteLoginInterface.onSuccess(password);
                        }

                        @Override
                        public void onFeatureNotAvailable(Exception e) {
                            passwordManager.removePassword(note.getFilename());
                            Toast.makeText(context, "Fingerprint feature not available: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            noteLoginInterface.onSuccess(password);
                        }

                        @Override
                        public void onCancel() {
                        }

                        // The user chose the password instead of a scan, so storing it is skipped
                        // and the note opens.
                        @Override
                        public void onPasswordLoginRequested() {
                            noteLoginInterface.onSuccess(password);
                        }
                    });
                } else {
                    Toast.makeText(context, "Android version too old for " +
                            "fingerprint authentication", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Receives either the note's password or the exception that stopped the login.
     */
    public interface NoteLoginInterface {
        void onSuccess(String password);

        void onException(Exception e);
    }
}
