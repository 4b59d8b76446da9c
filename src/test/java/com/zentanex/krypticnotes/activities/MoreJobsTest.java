/*
 * Robolectric tests for the app's other screens: the trash, main and display settings, local
 * backup, conversion of legacy .krptd files, search suggestions, the per-note sync switch and the
 * purchase screen. setUp only makes sure the notes folder exists, and each test builds the
 * activities it needs. next() follows the intent that one activity started, so a test can move
 * from settings to the screen it opened. Most results are checked on files and settings on disk.
 * Tests restart MainActivity with pause().resume() whenever its list must reflect changes made
 * elsewhere.
 */
package com.zentanex.krypticnotes.activities;

import static com.zentanex.krypticnotes.Robo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.SwitchPreference;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zentanex.krypticnotes.App;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.in_app_billing.PurchaseActivity;
import com.zentanex.krypticnotes.in_app_billing.PurchasedItemWhitelist;
import com.zentanex.krypticnotes.legacy.dropbox.DBBlockedList;
import com.zentanex.krypticnotes.local_backup.LocalBackupHandler;
import com.zentanex.krypticnotes.note_list.NoteHolder2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
    Application app;
    /**
     * The app's notes folder, where saved and imported notes are looked up.
     */
    File notes;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notes = App.getNotesFolder(app);
        notes.mkdirs();
    }

    ActivityController<MainActivity> startMain() {
        // Idles after setup so work posted during startup, such as imports and dialogs, finishes
        // before the caller asserts.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    MainSettingsActivity startSettings() {
        return Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
    }

    /** Starts the activity that the given one started last. */
    <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // Reads the most recent intent the activity started. The target class is checked, and the
        // intent is passed on so its extras reach the new activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void trashListsNotesRestoresThemAndDeletesForGood() throws Exception {
        File trash = App.getTrashFolder(app);
        trash.mkdirs();
        NoteHolder2 keep = new NoteHolder2("Keep", "", "k", 0);
        NoteHolder2 drop = new NoteHolder2("Drop", "", "d", 0);
        keep.save(trash);
        drop.save(trash);
        // Three notes go into the trash, and only Drop stays there to the end.
        new NoteHolder2("Kept too", "", "", 0).save(trash);
        ActivityController<MainActivity> main = startMain();

        // The deleted_notes preference must open DeletedNotesActivity.
        DeletedNotesActivity deleted = next(startSettingsClicking("deleted_notes"), DeletedNotesActivity.class);
        // The empty-trash text stays hidden while the trash holds notes.
        assertEquals(View.INVISIBLE, deleted.findViewById(R.id.deleted_notes_centerTV).getVisibility());
        ListView listView = deleted.findViewById(R.id.deletedNotesListView);
        List<String> titles = new ArrayList<>();
        // Titles are collected first because the adapter's order is not assumed; indexOf then
        // finds each note's position.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) titles.add(((NoteHolder2) listView.getAdapter().getItem(i)).getTitle());
        assertEquals(3, titles.size());
        // The second restore starts while the first row still fades out.
        for (String title : new String[]{"Keep", "Kept too"}) {
            // Each call builds a fresh row for the position, with no view to reuse, and clicks its
            // restore button.
            listView.getAdapter().getView(titles.indexOf(title), null, listView).findViewById(R.id.restoreBtn).performClick();
        }
        assertTrue(new File(notes, keep.getFilename()).exists());
        assertFalse(new File(trash, keep.getFilename()).exists());
        // Pausing and resuming makes MainActivity reload its list, so the restored notes appear.
        main.pause().resume();
        assertEquals(Arrays.asList("Keep", "Kept too"), titles(main.get().findViewById(R.id.notes_recyclerview)));

        // Only Drop is left once the two restores have finished.
        assertEquals(1, listView.getAdapter().getCount());
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.deleted_item_remove_btn).performClick();
        AlertDialog sure = (AlertDialog) dialog();
        assertTrue(text(sure).contains(app.getString(R.string.are_u_sure)));
        // The file survives until the confirmation dialog is accepted.
        assertTrue(new File(trash, drop.getFilename()).exists());
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(trash, drop.getFilename()).exists());
        assertFalse(new File(notes, drop.getFilename()).exists());
        assertEquals(View.VISIBLE, deleted.findViewById(R.id.deleted_notes_centerTV).getVisibility());
        deleted.onBackPressed();
        // Going back sets RELOAD_ALL_ACTION as the result so the caller reloads every note.
        assertEquals(MainSettingsActivity.RELOAD_ALL_ACTION, shadowOf(deleted).getResultIntent().getAction());
    }

    MainSettingsActivity startSettingsClicking(String key) {
        MainSettingsActivity settings = startSettings();
        clickPreference(settings, key);
        return settings;
    }

    @Test
    public void trashNamesFilesThatAreNotNotesAndDeletesThemAndShowsTheEmptyText() throws Exception {
        File trash = App.getTrashFolder(app);
        trash.mkdirs();
        File broken = new File(trash, "broken.json");
        DataOptions.saveFile(broken, "no note");
        DeletedNotesActivity deleted = Robolectric.buildActivity(DeletedNotesActivity.class).setup().get();
        // A trash file that is not a note is named in a dialog, and the empty text shows because
        // no readable note is left.
        AlertDialog dialog = (AlertDialog) dialog();
        assertTrue(text(dialog).contains("broken.json"));
        assertEquals(View.VISIBLE, deleted.findViewById(R.id.deleted_notes_centerTV).getVisibility());
        // Accepting the dialog deletes the unreadable file.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(broken.exists());
    }

    @Test
    public void settingsOpenTheirScreensAndLinks() {
        MainSettingsActivity settings = startSettings();
        CheckBoxPreference backup = (CheckBoxPreference) settings.findPreference("backup_local");
        // Local backup is offered disabled here, with a summary containing "not supported".
        assertFalse(backup.isEnabled());
        assertTrue(backup.getSummary().toString().contains("not supported"));
        assertTrue(settings.findPreference("connect_db") instanceof CheckBoxPreference);

        clickPreference(settings, "button_ui_category_key");
        Intent ui = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainSettingsUISubActvity.class.getName(), ui.getComponent().getClassName());
        // Settings pass dbFeatureEnabled to the display screen; here it is false.
        assertFalse(ui.getBooleanExtra("dbFeatureEnabled", true));

        clickPreference(settings, "privacy_policy");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        clickPreference(settings, "show_db_account_details");
        waitUntil(() -> settings.findViewById(R.id.snackbar_text) != null);
        // Asking for account details while not connected shows not_connected in a snackbar.
        assertEquals(app.getString(R.string.not_connected), ((TextView) settings.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void listDisplaySettingsHidePartsOfTheRowsAndKeepPullToRefreshOff() throws Exception {
        // Saves a note with user "me" and the opaque green color 0xFF00FF00, so every optional
        // part of the row has something to show.
        new NoteHolder2("Shopping", "me", "milk", 0xFF00FF00).save(app);
        ActivityController<MainActivity> main = startMain();
        View row = rows(main.get().findViewById(R.id.notes_recyclerview)).get(0);
        int[] parts = {R.id.previewLayout, R.id.note_user, R.id.note_filesize};
        for (int part : parts) assertEquals(View.VISIBLE, row.findViewById(part).getVisibility());
        assertEquals(0xFF00FF00, ((ColorDrawable) row.findViewById(R.id.colorIV).getBackground()).getColor());

        // dbFeatureEnabled true keeps use_swipe_down_gesture enabled, so clicking it has an
        // effect; without the extra it is disabled, as the next test shows.
        Intent open = new Intent(app, MainSettingsUISubActvity.class).putExtra("dbFeatureEnabled", true);
        MainSettingsUISubActvity ui = Robolectric.buildActivity(MainSettingsUISubActvity.class, open).setup().get();
        // Each click toggles one boolean preference, and all of them start on.
        for (String key : new String[]{"show_preview", "show_userName", "show_filesize", "show_colors_in_list", "use_swipe_down_gesture"}) {
            clickPreference(ui, key);
        }
        main.pause().resume();
        row = rows(main.get().findViewById(R.id.notes_recyclerview)).get(0);
        for (int part : parts) assertEquals(View.GONE, row.findViewById(part).getVisibility());
        // With colors hidden, the color bar's drawable reports color 0 instead of the note's
        // color.
        assertEquals(0, ((ColorDrawable) row.findViewById(R.id.colorIV).getBackground()).getColor());

        main.get().onLoggedIn("DROPBOX");
        // Logging in does not turn pull-to-refresh back on once its setting is off.
        assertFalse(main.get().mySwipeRefreshLayout.isEnabled());
    }

    @Test
    public void pullToRefreshSettingIsUsableOnlyWithDropbox() {
        MainSettingsUISubActvity ui = Robolectric.buildActivity(MainSettingsUISubActvity.class).setup().get();
        assertFalse(ui.findPreference("use_swipe_down_gesture").isEnabled());
        assertTrue(ui.findPreference("show_preview").isEnabled());
    }

    File backupDir(String name) {
        return new File(LocalBackupHandler.getBackupDir(app), name);
    }

    /**
     * Turns the backup setting on and mounts external storage. The write permission is granted
     * only when asked, so the false case runs the denial path.
     */
    void enableLocalBackup(boolean permitted) {
        DataOptions.editBooleanSetting("backup_local", true, app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void localBackupMirrorsNotesAddedChangedAndDeletedInTheApp() throws Exception {
        enableLocalBackup(true);
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.fab).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        File mirror = new File(backupDir("Backups"), open.getStringExtra(NoteShowActivity.EXTRA_FILENAME));
        assertTrue(mirror.exists());

        NoteShowActivity show = Robolectric.buildActivity(NoteShowActivity.class, open).setup().get();
        ((EditText) show.findViewById(R.id.editText)).setText("changed");
        show.findViewById(R.id.fab).performClick();
        waitUntil(show::isFinishing);
        // The result is passed to MainActivity by hand, because Robolectric does not deliver
        // results between activities built separately.
        main.get().onActivityResult(MainActivity.OPEN_NOTE_REQUEST_CODE, android.app.Activity.RESULT_OK, shadowOf(show).getResultIntent());
        assertEquals("changed", new NoteHolder2(mirror).getContent());

        // Deleting the note from its card also deletes the mirror.
        rows(main.get().findViewById(R.id.notes_recyclerview)).get(0).findViewById(R.id.deleteNoteCardBtn).performClick();
        assertFalse(mirror.exists());
    }

    @Test
    public void localBackupImportsNotesAndLegacyFilesFromToImportAndRejectsOthers() throws Exception {
        enableLocalBackup(true);
        NoteHolder2 existing = new NoteHolder2("Existing", "", "", 0);
        existing.save(app);
        File toImport = backupDir("ToImport");
        toImport.mkdirs();
        // The backup file has the same file name as the existing note but a different title, so
        // the import must not overwrite that note.
        DataOptions.saveFile(new File(toImport, existing.getFilename()), new NoteHolder2("From backup", "", "b", 0).toString());
        DataOptions.saveFile(new File(toImport, "Old.krptd"), "old text", "", "", 1L, 0, app, false);
        // A .png file and a .json file that is not a note are both expected to be rejected.
        DataOptions.saveFile(new File(toImport, "photo.png"), "png");
        DataOptions.saveFile(new File(toImport, "broken.json"), "no note");

        ActivityController<MainActivity> main = startMain();
        waitUntil(() -> titles(main.get().findViewById(R.id.notes_recyclerview)).size() == 3);
        assertEquals(Arrays.asList("Existing", "From backup", "Old"), titles(main.get().findViewById(R.id.notes_recyclerview)));
        // Three files means the backup note was added under a new file name, while the existing
        // note keeps the title "Existing".
        assertEquals(3, notes.list().length);
        assertEquals("Existing", new NoteHolder2(new File(notes, existing.getFilename())).getTitle());
        assertTrue(new File(backupDir("Rejected Notes"), "photo.png").exists());
        assertTrue(new File(backupDir("Rejected Notes"), "broken.json").exists());
        assertTrue(new File(backupDir("Rejected Notes"), "READ_ME.txt").exists());
        // Files in ToImport are moved out, imported or rejected, leaving only a READ_ME.txt.
        assertEquals(Collections.singletonList("READ_ME.txt"), Arrays.asList(toImport.list()));
    }

    @Test
    public void localBackupWithoutPermissionIsTurnedOffWithADialog() {
        enableLocalBackup(false);
        startMain();
        // With no storage permission, startup switches local backup off and explains this in a
        // dialog.
        waitUntil(() -> !DataOptions.backupLocal(app));
        assertTrue(text(dialog()).contains(app.getString(R.string.local_backup_denied_title)));
    }

    @Test
    public void legacyFilesBecomeJsonNotesAtStartAndMalformedOnesAreReported() throws Exception {
        File files = app.getFilesDir();
        // A legacy file with user "me", password "pw" and color 0xFF123456; Plain below has no
        // password.
        DataOptions.saveFile(new File(files, "Diary.krptd"), "dear diary\nline two", "me", "pw", 1L, 0xFF123456, app, false);
        DataOptions.saveFile(new File(files, "Plain.krptd"), "plain", "", "", 1L, 0xFF654321, app, false);
        DataOptions.saveFile(new File(files, "Broken.krptd"), "broken");
        DataOptions.writeFile("advicedUserToRestorePurchases.log", "", app);

        MainActivity main = startMain().get();
        assertEquals(Arrays.asList("Diary", "Plain"), titles(main.findViewById(R.id.notes_recyclerview)));
        // No .krptd file remains, including Broken.krptd, which shows only in a toast.
        assertEquals(0, DataOptions.getKrpdtFiles(app).length);
        assertTrue(text(dialog()).contains(app.getString(R.string.legacy_files_imported_title)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Broken.krptd"));

        List<NoteHolder2> imported = new ArrayList<>();
        for (File file : notes.listFiles()) imported.add(new NoteHolder2(file));
        // Sorted by title because listFiles returns files in no fixed order.
        imported.sort((a, b) -> a.getTitle().compareTo(b.getTitle()));
        NoteHolder2 diary = imported.get(0);
        assertTrue(diary.isLocked());
        assertEquals("me", diary.getUsername());
        assertEquals(0xFF123456, diary.getColor());
        // The password-protected import is read with "pw". The content gains a trailing newline:
        // "dear diary\nline two" becomes "dear diary\nline two\n".
        assertEquals("dear diary\nline two\n", diary.getContent("pw"));
        assertFalse(imported.get(1).isLocked());
        assertEquals("plain\n", imported.get(1).getContent());
    }

    @Test
    public void searchSuggestionsListMatchingLegacyFilesWithTheirLockIcon() throws Exception {
        File files = app.getFilesDir();
        DataOptions.saveFile(new File(files, "Banking.krptd"), "", "", "pw", 1L, 0, app, false);
        DataOptions.saveFile(new File(files, "Urban.krptd"), "", "", "", 1L, 0, app, false);
        DataOptions.saveFile(new File(files, "Bank notes.txt"), "x");
        // The suggestion query "BAN" matches Banking.krptd and Urban.krptd regardless of case;
        // Bank notes.txt is not a .krptd file and is left out.
        Uri uri = Uri.parse("content://com.zentanex.krypticnotes.note_list.NoteSearchSuggestionProvider/notes/search_suggest_query/BAN");
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            // Column 1 holds the suggestion text and column 2 the icon resource id; the query
            // column repeats the file name.
            while (cursor.moveToNext()) rows.add(cursor.getString(1) + " " + cursor.getInt(2) + " "
                    + cursor.getString(cursor.getColumnIndex(android.app.SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        // The file with password "pw" gets appicon, and the one without a password gets the
        // open-lock icon.
        assertEquals(Arrays.asList("Banking.krptd " + R.drawable.appicon + " Banking.krptd",
                "Urban.krptd " + R.drawable.ic_lock_open_black_48dp + " Urban.krptd"), rows);
    }

    @Test
    public void perNoteSyncSwitchShowsAndTogglesTheBlockedMarker() {
        // The file name need not exist; the screen only reads and writes its entry in
        // DBBlockedList.
        Intent open = new Intent(app, inNoteSettingsActivity.class).putExtra(inNoteSettingsActivity.EXTRA_FILENAME, "a.json");
        inNoteSettingsActivity settings = Robolectric.buildActivity(inNoteSettingsActivity.class, open).setup().get();
        SwitchPreference sync = (SwitchPreference) settings.findPreference("synch_note");
        // Checked means the file is not on the blocked list.
        assertTrue(sync.isChecked());
        // Each click moves the file onto or off the blocked list.
        clickPreference(settings, "synch_note");
        assertTrue(DBBlockedList.isBlocked("a.json", app));
        clickPreference(settings, "synch_note");
        assertFalse(DBBlockedList.isBlocked("a.json", app));

        DBBlockedList.addFile("a.json", app);
        // A fresh screen reads the list on start, so a file blocked elsewhere shows unchecked.
        settings = Robolectric.buildActivity(inNoteSettingsActivity.class, open).setup().get();
        assertFalse(((SwitchPreference) settings.findPreference("synch_note")).isChecked());
    }

    @Test
    public void purchaseScreenSaysBillingIsUnavailableAndNothingIsPaid() throws Exception {
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Billing is unavailable here, so the retry button appears and a snackbar states the
        // error.
        waitUntil(() -> purchase.findViewById(R.id.retryBtn).getVisibility() == View.VISIBLE);
        waitUntil(() -> purchase.findViewById(R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE),
                ((TextView) purchase.findViewById(R.id.snackbar_text)).getText().toString());
        // Nothing was bought or tried, so fingerprintfeature reports FEATURE_NOT_TRIED.
        assertEquals(PurchasedItemWhitelist.FeatureState.FEATURE_NOT_TRIED, new PurchasedItemWhitelist(app).isFeatureUnlocked("fingerprintfeature"));

        // The help menu item opens a dialog with the purchase_help text.
        shadowOf(purchase).clickMenuItem(R.id.purchaseHelp_mI);
        assertTrue(text(dialog()).contains(app.getString(R.string.purchase_help)));
    }
}
