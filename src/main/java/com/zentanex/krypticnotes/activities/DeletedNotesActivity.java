/*
 * Shows the notes held in the trash as a list and lets the user restore or permanently delete each
 * one through adapter callbacks. On creation the trash is loaded once, and any entries that failed
 * to load are listed in a dialog that offers to delete them. A successful restore sets a flag, so
 * leaving the screen returns RESULT_OK with an intent carrying
 * MainSettingsActivity.RELOAD_ALL_ACTION. A centered text view is shown whenever the adapter
 * reports zero items.
 */
package com.zentanex.krypticnotes.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.note_list.NoteHolder2;
import com.zentanex.krypticnotes.note_trash.DeletedAdapter;
import com.zentanex.krypticnotes.note_trash.NoteTrash;
import com.zentanex.krypticnotes.note_trash.TrashAdapterInterface;
import com.zentanex.krypticnotes.util.Tuple2;

import java.io.IOException;
import java.util.ArrayList;

public class DeletedNotesActivity extends AppCompatActivity implements TrashAdapterInterface {
    ListView listView;
    DeletedAdapter adapter;
    NoteTrash trash;
    /**
     * Set only after a successful restore and read in onBackPressed to decide whether a result is
     * returned.
     */
    boolean restoredItem;
    TextView centerTV;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deleted_notes);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupHomeAsUpButton();

        trash = new NoteTrash(this);

        listView = findViewById(R.id.deletedNotesListView);
        centerTV = findViewById(R.id.deleted_notes_centerTV);

        // The first list holds the notes that loaded and the second holds the file names that
        // could not be read.
        Tuple2<ArrayList<NoteHolder2>, ArrayList<String>> load = trash.getNotes();

        ArrayList<NoteHolder2> notes = load.first();
        ArrayList<String> failedToLoad = load.second();

        // For example, unreadable files "a" and "b" build the text "a\nb\n", which is shown after
        // the message line.
        if (failedToLoad.size() > 0) {
            String failedNotes = "";
            for (String name : failedToLoad) {
                failedNotes += name + "\n";
            }

            DataOptions.Dialog(getString(R.string.failed_loading_files),
                    getString(R.string.files_not_loaded_in_trash) + "\n" + failedNotes,
                    getString(R.string.delete_corrupted), (dialog, which) -> {
                        // Runs only if the user picks the delete action, because the dialog's
                        // other button gets no handler.
                        deleteFromTrash(failedToLoad);
                    },
                    null,
                    this);
        }

        // The activity is passed both as context and as the TrashAdapterInterface that receives
        // the deletion, recovery and count callbacks.
        adapter = new DeletedAdapter(this, notes, this);
        listView.setAdapter(adapter);
    }

    private void deleteFromTrash(ArrayList<String> fileNames) {
        for (String file : fileNames) {
            trash.delete(file);
        }
    }

    public void SnackBarMsg(String msg) {
        Snackbar.make(listView, msg, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    private void setupHomeAsUpButton() {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow goes through onBackPressed, so the restore result is sent the
            // same way.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (restoredItem) {
            // Without a restore no result is set, so the caller gets the default result.
            setResult(Activity.RESULT_OK, new Intent(MainSettingsActivity.RELOAD_ALL_ACTION));
        }

        finish();
    }

    //#region ListHandlers
    @Override
    public void onNoteDeletionRequested(NoteHolder2 note) {
        trash.delete(note.getFilename());
        SnackBarMsg(getString(R.string.note_deleted));
    }

    @Override
    public void onNoteRecoverRequested(NoteHolder2 note) {

        try {
            // The note is saved before its trash copy is deleted, so if saving throws, the trash
            // entry and the restore flag both stay unchanged.
            note.save(this);
            trash.delete(note.getFilename());
            restoredItem = true;

            SnackBarMsg(getString(R.string.note_restored));
        } catch (IOException e) {
            e.printStackTrace();
            SnackBarMsg(e.getMessage());
        }
    }

    @Override
    public void onItemCountChanged(int count) {
        // INVISIBLE keeps the text view's layout space, and it becomes visible only when the count
        // is zero.
        centerTV.setVisibility(count > 0 ? View.INVISIBLE : View.VISIBLE);
    }
    //#endregion ListHandlers
}
