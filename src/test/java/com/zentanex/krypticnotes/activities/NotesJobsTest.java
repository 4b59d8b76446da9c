/*
 * Robolectric tests that drive the note list (MainActivity) and the note screen (NoteShowActivity)
 * through their views, menus and dialogs, and check both the screens and the note files on disk.
 * Most tests first write notes into the app's notes folder with NoteHolder2.save, then build an
 * activity, let queued work run with idle() or waitUntil, and inspect dialogs and rows through the
 * static helpers of Robo. The note screen is built from the intent that MainActivity started for a
 * result. Its result intent is passed back by calling MainActivity.onActivityResult directly, so
 * the list's reaction to edits and deletes can be checked. Files are read back with the
 * NoteHolder2(File) constructor to check titles, usernames, passwords and encryption.
 */
package com.zentanex.krypticnotes.activities;

import static com.zentanex.krypticnotes.Robo.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.zentanex.krypticnotes.App;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.dialogs.MaterialColorPickerDialog;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.note_list.NoteHolder2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Runs under Robolectric so that activities, views and dialogs work on the JVM; RuntimeEnvironment
 * supplies the application context behind every folder used here.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {
    /**
     * Set anew before each test by setUp: app is the context for strings and folders, and notes is
     * the folder the list shows and NoteHolder2.save writes to.
     */
    Application app;
    File notes;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notes = App.getNotesFolder(app);
        // Created before any note is saved, so saves at the start of a test have a folder to write
        // to; mkdirs just returns false when the folder already exists.
        notes.mkdirs();
    }

    MainActivity start() {
        // setup() takes the activity through create, start and resume, and idle() then lets work
        // queued during start-up run before the test looks at the list or its dialogs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.notes_recyclerview);
    }

    boolean hintShown(MainActivity main) {
        // Only VISIBLE counts as shown, so an INVISIBLE hint and a GONE hint both read as hidden.
        return main.findViewById(R.id.no_notes_existing_TV).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsNotesSortedIgnoringCaseAndHidesTheHint() throws Exception {
        // Saved in reverse of the expected order, so the assertion checks that the list sorts by
        // title rather than keeping save order.
        new NoteHolder2("beta", "b", 0).save(app);
        new NoteHolder2("Alpha", "a", 0).save(app);
        MainActivity main = start();
        assertEquals(Arrays.asList("Alpha", "beta"), titles(list(main)));
        assertFalse(hintShown(main));
    }

    @Test
    public void emptyFolderShowsTheHintAndFirstStartAdvisesRestoringPurchasesOnce() {
        MainActivity main = start();
        assertTrue(hintShown(main));
        assertTrue(text(dialog()).contains(app.getString(R.string.items_purchased_question)));
        dialog().dismiss();
        // A second MainActivity on the same app state must open no new dialog, so whatever records
        // that the purchases advice was given outlives the activity.
        start();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void fileThatIsNotJsonIsSkippedWithAMessage() throws Exception {
        new NoteHolder2("good", "", 0).save(app);
        // Written as raw text rather than through NoteHolder2, so the file has a .json name but
        // cannot be parsed; the list must still show the good note and report the bad one with a
        // toast.
        DataOptions.saveFile(new File(notes, "broken.json"), "not json");
        MainActivity main = start();
        assertEquals(Arrays.asList("good"), titles(list(main)));
        assertNotNull(ShadowToast.getLatestToast());

        // Opened anyway, the note screen shows the error and closes.
        Intent open = new Intent(app, NoteShowActivity.class).putExtra(NoteShowActivity.EXTRA_FILENAME, "broken.json");
        // Built straight from an intent naming the broken file, because the list itself does not
        // offer it.
        NoteShowActivity show = Robolectric.buildActivity(NoteShowActivity.class, open).setup().get();
        assertTrue(text(dialog()).contains("Reading note failed"));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(show.isFinishing());
    }

    /** Presses OK in the add-note dialog and returns its attention text. */
    String addNoteOk(AlertDialog dialog, int attentionId) {
        // The dialog stays open when the input is refused, so the same dialog can be pressed again
        // with new text; the attention view is read after idle so it reflects this press.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TextView attention = dialog.findViewById(attentionId);
        // An empty result means the attention view is hidden, that is, this press raised no
        // complaint.
        return attention.getVisibility() == View.VISIBLE ? attention.getText().toString() : "";
    }

    @Test
    public void fabCreatesANoteOnlyWithALegalNameAndOpensIt() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) dialog();
        EditText name = dialog.findViewById(R.id.name_EditText);
        // With no notes yet, the dialog proposes the name "Note 1".
        assertEquals("Note 1", name.getText().toString());

        // A name made only of a space counts as empty and gives the fill_all_fields text.
        name.setText(" ");
        assertEquals(app.getString(R.string.fill_all_fields), addNoteOk(dialog, R.id.add_note_attentionTV));
        name.setText("a/b");
        // The refused character is appended in quotes, so "a/b" gives the illegal_filename text
        // followed by a space and "/" in double quotes.
        assertEquals(app.getString(R.string.illegal_filename) + " \"/\"", addNoteOk(dialog, R.id.add_note_attentionTV));
        // The two escapes form one surrogate pair, a single character outside the Basic
        // Multilingual Plane; the dialog strips it, keeps the trailing space and refuses this
        // press, so the user sees the cleaned name before it is saved.
        name.setText("Shopping \uD83D\uDE00");
        assertEquals(app.getString(R.string.removed_smileys), addNoteOk(dialog, R.id.add_note_attentionTV));
        assertEquals("Shopping ", name.getText().toString());
        assertTrue(dialog.isShowing());

        name.setText("Shopping");
        // A plain name now passes: the dialog closes, the note appears in the list and the note
        // screen is started for a result.
        addNoteOk(dialog, R.id.add_note_attentionTV);
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("Shopping"), titles(list(main)));
        // The started intent's filename is the only link to the new file, so it serves both to
        // read the file back and to open the note screen.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        String filename = open.getStringExtra(NoteShowActivity.EXTRA_FILENAME);
        NoteHolder2 saved = new NoteHolder2(new File(notes, filename));
        assertEquals("Shopping", saved.getTitle());
        // No password was chosen in this dialog, so the note is stored unlocked.
        assertFalse(saved.isLocked());

        NoteShowActivity show = Robolectric.buildActivity(NoteShowActivity.class, open).setup().get();
        assertEquals("Shopping", show.getSupportActionBar().getTitle());
    }

    @Test
    public void createsALockedNoteOnceThePasswordsMatchAndOpensItWithThatPassword() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) dialog();
        ((EditText) dialog.findViewById(R.id.name_EditText)).setText("Bank");
        ((CheckBox) dialog.findViewById(R.id.usePW_cb)).setChecked(true);
        // The outcome of this press, with the password box ticked and no password typed yet, is
        // not checked; the steps below carry on in the same dialog.
        addNoteOk(dialog, R.id.add_note_attentionTV);
        ((EditText) dialog.findViewById(R.id.user_EditText)).setText("me");
        ((EditText) dialog.findViewById(R.id.pw_EditText)).setText("secret");
        ((EditText) dialog.findViewById(R.id.pwRepeat_EditText)).setText("secrets");
        // "secret" and "secrets" differ by one letter, and the complaint shows in the second
        // attention view, the one used by the password part of the dialog.
        assertEquals(app.getString(R.string.pw_not_equal), addNoteOk(dialog, R.id.add_note_attentionTV2));
        ((EditText) dialog.findViewById(R.id.pwRepeat_EditText)).setText("secret");
        addNoteOk(dialog, R.id.add_note_attentionTV2);
        assertFalse(dialog.isShowing());

        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        // The chosen password travels in the start intent, so the note screen can decrypt the note
        // without asking for it again.
        assertEquals("secret", open.getStringExtra(NoteShowActivity.EXTRA_PASSWORD));
        NoteHolder2 saved = new NoteHolder2(new File(notes, open.getStringExtra(NoteShowActivity.EXTRA_FILENAME)));
        assertTrue(saved.isLocked());
        // The file accepts only the chosen password, and the freshly created note's content is
        // empty.
        assertFalse(saved.testPassword("secrets"));
        assertEquals("", saved.getContent("secret"));

        NoteShowActivity show = Robolectric.buildActivity(NoteShowActivity.class, open).setup().get();
        // Waits until no dialog is showing, then checks the screen stayed open; on a read error it
        // closes instead, as the broken-file and stale-password tests show.
        waitUntil(() -> !dialog().isShowing());
        assertFalse(show.isFinishing());
        assertEquals("me", show.getSupportActionBar().getSubtitle());
    }

    /** Opens the first row of the list and returns the started note screen. */
    NoteShowActivity openFirstRow(MainActivity main) {
        // Clicking a row of an unlocked note starts the note screen for a result straight away; a
        // locked note's row shows a login dialog first, so this helper suits only unlocked notes.
        rows(list(main)).get(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(NoteShowActivity.class, open).setup().get();
    }

    /** Saves with the FAB and hands the result back to the list. */
    Intent saveAndReturn(NoteShowActivity show, MainActivity main) {
        // The FAB saves the note and closes the screen; closing is waited for rather than asserted
        // at once.
        show.findViewById(R.id.fab).performClick();
        waitUntil(show::isFinishing);
        Intent result = shadowOf(show).getResultIntent();
        // Robolectric does not deliver one built activity's result to another, so the result is
        // handed to the list by hand, with the request code the list uses for opening notes.
        main.onActivityResult(MainActivity.OPEN_NOTE_REQUEST_CODE, Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void editsAndSavesAnUnlockedNoteAndTheRowShowsTheNewPreview() throws Exception {
        new NoteHolder2("Diary", "me", "old text", 0).save(app);
        MainActivity main = start();
        NoteShowActivity show = openFirstRow(main);
        EditText text = show.findViewById(R.id.editText);
        assertEquals("old text", text.getText().toString());
        assertEquals("Diary", show.getSupportActionBar().getTitle());
        assertEquals("me", show.getSupportActionBar().getSubtitle());

        text.setText("new text");
        // The result action "NOTE_CHANGED" tells the list that a note was edited, after which the
        // first row's preview shows the new text.
        assertEquals("NOTE_CHANGED", saveAndReturn(show, main).getAction());
        TextView preview = rows(list(main)).get(0).findViewById(R.id.previewTV);
        assertEquals("new text", preview.getText().toString());
    }

    @Test
    public void backWithUnsavedTextAsksToDiscard() throws Exception {
        new NoteHolder2("Diary", "me", "old text", 0).save(app);
        NoteShowActivity show = openFirstRow(start());
        ((EditText) show.findViewById(R.id.editText)).setText("changed");
        // With unsaved edits, back does not close the screen but asks first; the positive button
        // of that dialog discards the edit and closes the screen.
        show.onBackPressed();
        assertFalse(show.isFinishing());
        AlertDialog ask = (AlertDialog) dialog();
        assertTrue(text(ask).contains(app.getString(R.string.realy_dismis_changes)));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(show.isFinishing());
    }

    @Test
    public void opensALockedNoteOnlyWithItsPasswordAndSavesItEncrypted() throws Exception {
        new NoteHolder2("Bank", "me", "pin 1234", "secret", 0).save(app);
        MainActivity main = start();
        // A locked note's row opens a login dialog titled with the open_note text and the note's
        // name and pre-filled with its username, instead of starting the note screen.
        rows(list(main)).get(0).performClick();
        AlertDialog login = (AlertDialog) dialog();
        assertEquals(app.getString(R.string.open_note) + ": Bank", ((TextView) login.findViewById(R.id.titleTV)).getText().toString());
        assertEquals("me", ((EditText) login.findViewById(R.id.user_EditText)).getText().toString());

        ((EditText) login.findViewById(R.id.pw_EditText)).setText("wrong");
        // A wrong password shows the attention view and keeps the login dialog open for another
        // try.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_attentionTV).getVisibility());
        assertTrue(login.isShowing());

        ((EditText) login.findViewById(R.id.pw_EditText)).setText("secret");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the right password the note screen is started; the start is waited for rather than
        // expected at once.
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        NoteShowActivity show = Robolectric.buildActivity(NoteShowActivity.class, open).setup().get();
        EditText text = show.findViewById(R.id.editText);
        // The decrypted text is waited for rather than checked once right after setup().
        waitUntil(() -> text.getText().toString().equals("pin 1234"));

        text.setText("pin 4321");
        String filename = saveAndReturn(show, main).getStringExtra(NoteShowActivity.EXTRA_FILENAME);
        NoteHolder2 saved = new NoteHolder2(new File(notes, filename));
        assertTrue(saved.isLocked());
        // The stored content is encrypted: the new digits do not appear in it as plain text, yet
        // the password decrypts it to the edited text.
        assertFalse(saved.getEncryptedContent().contains("4321"));
        assertEquals("pin 4321", saved.getContent("secret"));
    }

    /**
     * Expects the menu item to open an AlertDialog with a changeSth_EditText field; the value is
     * typed there, confirmed with OK, and queued work is run.
     */
    void menuEdit(NoteShowActivity show, int item, String value) {
        shadowOf(show).clickMenuItem(item);
        AlertDialog edit = (AlertDialog) dialog();
        ((EditText) edit.findViewById(R.id.changeSth_EditText)).setText(value);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void noteMenuRenamesChangesTheUsernameAndPicksAColourStoredOnSave() throws Exception {
        new NoteHolder2("Old", "me", "text", 0).save(app);
        MainActivity main = start();
        NoteShowActivity show = openFirstRow(main);
        // Name and username changes show in the action bar at once; the file is checked for them
        // after the save below.
        menuEdit(show, R.id.change_name_mI, "New");
        menuEdit(show, R.id.change_username_mI, "you");
        assertEquals("New", show.getSupportActionBar().getTitle());
        assertEquals("you", show.getSupportActionBar().getSubtitle());

        shadowOf(show).clickMenuItem(R.id.note_show_color_select);
        // The picker is shown through a fragment transaction, which must be executed before the
        // tag "color_dialog_test" can find it.
        show.getFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) show.getFragmentManager().findFragmentByTag("color_dialog_test");
        // Child 2 of the picker's grid is its third swatch; the assertion at the end ties it to
        // index 2 of getAvailableColors, the picker adding one swatch per colour in array order.
        find(picker.getDialog().getWindow().getDecorView(), GridLayout.class).getChildAt(2).performClick();
        idle();

        NoteHolder2 saved = new NoteHolder2(new File(notes, saveAndReturn(show, main).getStringExtra(NoteShowActivity.EXTRA_FILENAME)));
        assertEquals("New", saved.getTitle());
        assertEquals("you", saved.getUsername());
        assertEquals(MaterialColorPickerDialog.getAvailableColors(app)[2], saved.getColor());
        // The list shows the new title once the result has been handed back to it.
        assertEquals(Collections.singletonList("New"), titles(list(main)));
    }

    @Test
    public void changingThePasswordReencryptsAndAnEmptyOneUnlocksOnSave() throws Exception {
        // The note screen is opened directly with the password in its intent, bypassing the list
        // and its login dialog; no result is handed to a list in this test.
        NoteHolder2 note = new NoteHolder2("Bank", "me", "pin", "old", 0);
        note.save(app);
        File file = new File(notes, note.getFilename());
        Intent open = new Intent(app, NoteShowActivity.class).putExtra(NoteShowActivity.EXTRA_FILENAME, note.getFilename());

        NoteShowActivity show = Robolectric.buildActivity(NoteShowActivity.class, new Intent(open).putExtra(NoteShowActivity.EXTRA_PASSWORD, "old")).setup().get();
        waitUntil(() -> ((EditText) show.findViewById(R.id.editText)).getText().toString().equals("pin"));
        // After the password is changed to "new" and the note saved, the file must reject "old"
        // and decrypt with "new", so saving re-encrypts the content.
        menuEdit(show, R.id.change_pw_mI, "new");
        show.findViewById(R.id.fab).performClick();
        waitUntil(show::isFinishing);
        assertFalse(new NoteHolder2(file).testPassword("old"));
        assertEquals("pin", new NoteHolder2(file).getContent("new"));

        NoteShowActivity again = Robolectric.buildActivity(NoteShowActivity.class, new Intent(open).putExtra(NoteShowActivity.EXTRA_PASSWORD, "new")).setup().get();
        waitUntil(() -> ((EditText) again.findViewById(R.id.editText)).getText().toString().equals("pin"));
        // An empty new password unlocks the note on save, after which getContent() without a
        // password returns the text.
        menuEdit(again, R.id.change_pw_mI, "");
        again.findViewById(R.id.fab).performClick();
        waitUntil(again::isFinishing);
        assertFalse(new NoteHolder2(file).isLocked());
        assertEquals("pin", new NoteHolder2(file).getContent());
    }

    @Test
    public void noteMenuSharesTheTextAndDeletesTheNoteIntoTheTrash() throws Exception {
        new NoteHolder2("Recipe", "me", "flour", 0).save(app);
        MainActivity main = start();
        NoteShowActivity show = openFirstRow(main);

        // Sharing wraps an intent in a chooser; the inner intent carries the note's content as its
        // text and its title as its subject.
        shadowOf(show).clickMenuItem(R.id.shareNote_mI);
        Intent chooser = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("flour", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Recipe", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Deleting from the menu closes the screen at once with the action "FILE_DELETE_ACTION"
        // and the filename; the file checks follow handing that result to the list.
        shadowOf(show).clickMenuItem(R.id.delete_mI);
        assertTrue(show.isFinishing());
        Intent result = shadowOf(show).getResultIntent();
        assertEquals("FILE_DELETE_ACTION", result.getAction());
        main.onActivityResult(MainActivity.OPEN_NOTE_REQUEST_CODE, Activity.RESULT_OK, result);
        String filename = result.getStringExtra(NoteShowActivity.EXTRA_FILENAME);
        assertFalse(new File(notes, filename).exists());
        // The deleted note goes to the trash folder under the same filename rather than vanishing.
        assertTrue(new File(App.getTrashFolder(app), filename).exists());
        assertEquals(Collections.emptyList(), titles(list(main)));
    }

    @Test
    public void rowDeleteMovesTheNoteToTheTrashAndUndoBringsItBack() throws Exception {
        NoteHolder2 note = new NoteHolder2("Temp", "", "x", 0);
        note.save(app);
        File inNotes = new File(notes, note.getFilename());
        File inTrash = new File(App.getTrashFolder(app), note.getFilename());
        MainActivity main = start();

        // The row's delete button acts at once, with no confirmation: the file moves to the trash
        // and its row leaves the list.
        rows(list(main)).get(0).findViewById(R.id.deleteNoteCardBtn).performClick();
        assertFalse(inNotes.exists());
        assertTrue(inTrash.exists());
        assertEquals(Collections.emptyList(), titles(list(main)));

        // The snackbar's undo button appears after the click, so it is waited for; pressing it
        // moves the file back from the trash and lists the note again.
        waitUntil(() -> main.findViewById(R.id.snackbar_action) != null);
        main.findViewById(R.id.snackbar_action).performClick();
        assertTrue(inNotes.exists());
        assertFalse(inTrash.exists());
        assertEquals(Collections.singletonList("Temp"), titles(list(main)));
    }

    @Test
    public void searchFiltersAsTypedAndBySearchIntentAndBackLeavesIt() throws Exception {
        for (String title : new String[]{"Apple pie", "banana", "Pineapple"}) {
            new NoteHolder2(title, "", "", 0).save(app);
        }
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        // Opening the search field and typing without submitting filters as typed; "APP" matches
        // "Apple pie" and "Pineapple" but not "banana", so the match ignores case and may lie
        // inside the title.
        main.searchView.setIconified(false);
        main.searchView.setQuery("APP", false);
        assertEquals(Arrays.asList("Apple pie", "Pineapple"), titles(list(main)));

        // A search intent delivered to the running activity replaces the typed query, filters by
        // "ban" and puts the search text with the quoted query into the collapsing toolbar's
        // title.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "ban"));
        assertEquals(Collections.singletonList("banana"), titles(list(main)));
        CollapsingToolbarLayout toolbar = main.findViewById(R.id.toolbar_layout);
        assertEquals(app.getString(R.string.search) + " \"ban\"", toolbar.getTitle().toString());

        // During a search, back ends the search and lists all three notes again instead of closing
        // the list.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(Arrays.asList("Apple pie", "banana", "Pineapple"), titles(list(main)));
    }

    Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, query);
    }

    /** The results with the query in the title and the up button, until back lists all notes again. */
    void showsSearchUntilBack(MainActivity main, String query, String result) {
        assertEquals(Collections.singletonList(result), titles(list(main)));
        CollapsingToolbarLayout toolbar = main.findViewById(R.id.toolbar_layout);
        assertEquals(app.getString(R.string.search) + " \"" + query + "\"", toolbar.getTitle().toString());
        // The up arrow must be shown during a search, checked through the DISPLAY_HOME_AS_UP bit
        // of the action bar's display options.
        assertNotEquals(0, main.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // The two notes saved by the calling test are both listed again after back.
        assertEquals(Arrays.asList("banana", "Pineapple"), titles(list(main)));
    }

    @Test
    public void aSearchIntentAtLaunchOrWithTheSearchFieldClosedShowsTheResultsUntilBack() throws Exception {
        for (String title : new String[]{"banana", "Pineapple"}) {
            new NoteHolder2(title, "", "", 0).save(app);
        }
        // The first search intent arrives at launch and the second through newIntent while the
        // search field was never opened; both must show the results until back.
        var controller = Robolectric.buildActivity(MainActivity.class, search("ban")).setup();
        showsSearchUntilBack(controller.get(), "ban", "banana");
        controller.newIntent(search("pine"));
        showsSearchUntilBack(controller.get(), "pine", "Pineapple");
    }

    @Test
    public void sharedTextBecomesANewNoteThatIsListedAndOpened() throws Exception {
        // Plain text shared at launch becomes a note titled with the imported_note string and
        // holding the text, which is listed and opened at once.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        String title = app.getString(R.string.imported_note);
        assertEquals(Collections.singletonList(title), titles(list(main)));
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        NoteHolder2 saved = new NoteHolder2(new File(notes, open.getStringExtra(NoteShowActivity.EXTRA_FILENAME)));
        assertEquals(title, saved.getTitle());
        assertEquals("shared words", saved.getContent());
    }

    @Test
    public void deletingAndUndoingDuringASearchHitTheRightNotes() throws Exception {
        // With the query "x" only "xa" and "xb" match, so row 0 below is "xa".
        for (String title : new String[]{"ab", "xa", "xb"}) {
            new NoteHolder2(title, "", "", 0).save(app);
        }
        MainActivity main = start();
        main.searchView.setIconified(false);
        main.searchView.setQuery("x", false);
        assertEquals(Arrays.asList("xa", "xb"), titles(list(main)));

        rows(list(main)).get(0).findViewById(R.id.deleteNoteCardBtn).performClick();
        assertEquals(Collections.singletonList("xb"), titles(list(main)));
        waitUntil(() -> main.findViewById(R.id.snackbar_action) != null);
        main.findViewById(R.id.snackbar_action).performClick();
        // Undo puts "xa" back at the end of the filtered list rather than in its sorted place, so
        // row 1 is now "xa".
        assertEquals(Arrays.asList("xb", "xa"), titles(list(main)));

        // Opening and deleting row 1 must hit "xa" despite the reordering; the trash then holds
        // exactly one file, since the undo had already taken the first deletion back out.
        rows(list(main)).get(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        NoteShowActivity show = Robolectric.buildActivity(NoteShowActivity.class, open).setup().get();
        shadowOf(show).clickMenuItem(R.id.delete_mI);
        main.onActivityResult(MainActivity.OPEN_NOTE_REQUEST_CODE, Activity.RESULT_OK, shadowOf(show).getResultIntent());
        assertEquals(Collections.singletonList("xb"), titles(list(main)));
        String[] trashed = App.getTrashFolder(app).list();
        assertEquals(1, trashed.length);
        assertEquals("xa", new NoteHolder2(new File(App.getTrashFolder(app), trashed[0])).getTitle());
    }

    @Test
    public void aPasswordThatDoesNotDecryptTheNoteShowsAnErrorAndCloses() throws Exception {
        NoteHolder2 note = new NoteHolder2("Bank", "me", "pin", "secret", 0);
        note.save(app);
        // "stale" is not the note's password: opening with it shows the error_while_reading
        // dialog, and confirming it closes the screen with the editor left empty.
        Intent open = new Intent(app, NoteShowActivity.class).putExtra(NoteShowActivity.EXTRA_FILENAME, note.getFilename())
                .putExtra(NoteShowActivity.EXTRA_PASSWORD, "stale");
        NoteShowActivity show = Robolectric.buildActivity(NoteShowActivity.class, open).setup().get();
        waitUntil(() -> text(dialog()).contains(app.getString(R.string.error_while_reading)));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(show.isFinishing());
        assertEquals("", ((EditText) show.findViewById(R.id.editText)).getText().toString());
    }
}
