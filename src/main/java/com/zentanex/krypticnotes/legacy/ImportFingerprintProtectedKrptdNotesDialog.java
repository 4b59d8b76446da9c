/*
 * Imports a list of .krptd files one at a time through fingerprint authentication, inside a dialog
 * that cannot be cancelled and shows one status row per file. After an intro dialog is confirmed,
 * processNext takes the first SCHEDULED row, marks it FINGERPRINT_EXPECTED and starts an
 * authentication for it. A success imports that file through KrptdFilesImporter and moves on,
 * while a failure leaves the row waiting for the user to retry or skip. Row states are the only
 * record of progress, so handlers change a state before calling processNext. When no row is
 * SCHEDULED the Done button is enabled, and pressing it hands the skipped files to the importer.
 */
package com.zentanex.krypticnotes.legacy;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.fingerprint_helper.FingerPrintAuthentication;
import com.zentanex.krypticnotes.fingerprint_helper.FingerprintEncryptionCallback;
import com.zentanex.krypticnotes.fingerprint_helper.FingerprintHelper;

import java.io.File;
import java.util.ArrayList;

class ImportFingerprintProtectedKrptdNotesDialog
{
    Animation fade_in, fade_out;
    Context context;
    Activity activity;
    KrptdFilesImporter krptdFilesImporter;
    File[] files;
    Drawable[] statusDrawables;
    View view;
    LayoutInflater inflater;
    LinearLayout noteItemsLayout;
    AlertDialog dialog;
    ArrayList<FingerprintProtectedKrptdNoteHolder> itemHolders = new ArrayList<>();
    FingerPrintAuthentication currentFingerprintAuthentication;
    Button doneBtn;
    public ImportFingerprintProtectedKrptdNotesDialog(Activity activity, File[] krptdFiles, KrptdFilesImporter krptdFilesImporter){
        // Without enrolled fingerprints only an information dialog is shown and the constructor
        // returns early, leaving every field unset and no import started.
        if(!FingerprintHelper.hasEnrolledFingerprints(activity)){
            FingerprintHelper.showNoFingerprintsregisteredDialog(activity);
            return;
        }
        this.activity = activity;
        this.context = activity;
        this.files = krptdFiles;
        this.krptdFilesImporter = krptdFilesImporter;
        statusDrawables = new Drawable[]{getDrawable(R.drawable.ic_baseline_schedule_24),getDrawable(R.drawable.fingerprint_symbol),getDrawable(R.drawable.success_symbol)};
        fade_in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.import_fingerprint_protected_notes_dialog,null);
        noteItemsLayout = view.findViewById(R.id.import_notes_linearLayout);
        initNoteItems();
        builder.setView(view);
        dialog = builder.create();
        // Neither the back button nor a tap outside closes the dialog, so Done is the only way
        // out, and it is enabled only once no row is SCHEDULED.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Only the files of rows in SKIPPED state are handed to importKrptds here.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,context.getString(R.string.done),(dialog1, which) -> {
           krptdFilesImporter.importKrptds(getSkippedItems());
        });
        // The main dialog is shown and the first row started only from the intro dialog's click
        // listener, so doneBtn stays null until then.
        new ImportFingerprintProtectedKrptdNotesIntroDialog(activity, (dialog, which) -> {
            this.dialog.show(); //the user has read the instruction, show the actual dialog
            doneBtn = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            doneBtn.setEnabled(false);
            processNext();
        });
    }
    Drawable getDrawable(int drawableID){
        return ResourcesCompat.getDrawable(activity.getResources(),drawableID,activity.getTheme());
    }

    public void initNoteItems(){
        for (File krptd : files) {
            View notesView = inflater.inflate(R.layout.login_fingerprint_item, null);
            noteItemsLayout.addView(notesView);

            // Every row starts as SCHEDULED, so the first processNext picks row 0.
            FingerprintProtectedKrptdNoteHolder holder = new FingerprintProtectedKrptdNoteHolder(notesView, krptd, FingerprintProtectedKrptdNoteHolder.State.SCHEDULED, fade_out, fade_in, new FingerprintProtectedKrptdNoteHolderCallback() {
                @Override
                public void onRevalidatePressed() {
                    // The row has already switched itself to SCHEDULED; if another row is EXPECTED
                    // or FAILED, this row simply waits until a later processNext reaches it.
                    if(getCurrentIndex() != -1)
                        return; //only continue when no item is currently waiting for a fingerprint

                    // Any earlier authentication is cancelled before a new one is started.
                    if (currentFingerprintAuthentication != null)
                        currentFingerprintAuthentication.cancel();
                    processNext(); //it will automatically be detected as SCHEDULED because the item holders SCHEDULED state was already set in flipper
                }

                @Override
                public void onInvalidatePressed() {
                    // The row is already SKIPPED, so cancelling its authentication and calling
                    // processNext moves on to the next SCHEDULED row.
                    if (currentFingerprintAuthentication != null)
                        currentFingerprintAuthentication.cancel();
                    processNext();
                }
            });
            itemHolders.add(holder);
        }
    }
    /**
     * Index of the row awaiting a fingerprint, where a failed attempt still counts as awaiting; -1
     * when there is none.
     */
    int getCurrentIndex(){
        for (int i = 0; i < itemHolders.size(); i++){
            if(itemHolders.get(i).getState() == FingerprintProtectedKrptdNoteHolder.State.FINGERPRINT_EXPECTED || itemHolders.get(i).getState() == FingerprintProtectedKrptdNoteHolder.State.FINGERPRINT_FAILED){
                return i;
            }
        }
        return -1;
    }
    /**
     * Rows are taken in list order, so with states DONE, SKIPPED, SCHEDULED this returns 2.
     */
    int getFirstScheduledIndex(){
        for (int i = 0; i < itemHolders.size(); i++){
            if(itemHolders.get(i).getState() == FingerprintProtectedKrptdNoteHolder.State.SCHEDULED){
                return i;
            }
        }
        return -1;
    }
    ArrayList<File> getSkippedItems(){
        ArrayList<File> skipped = new ArrayList<>();
        for(FingerprintProtectedKrptdNoteHolder holder : itemHolders){
            if(holder.getState() == FingerprintProtectedKrptdNoteHolder.State.SKIPPED)
                skipped.add(holder.getFile());
        }
        return skipped;
    }
    void processNext(){ //should always be called from UI thread!
            int index = getFirstScheduledIndex();
            // Finding no SCHEDULED row ends the run: the Done button is enabled and no
            // authentication is started.
            if(index != -1) {
                doneBtn.setEnabled(false);
                FingerprintProtectedKrptdNoteHolder currentHolder = itemHolders.get(index);
                currentHolder.setState(FingerprintProtectedKrptdNoteHolder.State.FINGERPRINT_EXPECTED);
                // Authentication begins 50 ms after the row flips to its fingerprint page, and it
                // replaces the stored reference that later cancel calls use.
                view.postDelayed(() -> {
                    currentFingerprintAuthentication = getFingerprintAuthentication(currentHolder);
                },50);
            }else
                doneBtn.setEnabled(true);
    }

    FingerPrintAuthentication getFingerprintAuthentication(FingerprintProtectedKrptdNoteHolder holder){
        return new FingerPrintAuthentication(activity, new FingerprintEncryptionCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result, byte[] associatedData) {
                // DONE or ERROR must be set before processNext, or this item would not be passed over.
                holder.setState(krptdFilesImporter.importKrptdFile(holder.getFile(), result.getCryptoObject().getCipher(), associatedData)
                        ? FingerprintProtectedKrptdNoteHolder.State.DONE : FingerprintProtectedKrptdNoteHolder.State.ERROR);
                processNext();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                Toast.makeText(context,helpString,Toast.LENGTH_LONG).show();
                // Help, failure, an invalidated key and an error all leave the row in
                // FINGERPRINT_FAILED without calling processNext, so the queue waits for the user
                // to retry or skip.
                holder.setState(FingerprintProtectedKrptdNoteHolder.State.FINGERPRINT_FAILED);
            }

            @Override
            public void onAuthenticationFailed() {
                Toast.makeText(context, context.getString(R.string.authentication_failed),Toast.LENGTH_LONG).show();
                holder.setState(FingerprintProtectedKrptdNoteHolder.State.FINGERPRINT_FAILED);
            }

            @Override
            public void onKeyPermanentlyInvalidated() {
                holder.setState(FingerprintProtectedKrptdNoteHolder.State.FINGERPRINT_FAILED);
                Toast.makeText(context, context.getString(R.string.fingerprint_invalidated_for_this_note),Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(CharSequence errorString) {
                Toast.makeText(context,errorString,Toast.LENGTH_LONG).show();
                // A row the user has skipped keeps SKIPPED, so it stays in the list handed to the
                // importer; any other row gets the error text and FINGERPRINT_FAILED.
                if(!holder.isSkipped()) {
                    holder.setErrorMessage(errorString.toString());
                    holder.setState(FingerprintProtectedKrptdNoteHolder.State.FINGERPRINT_FAILED);
                }
            }
        });
    }
}
