/*
 * Robolectric tests of the app's Dropbox work. Each test starts a DropboxApiServer on a temporary
 * folder and points the app's Dropbox requests at it through the DropboxAppConfig system property.
 * It then drives the settings and list activities as a user would. Sign-in either goes through the
 * SDK's AuthActivity or is skipped by signIn, which stores a token the server issued. Results are
 * read from row icons, the snackbar, the files in both folders and metadata.json, always through
 * Robo.waitUntil, because the jobs run on worker threads.
 */
package com.zentanex.krypticnotes.activities;

import static com.zentanex.krypticnotes.Robo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.zentanex.krypticnotes.App;
import com.zentanex.krypticnotes.BuildConfig;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.cloud.CloudSynchronizer;
import com.zentanex.krypticnotes.cloud.Dropbox;
import com.zentanex.krypticnotes.cloud.DropboxAppConfig;
import com.zentanex.krypticnotes.cloud.DropboxCredentialUtil;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.note_list.NoteHolder2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import standins.DropboxApiServer;

/** The Dropbox jobs, against the replacement of the Dropbox API in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {
    /**
     * Gives each test a fresh folder for the server's files, deleted afterwards.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    Application app;
    File notes, remote;
    DropboxApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notes = App.getNotesFolder(app);
        notes.mkdirs();
        remote = temporary.newFolder("dropbox");
        server = new DropboxApiServer(remote, "Ada Lovelace", "ada@example.org", "GB").start();
        // Every DbxRequestConfig built after this sends its API and content requests to this
        // server over plain HTTP; tearDown clears the property again.
        System.setProperty(DropboxAppConfig.API_ADDRESS_PROPERTY, server.address());
        DataOptions.writeFile("advicedUserToRestorePurchases.log", "", app);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(DropboxAppConfig.API_ADDRESS_PROPERTY);
    }

    /** Hands a credential to the app where the sign-in would; returns its token. */
    String signIn() {
        // The server honours this token. The credential carries only the access token, with no
        // refresh token or expiry.
        String token = server.issueToken();
        new DropboxCredentialUtil(app).storeCredentialLocally(new DbxCredential(token));
        return token;
    }

    /** Starts the list, which logs in and syncs, and waits until every row shows a finished sync. */
    MainActivity startSynced(int notes) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rows are counted and their icons checked on every round. The wait ends only once the
        // expected number of rows is laid out and every one shows the check icon, so a row that
        // failed keeps it waiting until the 15 s limit.
        waitUntil(() -> rows(list(main)).size() == notes
                && rows(list(main)).stream().allMatch(row -> shows(row, R.drawable.ic_check_black_18dp)));
        return main;
    }

    static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Returns an empty string instead of null when no snackbar is shown, so callers can call
        // contains directly.
        return text == null ? "" : text.getText().toString();
    }

    RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.notes_recyclerview);
    }

    boolean shows(View row, int drawable) {
        ImageView icon = row.findViewById(R.id.synchIV);
        // The ImageView holds its own drawable instance, so the test compares constant states,
        // which two drawables loaded from the same resource share.
        return icon.getVisibility() == View.VISIBLE && icon.getDrawable().getConstantState()
                == ResourcesCompat.getDrawable(app.getResources(), drawable, null).getConstantState();
    }

    boolean syncItemVisible(MainActivity main) {
        idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.synch_mI).isVisible();
    }

    @Test
    public void connectSignsInWithPkceStoresTheCredentialAndNamesTheAccount() {
        ActivityController<MainSettingsActivity> settings = Robolectric.buildActivity(MainSettingsActivity.class).setup();
        clickPreference(settings.get(), "connect_db");
        // Clicking the connect box starts the PKCE sign-in, which opens the SDK's AuthActivity.
        Intent auth = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        ActivityController<AuthActivity> authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup();

        // The sign-in page itself is not rebuilt: the user allows access and the page redirects.
        Uri page = shadowOf(authActivity.get()).getNextStartedActivity().getData();
        // The browser URL carries the PKCE parameters encoded inside extra_query_params. Parsing
        // that value as a query string recovers code_challenge, which the server needs in order to
        // issue a code that matches the verifier.
        String challenge = Uri.parse("?" + page.getQueryParameter("extra_query_params")).getQueryParameter("code_challenge");
        // Delivers the redirect that the sign-in page would send. It carries the code from
        // server.authorize and the same state value, so AuthActivity accepts it and exchanges the
        // code using its verifier.
        authActivity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + BuildConfig.DROPBOX_APP_KEY
                + "://1/connect?oauth_token=oauth2code:&oauth_token_secret=" + server.authorize(challenge)
                + "&uid=1&state=" + page.getQueryParameter("state"))));
        waitUntil(() -> authActivity.get().isFinishing());

        // The resume is where the settings must pick up the sign-in result; the toast, the account
        // name and the ticked box are all checked after it.
        settings.pause().resume();
        assertEquals("Logged in!", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> snackbarText(settings.get()).contains("Ada Lovelace"));
        assertTrue(((CheckBoxPreference) settings.get().findPreference("connect_db")).isChecked());
        assertTrue(server.isValid(new DropboxCredentialUtil(app).readCredentialLocally().getAccessToken()));

        // A new list activity then fills the add-note dialog's user field with the account name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        AlertDialog add = (AlertDialog) dialog();
        assertEquals("Ada Lovelace", ((EditText) add.findViewById(R.id.user_EditText)).getText().toString());
    }

    @Test
    public void connectWithoutACredentialUnticksTheBoxAgain() {
        ActivityController<MainSettingsActivity> settings = Robolectric.buildActivity(MainSettingsActivity.class).setup();
        clickPreference(settings.get(), "connect_db");
        Robolectric.buildActivity(AuthActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup();
        // AuthActivity was opened, but no redirect reached it, so there is no credential: the box
        // must end unticked and no token may be stored.
        settings.pause().resume();
        assertFalse(((CheckBoxPreference) settings.get().findPreference("connect_db")).isChecked());
        assertFalse(DataOptions.isToken(app));
    }

    @Test
    public void accountDetailsShowNameEmailAndCountry() {
        signIn();
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        clickPreference(settings, "show_db_account_details");
        // The details arrive asynchronously, so dialog() is polled until the newest dialog's text
        // contains the account name.
        waitUntil(() -> dialog() != null && text(dialog()).contains("Ada Lovelace"));
        assertTrue(text(dialog()).contains("Email: ada@example.org\nCountry: GB"));
    }

    @Test
    public void syncUploadsLocalNotesDownloadsRemoteOnesAndMarksTheRows() throws Exception {
        signIn();
        // One note exists only locally and one only remotely, so a single sync has to move each of
        // them the other way.
        NoteHolder2 local = new NoteHolder2("Local", "", "l", 0);
        local.save(app);
        NoteHolder2 fromRemote = new NoteHolder2("Remote", "", "r", 0);
        fromRemote.save(remote);

        MainActivity main = startSynced(2);
        assertEquals(Arrays.asList("Local", "Remote"), titles(list(main)));
        // The remote copy must equal the local note's toString, that is, the whole serialized
        // note.
        assertEquals(local.toString(), DataOptions.readFile(new File(remote, local.getFilename())));
        assertEquals("r", new NoteHolder2(new File(notes, fromRemote.getFilename())).getContent());
        assertTrue(syncItemVisible(main));
        assertTrue(main.mySwipeRefreshLayout.isEnabled());
    }

    @Test
    public void pullToRefreshDownloadsANewerRemoteNoteAndAppDeletesReachDropbox() throws Exception {
        signIn();
        NoteHolder2 note = new NoteHolder2("Old title", "", "", 0);
        note.save(app);
        MainActivity main = startSynced(1);
        File remoteFile = new File(remote, note.getFilename());
        assertTrue(remoteFile.exists());

        note.setTitle("New title");
        note.save(remote);
        // Moves the remote file's modification time a minute ahead, so the remote copy is the
        // newer one when the sync compares the two.
        remoteFile.setLastModified(remoteFile.lastModified() + 60000);
        // The refresh listener can't be reached through the public API, so it is read from the
        // private mListener field and called directly, as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.mySwipeRefreshLayout)).onRefresh();
        waitUntil(() -> titles(list(main)).equals(Collections.singletonList("New title"))
                && shows(rows(list(main)).get(0), R.drawable.ic_check_black_18dp));

        // Deleting the row in the app must also delete the remote file.
        rows(list(main)).get(0).findViewById(R.id.deleteNoteCardBtn).performClick();
        waitUntil(() -> !remoteFile.exists());
    }

    @Test
    public void remoteLegacyFilesAreImportedAndRemoteFilesThatAreNoNotesAreDropped() throws Exception {
        signIn();
        // A legacy .krptd file and a JSON file that is not a note are placed on the remote side
        // only.
        DataOptions.saveFile(new File(remote, "Diary.krptd"), "dear diary", "", "", 1L, 0, app, false);
        DataOptions.saveFile(new File(remote, "bad.json"), "not a note");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait needs both the single legacy note in the list and the same file names, in the
        // same order, in both folders, so the invalid file has to be gone on both sides.
        waitUntil(() -> titles(list(main)).equals(Collections.singletonList("Diary"))
                && Arrays.asList(remote.list()).equals(Arrays.asList(notes.list())));
        assertFalse(new File(notes, "bad.json").exists());
        assertEquals(1, notes.list().length);
    }

    @Test
    public void failingUploadMarksTheRowAndFailedDeletesAreRetriedOnTheNextSync() throws Exception {
        signIn();
        NoteHolder2 kept = new NoteHolder2("Kept", "", "", 0);
        NoteHolder2 dropped = new NoteHolder2("Dropped", "", "", 0);
        kept.save(app);
        dropped.save(app);
        MainActivity main = startSynced(2);
        // From here the server accepts no connections, so the upload and the delete below both
        // fail.
        server.stop();

        Intent result = new Intent("NOTE_CHANGED").putExtra(NoteShowActivity.EXTRA_FILENAME, kept.getFilename());
        // Reports the note as changed, as returning from the note screen would, and that starts
        // its upload.
        main.onActivityResult(MainActivity.OPEN_NOTE_REQUEST_CODE, Activity.RESULT_OK, result);
        // Row 1 must be Kept and row 0 Dropped, because the delete below expects Dropped's name in
        // filesToDelete.
        waitUntil(() -> shows(rows(list(main)).get(1), R.drawable.ic_sync_problem_black_18dp));

        rows(list(main)).get(0).findViewById(R.id.deleteNoteCardBtn).performClick();
        // A failed remote delete is recorded in the filesToDelete list of metadata.json, and the
        // remote file stays where it is.
        waitUntil(() -> DataOptions.readFile("metadata.json", app).contains("\"filesToDelete\":[\"" + dropped.getFilename()));
        assertTrue(new File(remote, dropped.getFilename()).exists());

        server.start();
        // Refused once more, the delete stays scheduled once.
        Field adapter = CloudSynchronizer.class.getDeclaredField("cloudAdapter");
        adapter.setAccessible(true);
        Object dropbox = adapter.get(main.synchronizer);
        adapter.set(main.synchronizer, new RefusingDeletes(app));
        sync(main);
        assertEquals(new JSONArray().put(dropped.getFilename()).toString(),
                new JSONObject(DataOptions.readFile("metadata.json", app)).getJSONArray("filesToDelete").toString());
        // With the real adapter back, the next sync retries the scheduled delete, and the remote
        // file disappears.
        adapter.set(main.synchronizer, dropbox);
        shadowOf(main).clickMenuItem(R.id.synch_mI);
        waitUntil(() -> !new File(remote, dropped.getFilename()).exists());
    }

    /** Dropbox refusing every delete. */
    static class RefusingDeletes extends Dropbox {
        /**
         * Logs in while it is being built, so the adapter is already signed in when the
         * synchronizer uses it.
         */
        RefusingDeletes(Context context) throws Exception {
            super(context);
            loginSynchronous();
        }

        @Override
        protected void deleteFileSynchronous(String remoteFilePath) throws Exception {
            throw new Exception("refused");
        }
    }

    void sync(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.synch_mI);
        // The refresh indicator stopping is what the test treats as the end of the sync.
        waitUntil(() -> !main.mySwipeRefreshLayout.isRefreshing());
    }

    @Test
    public void aLocalEditThatTheSyncNeverHeardOfIsUploadedOnTheNextSync() throws Exception {
        signIn();
        NoteHolder2 note = new NoteHolder2("Draft", "", "first", 0);
        note.save(app);
        MainActivity main = startSynced(1);
        // As an edit made while logged out, it reaches no listener.
        note.setContent("second");
        // Saved straight to the file, so only the next sync's comparison can find the change and
        // upload it.
        note.save(app);
        sync(main);
        assertEquals(note.toString(), DataOptions.readFile(new File(remote, note.getFilename())));
    }

    @Test
    public void theListsSyncControlsFollowPullToRefreshSettingDisconnectAndConnect() {
        String token = signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> main.get().mySwipeRefreshLayout.isEnabled());
        // commit, unlike apply, writes synchronously, so the resume right after it sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_swipe_down_gesture", false).commit();
        // The list must pick up the pull-to-refresh setting on resume. Turned off, it disables the
        // layout even while signed in.
        main.pause().resume();
        assertFalse(main.get().mySwipeRefreshLayout.isEnabled());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_swipe_down_gesture", true).commit();

        ActivityController<MainSettingsActivity> settings = Robolectric.buildActivity(MainSettingsActivity.class).setup();
        assertTrue(((CheckBoxPreference) settings.get().findPreference("connect_db")).isChecked());
        // Unticking the box disconnects; the wait checks that the token is revoked on the server
        // and removed locally.
        clickPreference(settings.get(), "connect_db");
        waitUntil(() -> !server.isValid(token) && !DataOptions.isToken(app));
        main.pause().resume();
        assertFalse(syncItemVisible(main.get()));
        assertFalse(main.get().mySwipeRefreshLayout.isEnabled());

        // After a fresh sign-in and a resume, the sync item is back, and pull-to-refresh returns
        // once the list has logged in.
        signIn();
        main.pause().resume();
        assertTrue(syncItemVisible(main.get()));
        waitUntil(() -> main.get().mySwipeRefreshLayout.isEnabled());
    }
}
