/*
 * Robolectric tests that drive fingerprint unlock through the note screen and the main list. They
 * cover turning it on from the note's menu, opening a note by scan, falling back to the password,
 * and importing legacy .krptd files marked for fingerprint login. setUp fakes a sensor with
 * hardware and one enrolled fingerprint, a secure keyguard and the fingerprint permission, and
 * saves one locked note that every test starts from. The helpers chain in the order a user acts:
 * openNote or clickNoteInList, then the fingerprint menu item, then startTestFeature on the gate,
 * then scanSucceeds. The sensor shadow throws IllegalStateException when no scan is pending, and
 * the tests use this to check whether the app is still scanning.
 */
package com.zentanex.krypticnotes.activities;

import static com.zentanex.krypticnotes.Robo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.zentanex.krypticnotes.App;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.cryptography.PasswordManager;
import com.zentanex.krypticnotes.fingerprint_helper.FingerprintLoginWhitelist;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.note_list.NoteHolder2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import standins.AndroidKeyStoreProvider;

/**
 * The fingerprint jobs on the host's fingerprint sensor and keyguard and the key store stand-in,
 * behind the app's purchase/trial gate.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintJobsTest {
    Application app;
    /**
     * Shadow of the platform FingerprintManager; tests fire successful or failed scans through it.
     */
    ShadowFingerprintManager sensor;
    /**
     * The locked note the helpers open; reassigned by the no-password test so openNote targets
     * another note.
     */
    NoteHolder2 note;

    /**
     * Configures the sensor, keyguard and permission before any activity is built, because the
     * activities check them when they start.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // One enrolled fingerprint by default; the no-enrolled-fingerprints test drops this to 0.
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // Installs AndroidKeyStoreProvider so the password stored after a scan can be encrypted
        // inside the test JVM.
        AndroidKeyStoreProvider.install();
        DataOptions.writeFile("advicedUserToRestorePurchases.log", "", app);
        App.getNotesFolder(app).mkdirs();
        // The five-argument form gives a note locked with the password "secret"; the four-argument
        // form used later gives one with no password.
        note = new NoteHolder2("Bank", "me", "pin 1234", "secret", 0);
        note.save(app);
    }

    /**
     * Passing null leaves out EXTRA_PASSWORD, so the note opens without a password. The method
     * waits until no dialog is showing, so callers act on a settled screen.
     */
    NoteShowActivity openNote(String password) {
        Intent open = new Intent(app, NoteShowActivity.class).putExtra(NoteShowActivity.EXTRA_FILENAME, note.getFilename());
        if (password != null) open.putExtra(NoteShowActivity.EXTRA_PASSWORD, password);
        NoteShowActivity show = Robolectric.buildActivity(NoteShowActivity.class, open).setup().get();
        waitUntil(() -> dialog() == null || !dialog().isShowing());
        return show;
    }

    MenuItem fingerprintItem(NoteShowActivity show) {
        // The fingerprint item lives in the toolbar's menu, so it is looked up there and not
        // through the activity's options menu.
        return ((Toolbar) show.findViewById(R.id.toolbar)).getMenu().findItem(R.id.fingerprintMi);
    }

    /** The gate's first dialog: its negative button starts the 24-hour test. */
    void startTestFeature() {
        AlertDialog gate = (AlertDialog) dialog();
        // Confirms that the dialog on top is the gate and not the scan dialog before its negative
        // button is clicked.
        assertTrue(text(gate).contains(app.getString(R.string.unlock_fingerprint_feature)));
        gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** A successful scan; the scan dialog reports it 750 ms later. */
    void scanSucceeds(Dialog scan) {
        sensor.authenticationSucceeds();
        // Advances the main looper's clock by the 750 ms delay; without this the scan dialog never
        // reports and stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        waitUntil(() -> !scan.isShowing());
    }

    boolean passwordStored() {
        // True when PasswordManager holds an entry under the note's file name, which is the state
        // a successful enabling scan leaves.
        return new PasswordManager(app).hasPassword(note.getFilename());
    }

    /** Enables fingerprint unlock for the note as a user does, starting the test period. */
    void enableFingerprint() throws Exception {
        NoteShowActivity show = openNote("secret");
        MenuItem item = fingerprintItem(show);
        assertTrue(item.isVisible());
        assertFalse(item.isChecked());
        show.onOptionsItemSelected(item);
        startTestFeature();
        Dialog scan = dialog();
        assertTrue(scan.isShowing());
        scanSucceeds(scan);
        // The item is checked only after the scan result has been handled, not when the menu is
        // tapped.
        waitUntil(item::isChecked);
        // passwords.json keeps the encrypted password under the file name and its IV under
        // "Initialization vectors". The check on the next lines confirms that the plain password
        // "secret" appears nowhere in it.
        JSONObject stored = new JSONObject(DataOptions.readFile(new File(app.getFilesDir(), "passwords.json")));
        assertTrue(stored.has(note.getFilename()));
        assertTrue(stored.getJSONObject("Initialization vectors").has(note.getFilename()));
        assertFalse(stored.toString().contains("secret"));
    }

    @Test
    public void enablingFingerprintStoresThePasswordAfterAScanAndUncheckingRemovesIt() throws Exception {
        enableFingerprint();
        NoteShowActivity show = openNote("secret");
        MenuItem item = fingerprintItem(show);
        assertTrue(item.isChecked());
        // Unchecking needs no scan: one selection clears the item and the stored entry.
        show.onOptionsItemSelected(item);
        assertFalse(item.isChecked());
        assertFalse(passwordStored());
    }

    MainActivity clickNoteInList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 0 is the Bank note, the only note in the list.
        rows(main.findViewById(R.id.notes_recyclerview)).get(0).performClick();
        return main;
    }

    @Test
    public void aScanOpensTheNoteWithTheStoredPasswordAndAFailedOneOpensNothing() throws Exception {
        enableFingerprint();
        MainActivity main = clickNoteInList();
        Dialog scan = dialog();
        // A failed scan only changes the dialog's status text and starts no activity.
        sensor.authenticationFails();
        assertEquals(app.getString(R.string.fingerprint_not_recognized),
                ((TextView) scan.findViewById(R.id.FingerprintDialogauthenticationTV)).getText().toString());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        sensor.authenticationSucceeds();
        // The result waits for the main thread, which runs only when the test lets it.
        Thread.sleep(1000);
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        waitUntil(() -> !scan.isShowing() && shadowOf(main).peekNextStartedActivityForResult() != null);
        // The password handed to NoteShowActivity comes from the stored entry, so it must equal
        // "secret".
        assertEquals("secret", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra(NoteShowActivity.EXTRA_PASSWORD));
    }

    @Test
    public void usePasswordInTheScanDialogFallsBackToThePasswordDialog() throws Exception {
        enableFingerprint();
        clickNoteInList();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // loginviewSwitcher is present only in the password dialog, which identifies that dialog.
        assertNotNull(dialog().findViewById(R.id.loginviewSwitcher));
        // The shadow throws because no scan is pending any more, which proves the fallback
        // cancelled it.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }

    @Test
    public void leavingTheNoteScreenEndsItsScan() {
        var controller = Robolectric.buildActivity(NoteShowActivity.class, new Intent(app, NoteShowActivity.class)
                .putExtra(NoteShowActivity.EXTRA_FILENAME, note.getFilename()).putExtra(NoteShowActivity.EXTRA_PASSWORD, "secret")).setup();
        controller.get().onOptionsItemSelected(fingerprintItem(controller.get()));
        startTestFeature();
        Dialog scan = dialog();
        // Pausing the note screen while the scan dialog is up must dismiss it and cancel the scan,
        // so nothing gets stored.
        controller.pause();
        idle();
        assertFalse(scan.isShowing());
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        assertFalse(passwordStored());
    }

    /** Clicks the locked note in the list and logs in with "use fingerprint next time" ticked. */
    MainActivity passwordLoginWithUseFingerprint() {
        MainActivity main = clickNoteInList();
        AlertDialog login = (AlertDialog) dialog();
        ((CheckBox) login.findViewById(R.id.use_fingerprintCB)).setChecked(true);
        ((EditText) login.findViewById(R.id.pw_EditText)).setText("secret");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the login dialog is gone and a different dialog is on top, the one the next
        // step of the flow shows.
        waitUntil(() -> !login.isShowing() && dialog() != login);
        return main;
    }

    @Test
    public void passwordLoginWithUseFingerprintStoresThePasswordAfterAScan() {
        MainActivity main = passwordLoginWithUseFingerprint();
        startTestFeature();
        scanSucceeds(dialog());
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertTrue(passwordStored());
    }

    @Test
    public void withoutEnrolledFingerprintsAPasswordLoginAskingForOneStillOpensTheNote() {
        // With no enrolled fingerprints the login leads to the cannot-use dialog instead of the
        // gate. Confirming that dialog still opens the note with the checked password.
        sensor.setDefaultFingerprints(0);
        MainActivity main = passwordLoginWithUseFingerprint();
        AlertDialog cannot = (AlertDialog) dialog();
        assertTrue(text(cannot).contains(app.getString(R.string.cant_use_fingerprint_title)));
        cannot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("secret", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra(NoteShowActivity.EXTRA_PASSWORD));
    }

    @Test
    public void usePasswordInTheGateOrTheLockedDialogOpensTheNoteWithTheCheckedPassword() throws Exception {
        // Round 0 meets the gate before any test period has started; round 1 meets the
        // feature-locked dialog. Both offer the use-password choice as the neutral button.
        for (int round = 0; round < 2; round++) {
            MainActivity main = passwordLoginWithUseFingerprint();
            ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            assertEquals("secret", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra(NoteShowActivity.EXTRA_PASSWORD));
            // Choosing the password path stores nothing for the fingerprint.
            assertFalse(passwordStored());
            // The second round meets an expired test, which the feature-locked dialog reports.
            File purchases = new File(app.getFilesDir(), "purchases.json");
            JSONObject record = new JSONObject(DataOptions.readFile(purchases));
            // Backdates the fingerprintfeature test entry by 1000 ms, so the next check finds the
            // test period over.
            record.getJSONObject("testedItems").put("fingerprintfeature", System.currentTimeMillis() - 1000);
            DataOptions.saveFile(purchases, record.toString());
        }
    }

    @Test
    public void anExpiredTestLocksTheFeatureAndUsePasswordFallsBackToThePassword() throws Exception {
        enableFingerprint();
        File purchases = new File(app.getFilesDir(), "purchases.json");
        JSONObject record = new JSONObject(DataOptions.readFile(purchases));
        // Backdates the test period that enableFingerprint started, so the next unlock attempt
        // finds it expired.
        record.getJSONObject("testedItems").put("fingerprintfeature", System.currentTimeMillis() - 1000);
        DataOptions.saveFile(purchases, record.toString());

        clickNoteInList();
        Dialog locked = dialog();
        assertTrue(text(locked).contains(app.getString(R.string.feature_locked)));
        ((AlertDialog) locked).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNotNull(dialog().findViewById(R.id.loginviewSwitcher));
        // The password stored by enableFingerprint no longer exists after the fallback from the
        // locked feature.
        assertFalse(passwordStored());
    }

    @Test
    public void aNoteWithoutPasswordGetsTheNoPasswordDialogInsteadOfAScan() throws Exception {
        NoteHolder2 open = new NoteHolder2("Open", "", "text", 0);
        open.save(app);
        // Points the helpers at the note without a password, so openNote and fingerprintItem use
        // it.
        note = open;
        NoteShowActivity show = openNote(null);
        show.onOptionsItemSelected(fingerprintItem(show));
        assertTrue(text(dialog()).contains(app.getString(R.string.no_password_set)));
        // No scan is started for a note without a password.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }

    @Test
    public void fingerprintProtectedLegacyNotesAreImportedOneScanEachAndSkippedOnesWithPasswordOnly() throws Exception {
        // Removes the Bank note so only the two imported notes end up in the list.
        new File(App.getNotesFolder(app), note.getFilename()).delete();
        File files = app.getFilesDir();
        // Writes a legacy file with content "one" and password "pw"; the whitelist calls below
        // mark both files for fingerprint login.
        DataOptions.saveFile(new File(files, "First.krptd"), "one", "", "pw", 1L, 0, app, false);
        DataOptions.saveFile(new File(files, "Second.krptd"), "two", "", "pw", 1L, 0, app, false);
        FingerprintLoginWhitelist.addNote("First.krptd", app);
        FingerprintLoginWhitelist.addNote("Second.krptd", app);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both legacy files still exist after startup; the import begins only when the first
        // dialog is confirmed.
        assertEquals(2, DataOptions.getKrpdtFiles(app).length);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog importDialog = (AlertDialog) dialog();
        Button done = importDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Done stays disabled until every file in the dialog has been dealt with.
        assertFalse(done.isEnabled());

        // The dialog asks for the files one after the other: the first is scanned, the second skipped.
        waitUntil(this::scanned);
        waitUntil(() -> DataOptions.getKrpdtFiles(app).length == 1);
        // Which file was handled first is not assumed, so the skipped title is read from the one
        // .krptd left on disk.
        String skipped = DataOptions.getKrpdtFiles(app)[0].replace(".krptd", "");
        LinearLayout items = importDialog.findViewById(R.id.import_notes_linearLayout);
        // Row 1 belongs to the second file; its button imports that file without a scan, with the
        // password only.
        items.getChildAt(1).findViewById(R.id.importKrptd_invalidateFingerprintBtn).performClick();
        idle();
        assertTrue(done.isEnabled());
        done.performClick();
        idle();

        assertEquals(Arrays.asList("First", "Second"), titles(main.findViewById(R.id.notes_recyclerview)));
        assertEquals(0, DataOptions.getKrpdtFiles(app).length);
        PasswordManager passwords = new PasswordManager(app);
        for (File file : App.getNotesFolder(app).listFiles()) {
            NoteHolder2 imported = new NoteHolder2(file);
            assertTrue(imported.testPassword("pw"));
            // Every imported note opens with "pw", but only the scanned note has a stored
            // password. The expected value is false just for the skipped title.
            assertEquals(!imported.getTitle().equals(skipped), passwords.hasPassword(file.getName()));
        }
    }

    @Test
    public void aFingerprintProtectedLegacyNoteThatCannotBeImportedShowsAsFailed() throws Exception {
        // The two-argument saveFile writes the raw text "no fields", which is not a readable
        // legacy note.
        DataOptions.saveFile(new File(app.getFilesDir(), "Broken.krptd"), "no fields");
        FingerprintLoginWhitelist.addNote("Broken.krptd", app);
        Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog importDialog = (AlertDialog) dialog();
        waitUntil(this::scanned);
        idle();
        LinearLayout items = importDialog.findViewById(R.id.import_notes_linearLayout);
        // Child 5 of the row's view flipper is the state this test expects for a file that could
        // not be imported.
        assertEquals(5, ((ViewFlipper) items.getChildAt(0).findViewById(R.id.dialog_fingerprint_viewSwitcher)).getDisplayedChild());
    }

    /** A successful scan, once the app has started scanning. */
    boolean scanned() {
        try {
            // Throws IllegalStateException while the app has no scan pending; scanned then returns
            // false, so waitUntil keeps polling.
            sensor.authenticationSucceeds();
            return true;
        } catch (IllegalStateException notScanning) {
            return false;
        }
    }
}
