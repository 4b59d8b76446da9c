/*
 * Runs the main screen, which lists the notes stored as .json files in the app's notes folder and
 * lets the user create, open, search, delete and synchronize them. Every change to a note file
 * follows the same path: save or delete on disk, update NotesAdapter2, then tell
 * directoryListeners, which pass the event to the cloud synchronizer and the local backup handler.
 * Results come back through the callback interfaces the activity implements: sync progress,
 * imports of legacy .krptd files and local backups, and row clicks all feed into the adapter and
 * snackbars. The searchViewExpanded flag is shared across the search, back, menu and swipe-refresh
 * code. onCreate must build the adapter before loadNotes and handleTextIntent use it.
 */
package com.zentanex.krypticnotes.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zentanex.krypticnotes.App;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.cloud.CloudEventInterface;
import com.zentanex.krypticnotes.cloud.CloudSynchronizer;
import com.zentanex.krypticnotes.cryptography.PasswordManager;
import com.zentanex.krypticnotes.dialogs.AddNoteDialog;
import com.zentanex.krypticnotes.dialogs.MaterialColorPickerDialog;
import com.zentanex.krypticnotes.directory_listener.DirectoryListenerManager;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.in_app_billing.PurchaseHelper;
import com.zentanex.krypticnotes.legacy.KrptdFilesImporter;
import com.zentanex.krypticnotes.legacy.KrptdImporterCallback;
import com.zentanex.krypticnotes.local_backup.LocalBackupHandler;
import com.zentanex.krypticnotes.local_backup.LocalBackupHandlerInterface;
import com.zentanex.krypticnotes.note_list.ListItemClickListener;
import com.zentanex.krypticnotes.note_list.NoteHolder2;
import com.zentanex.krypticnotes.note_list.NoteLogin;
import com.zentanex.krypticnotes.note_list.NotesAdapter2;
import com.zentanex.krypticnotes.note_list.SynchState;
import com.zentanex.krypticnotes.note_trash.NoteTrash;
import com.zentanex.krypticnotes.util.DisableableAppBarLayoutBehavior;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * The activity passes itself as the callback to the synchronizer, backup handler, legacy importer
 * and adapter, so all their events end up in the methods at the bottom of this class.
 */
public class MainActivity extends AppCompatActivity implements CloudEventInterface, ListItemClickListener,
        LocalBackupHandlerInterface, KrptdImporterCallback {

    /**
     * Tags the requests that open a note, so onActivityResult can tell them apart from the
     * settings screen, which is started with request code 0x00.
     */
    public static int OPEN_NOTE_REQUEST_CODE = 41;

    public SwipeRefreshLayout mySwipeRefreshLayout;
    public FloatingActionButton fab;
    public Toolbar toolbar;
    public RecyclerView notesRecyclerView;
    public Menu menu;
    public RecyclerView.LayoutManager notesLayoutManager;


    AppBarLayout appBarLayout;
    CoordinatorLayout.LayoutParams layoutParams;
    /**
     * Holds the list's bottom padding from the layout, read in onCreate, so keyboard padding can
     * be added on top of it and later taken back off.
     */
    int notesRecyclerViewDefaultPaddingBottom = 0;
    /**
     * Runs on every layout pass of the root view and treats a large gap below the visible window
     * frame as the soft keyboard. For example, with a 2000 px root view and a visible bottom at
     * 1200, heightDiff is 800, which is above 300 (15%), so the list is padded by 800. A bottom at
     * 1900 gives 100, which counts as hidden.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            Rect r = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(r);

            int screenHeight = rootLayout.getRootView().getHeight();

            // heightDiff is nearly equal to the soft keyboard height
            int heightDiff = screenHeight - r.bottom;

            if (heightDiff > screenHeight * 0.15) { // if more than 15% difference, it's probably the keyboard...
                onShowKeyboard(heightDiff);
            } else {
                onHideKeyboard();
            }

        }
    };
    /**
     * Placeholder shown when the list is empty; its visibility is set by the adapter's item-count
     * callback and by loadNotes.
     */
    TextView noNotesExisitingTV;

    /**
     * Assigned in attachKeyboardListeners just before the layout listener that reads it is
     * registered.
     */
    private ViewGroup rootLayout;

    PasswordManager passwordManager;

    NotesAdapter2 notesAdapter2;

    CloudSynchronizer synchronizer;
    DirectoryListenerManager directoryListeners;

    KrptdFilesImporter krptdImporter;

    LocalBackupHandler localBackupHandler;
    NoteTrash noteTrash;

    /**
     * Keeps attachKeyboardListeners from registering the layout listener more than once.
     */
    private boolean keyboardListenersAttached = false;

    MenuItem searchMi;
    SearchView searchView;

    /**
     * True while search results are shown. It decides whether back leaves search mode or closes
     * the activity, keeps swipe-to-sync off, makes row clicks hide the keyboard, and stops
     * onCreateOptionsMenu from resetting the title.
     */
    boolean searchViewExpanded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);

        noNotesExisitingTV = findViewById(R.id.no_notes_existing_TV);


        setSupportActionBar(toolbar);
        directoryListeners = new DirectoryListenerManager();

        fab = findViewById(R.id.fab);

        appBarLayout = findViewById(R.id.app_bar);
        layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();

        notesRecyclerView = findViewById(R.id.notes_recyclerview);
        notesLayoutManager = new LinearLayoutManager(this);
        notesRecyclerView.setLayoutManager(notesLayoutManager);

        // The callback gets the adapter's current item count and shows the placeholder text only
        // when that count is zero.
        notesAdapter2 = new NotesAdapter2(this, this, (itemCount) -> {
            this.noNotesExisitingTV.setVisibility(itemCount > 0 ? View.INVISIBLE : View.VISIBLE);
        });
        notesRecyclerView.setAdapter(notesAdapter2);
        attachKeyboardListeners();


        mySwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setOnRefreshListener(this::synchBtnClicked);
        // Swipe-to-sync starts off; onResume, onLoggedIn and onBackPressed turn it on only when
        // the setting allows it and the user is logged in.
        mySwipeRefreshLayout.setEnabled(false);

        notesRecyclerViewDefaultPaddingBottom = notesRecyclerView.getPaddingBottom();

        // The synchronizer works on the notes folder under the app's private files directory and
        // reports to this activity.
        synchronizer = new CloudSynchronizer(new File(getFilesDir(), App.notesFolder), this, this);
        passwordManager = new PasswordManager(this);
        localBackupHandler = new LocalBackupHandler(this, this);
        // Both are registered so that every notifyFileAdded, Changed and Deleted call below
        // reaches both cloud sync and local backup.
        directoryListeners.add(synchronizer);
        directoryListeners.add(localBackupHandler);
        noteTrash = new NoteTrash(this);

        lockAppBar(false);
        // loadNotes needs the adapter and the placeholder view, which are both set up above.
        loadNotes();
        // Handled after loading, so that a note made from shared text is listed once.
        handleTextIntent(getIntent());

        // Created after passwordManager because the importer needs it to handle legacy encrypted
        // files; its results arrive through onLocalKrptdNoteImported and
        // onLocalKrptdNoteImportFailed.
        krptdImporter = new KrptdFilesImporter(this, this, passwordManager);
        krptdImporter.importLocalKrptdFiles();


        fab.setOnClickListener((view) -> {
            // The dialog receives the existing note titles and returns the chosen title, lock
            // flag, label and password.
            AddNoteDialog anDialog = new AddNoteDialog(this, (title, locked, label, password) -> {
                NoteHolder2 noteHolder2;
                // Locked notes use the constructor that takes the password; unlocked notes get the
                // same fields without it. Both start empty and get a random colour.
                if (locked) {
                    noteHolder2 = new NoteHolder2(title, label, "", password, MaterialColorPickerDialog.getRandomColor(this));
                } else {
                    noteHolder2 = new NoteHolder2(title, label, "", MaterialColorPickerDialog.getRandomColor(this));
                }

                // A note is listed, announced to the listeners and opened only after it is saved
                // to disk. A failed save leaves no row behind. For a locked note, the password
                // just entered is passed along.
                if (saveNote(noteHolder2)) {
                    notesAdapter2.add(noteHolder2);
                    directoryListeners.notifyFileAdded(noteHolder2.getFilename());
                    openNote(noteHolder2.getFilename(), locked ? password : null);
                }

            }, notesAdapter2.getNoteTitles());
        });

        PurchaseHelper.adviceUserToRestorePurchasesIfNewInstall(this);

    }

    /**
     * Builds one NoteHolder2 for each .json file in the notes folder and creates the folder first
     * if it is missing. A file that fails to parse is reported with a toast and a snackbar, then
     * skipped, so the other notes still load.
     */
    public void loadNotes() {

        File foldr = App.getNotesFolder(this);
        if (!foldr.exists())
            foldr.mkdir();

        String[] files = foldr.list();

        for (String file : files) {
            if (file.endsWith(".json")) {
                File noteFile = new File(foldr, file);
                try {
                    NoteHolder2 noteHolder2 = new NoteHolder2(noteFile);
                    notesAdapter2.add(noteHolder2);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    snack(getString(R.string.loading_note_failed) + ": " + file);
                }
            }
        }
        // This only hides the placeholder; showing it is left to the adapter's count callback.
        if (notesAdapter2.getItemCount() > 0) {
            noNotesExisitingTV.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds only .json files whose file name the adapter does not yet know, so files written while
     * the activity was in the background appear without duplicating rows. Parse errors are only
     * logged here.
     */
    public void loadUnaddedNotes() {

        File foldr = App.getNotesFolder(this);
        if (!foldr.exists())
            foldr.mkdir();

        File[] files = foldr.listFiles((File dir, String name) -> name.endsWith(".json"));

        // listFiles returns null when the folder cannot be listed, and in that case nothing is
        // added.
        if (files != null) {
            for (File file : files) {
                if (notesAdapter2.indexOfNote(file.getName()) == -1) {
                    try {

                        NoteHolder2 noteHolder2 = new NoteHolder2(file);
                        notesAdapter2.add(noteHolder2);

                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Display settings may have changed in the settings screen, so they are reloaded and every
        // row is redrawn.
        notesAdapter2.loadUISettings();
        notesAdapter2.notifyDataSetChanged();

        // Saved passwords are read from their file again on each resume.
        passwordManager.loadFromFile();

        loadUnaddedNotes();

        // The backup folder is checked for new files only when local backup is enabled; any finds
        // come back through the LocalBackupHandlerInterface callbacks.
        if (DataOptions.backupLocal(this)) {
            localBackupHandler.checkForNewLocalBackupFilesAsynch();
        }

        synchronizer.updateLoginStatus();
        // The sync controls follow the settings and the login, which may have changed meanwhile.
        mySwipeRefreshLayout.setEnabled(useSwipeDownGesture() && synchronizer.isLoggedIn() && !searchViewExpanded);
        // menu is null until onCreateOptionsMenu has run once, for example on the first resume
        // after launch.
        if (menu != null)
            menu.findItem(R.id.synch_mI).setVisible(DataOptions.isToken(this));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only results from an opened note that carry an action. Other results, such as
        // from settings, fall through.
        if (requestCode == OPEN_NOTE_REQUEST_CODE && data != null && data.getAction() != null) {

            String filename;
            filename = data.getExtras().getString(NoteShowActivity.EXTRA_FILENAME);

            String action = data.getAction();
            switch (action) {

                // The note was edited, so its row is reloaded from disk and the listeners are told
                // the file changed.
                case NoteShowActivity.NOTE_CHANGED -> {
                    notesAdapter2.update(filename);
                    directoryListeners.notifyFileChanged(filename);
                }
                case NoteShowActivity.DELETE_ACTION -> {
                    // deleteListItem takes a row, which differs from the note's place while searching.
                    deleteListItem(notesAdapter2.getViewIndexOfNoteIndex(notesAdapter2.indexOfNote(filename)));
                }
            }
        }

    }


    /**
     * Should be called when keyboard is displayed on screen.
     *
     * @param keyboardHeight Keyboard height in pixel
     */
    protected void onShowKeyboard(int keyboardHeight) {
        // The list's bottom padding becomes the keyboard height plus the layout default, so the
        // last rows can scroll above the keyboard. For example, default 16 with keyboard 800 gives
        // 816.
        notesRecyclerView.setPadding(notesRecyclerView.getPaddingLeft(), notesRecyclerView.getPaddingTop(), notesRecyclerView.getPaddingRight(), keyboardHeight + notesRecyclerViewDefaultPaddingBottom);
    }

    protected void onHideKeyboard() {
        // Puts back the padding saved in onCreate.
        notesRecyclerView.setPadding(notesRecyclerView.getPaddingLeft(), notesRecyclerView.getPaddingTop(), notesRecyclerView.getPaddingRight(), notesRecyclerViewDefaultPaddingBottom);
    }

    protected void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }

        rootLayout = findViewById(R.id.root_layout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        keyboardListenersAttached = true;
    }

    /**
     * Shared text or a search sent to the running activity arrives here instead of in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTextIntent(intent);
    }

    /**
     * Two intents are handled. Plain text shared with ACTION_SEND becomes a new unlocked note
     * titled with the imported_note string, which is then saved, listed and opened. ACTION_SEARCH
     * switches the list into search mode. Other actions are ignored.
     */
    public void handleTextIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if ("text/plain".equals(type)) {
                //Sharing text

                CharSequence txtSequence = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);


                // A share without EXTRA_TEXT creates nothing.
                if (txtSequence != null) {
                    String text = txtSequence.toString();

                    NoteHolder2 noteHolder2 = new NoteHolder2(getString(R.string.imported_note), text, MaterialColorPickerDialog.getRandomColor(this));
                    // As with the add dialog, the note is listed and opened only when the save
                    // succeeds.
                    if (saveNote(noteHolder2)) {
                        notesAdapter2.add(noteHolder2);
                        directoryListeners.notifyFileAdded(noteHolder2.getFilename());
                        openNote(noteHolder2.getFilename(), null);
                    }
                }
            }
        } else if (Intent.ACTION_SEARCH.equals(action)) {
            // Perform search
            String query = intent.getStringExtra(SearchManager.QUERY);

            // A submitted search shows the results in search mode, whatever state the search field
            // is in (it may not exist yet at launch), and puts the query in the title. The menu made
            // anew collapses the field. Back or the up button leaves this mode.
            searchViewExpanded = true;
            mySwipeRefreshLayout.setEnabled(false);
            notesAdapter2.showSearchResults(query);
            invalidateOptionsMenu();

            setupHomeAsUpButton(true);

            setActionBarTitle(getString(R.string.search) + " \"" + query + "\"");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so onResume can show or hide the sync item later.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem synch_mI = menu.findItem(R.id.synch_mI);
        // The sync item is shown only when a token is stored.
        if (!DataOptions.isToken(this))
            synch_mI.setVisible(false);

        //Search menu item
        searchMi = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchMi.getActionView();
        searchView.setIconifiedByDefault(true);
        // Submitted queries and suggestions come back as ACTION_SEARCH intents.
        searchView.setSearchableInfo(((SearchManager) getSystemService(SEARCH_SERVICE)).getSearchableInfo(getComponentName()));

        CollapsingToolbarLayout toolbarLayout = findViewById(R.id.toolbar_layout);

        // The menu is made anew after a submitted search; the title keeps the query until the
        // search is left.
        if (!searchViewExpanded)
            toolbarLayout.setTitle(getString(R.string.app_name));

        // Opening the search field enters search mode: up button shown, title blanked, toolbar
        // collapsed and locked, and swipe-to-sync turned off so a pull cannot start a sync.
        searchView.setOnSearchClickListener((view) -> {
            setupHomeAsUpButton(true);

            toolbarLayout.setTitle(" ");
            collapseToolbar();
            lockAppBar(true);
            searchViewExpanded = true;
            mySwipeRefreshLayout.setEnabled(false);
        });

        // Closing the field leaves search mode through onBackPressed. Returning false lets
        // SearchView run its own close handling as well.
        searchView.setOnCloseListener(() -> {

            onBackPressed();
            toolbarLayout.setTitle(getString(R.string.app_name));

            return false;
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // no action needed: query requests are handled by intent
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the list on every keystroke; the submit path goes through the
                // ACTION_SEARCH intent instead.
                notesAdapter2.showSearchResults(newText);
                return false;
            }
        });

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // There is no return here, so after leaving search mode the item still goes on to super.
        if (id == android.R.id.home) {
            setupHomeAsUpButton(false);
            onBackPressed();
        }

        if (id == R.id.action_settings) {
            // Request code 0x00 matches no case in onActivityResult; changes made in settings are
            // picked up in onResume.
            startActivityForResult(new Intent(this, MainSettingsActivity.class), 0x00);
            return true;
        }

        if (id == R.id.synch_mI) {
            // The spinner is shown before syncing; onSynchronized or
            // onSynchronizingFailed(Exception) turns it off.
            mySwipeRefreshLayout.setRefreshing(true);
            synchBtnClicked();
        }

        if (id == R.id.app_bar_search) {
            Toast.makeText(this, "SearchClicked", Toast.LENGTH_LONG).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // In search mode, back returns to the full list and restores the normal bar, menu and
        // keyboard state instead of closing the screen. Swipe-to-sync comes back under the same
        // condition as in onResume.
        if (searchViewExpanded) {
            searchMi.collapseActionView();
            notesAdapter2.showAll();
            setupHomeAsUpButton(false);
            invalidateOptionsMenu();
            hideKeyboard();
            lockAppBar(false);
            searchViewExpanded = false;
            mySwipeRefreshLayout.setEnabled(useSwipeDownGesture() && synchronizer.isLoggedIn());
        } else {
            // Outside search mode, back closes the activity.
            finish();
        }
    }


    public boolean getBooleanFromPref(String key, boolean defaultVal) {
        return DataOptions.getBooleanSetting(key, this, defaultVal);
    }


    public void snack(String msg) {
        Snackbar.make(fab, msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    public boolean useSwipeDownGesture() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Swipe-to-sync is on when the preference has never been set.
        return sharedPrefs.getBoolean("use_swipe_down_gesture", true);
    }


    public void setActionBarTitle(String title) {

        // The title is set on the collapsing toolbar layout, the same view onCreateOptionsMenu
        // uses.
        CollapsingToolbarLayout toolbarLayout = findViewById(R.id.toolbar_layout);

        toolbarLayout.setTitle(title);
    }

    public void setupHomeAsUpButton(boolean status) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(status);
        }
    }

    public void collapseToolbar() {
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        // The second argument animates the collapse.
        appBarLayout.setExpanded(false, true);
    }

    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        // Does nothing when no view has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Only starts the sync; progress and the result arrive through the CloudEventInterface
     * callbacks below.
     */
    public void synchBtnClicked() {
        SnackBarMsg(getString(R.string.synching));
        synchronizer.synchronize();
    }

    public void showSnackBarWithButton(int messageResource, int buttonTextResource, View.OnClickListener listener) {
        String message = getString(messageResource);
        String btnText = getString(buttonTextResource);

        showSnackBarWithButton(message, btnText, listener);
    }

    public void showSnackBarWithButton(String message, String btnText, View.OnClickListener listener) {

        // Snackbar must be posted on main UI-Thread when run from background thread
        Snackbar snack = Snackbar.make(findViewById(R.id.frameLayout), message, Snackbar.LENGTH_LONG)
                .setAction(btnText, listener);

        // Posting through the fab runs show on the UI thread, whichever thread built the snackbar.
        fab.post(snack::show);
    }

    public void lockAppBar(boolean lock) {
        // Depends on the app bar's layout behavior being a DisableableAppBarLayoutBehavior;
        // locking disables it, which keeps the bar as it is during search.
        DisableableAppBarLayoutBehavior behavior = (DisableableAppBarLayoutBehavior) layoutParams.getBehavior();
        behavior.setEnabled(!lock);
    }


    public void SnackBarMsg(String msg) {
        // A no-argument Handler is bound to the looper of the calling thread, so the snackbar is
        // shown on that thread after the current work ends.
        Handler handler = new Handler();
        handler.post(() -> {


            Snackbar.make(notesRecyclerView, msg, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

        });
    }

    /**
     * Returns whether the note reached disk. On an IOException the user sees a snackbar and a
     * toast, and callers skip listing the note.
     */
    boolean saveNote(NoteHolder2 noteHolder2) {
        try {
            noteHolder2.save(this);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            snack(getString(R.string.saving_note_failed) + ": " + noteHolder2.getFilename());
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }


    @Override
    public void onLoggedIn(String tokenOrUsername) {

        System.out.println("Logged in to " + tokenOrUsername);

        if (useSwipeDownGesture()) {
            mySwipeRefreshLayout.setEnabled(useSwipeDownGesture());
        }
    }

    @Override
    public void onSynchStarted(String fileName) {

        // Marks the note's row as loading while its file syncs.
        notesAdapter2.setSynchState(fileName, SynchState.LOADING);
        System.out.println("Started synching file " + fileName);

    }

    @Override
    public void onSynchronized() {
        snack(getString(R.string.synch_done));
        // Ends the spinner started by the menu item or the swipe.
        mySwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Every synced file's row is marked finished. Changed files fall into three cases. A known
     * note is reloaded. An unknown .krptd file in the synced folder goes to the legacy importer.
     * An unknown .json file is parsed and added, and if parsing fails it is deleted and reported
     * as deleted to the listeners.
     */
    @Override
    public void onFileSynchronized(String filename, boolean changed) {
        notesAdapter2.setSynchState(filename, SynchState.FINISHED);

        if (changed) {
            if (notesAdapter2.indexOfNote(filename) != -1) {
                notesAdapter2.update(filename);
                // Set again because the update put in a fresh note object.
                notesAdapter2.setSynchState(filename, SynchState.FINISHED);
            } else {

                if (filename.endsWith(".krptd")) {
                    krptdImporter.importKrptdFile(new File(synchronizer.getFolderToSynchronize(), filename));

                } else if (filename.endsWith(".json")) {
                    File file = new File(App.getNotesFolder(this), filename);
                    try {
                        System.out.println("Attempting to create NoteHolder out of file downloaded: " + filename);
                        NoteHolder2 noteHolder2 = new NoteHolder2(file);
                        notesAdapter2.add(noteHolder2);
                        snack(getString(R.string.imported_note) + ": " + noteHolder2.getTitle());
                        // Set after add, because the new row did not exist when the state was
                        // first set above.
                        notesAdapter2.setSynchState(filename, SynchState.FINISHED);

                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        snack(getString(R.string.importing_note_failed) + ": " + filename);
                        // The broken download is removed from disk and reported to the listeners
                        // so they do not keep a file the list cannot show.
                        file.delete();
                        directoryListeners.notifyFileDeleted(filename);
                    }
                }
            }
        }

        System.out.println("File synched: " + filename);

    }

    @Override
    public void onLogInFailed() {
        System.out.println("LoginFailed ");
        // Without a login, swipe-to-sync is turned off.
        mySwipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onSynchronizingFailed(Exception e) {
        System.out.println("Synch failed " + e.getLocalizedMessage());
        // A failed sync run ends the spinner; failures of single files are handled by the overload
        // below.
        mySwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onSynchronizingFailed(String filename, Exception e) {
        // Only that note's row shows an error; the rest of the run is unaffected.
        notesAdapter2.setSynchState(filename, SynchState.ERROR);
        System.out.println("Synchronizing failed " + filename + " " + e.getLocalizedMessage());
    }

    /**
     * Starts the note screen with the request code that onActivityResult checks. The password
     * extra is added only when one is given.
     */
    void openNote(String filename, @Nullable String possiblePassword) {
        Intent i = new Intent(MainActivity.this, NoteShowActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString(NoteShowActivity.EXTRA_FILENAME, filename);
        if (possiblePassword != null) {
            bundle.putString(NoteShowActivity.EXTRA_PASSWORD, possiblePassword);
        }

        i.putExtras(bundle);

        startActivityForResult(i, OPEN_NOTE_REQUEST_CODE);
    }

    @Override
    public void onListItemClicked(int position) {
        // position is a row in the current view, so while searching it indexes the filtered
        // results.
        NoteHolder2 noteHolder2 = notesAdapter2.get(position);

        if (searchViewExpanded)
            hideKeyboard();

        if (!noteHolder2.isLocked()) {
            openNote(noteHolder2.getFilename(), null);
        } else {

            // Locked notes open only after NoteLogin, which uses the saved passwords, reports
            // success with the password. A failure shows its message in a snackbar.
            NoteLogin noteLogin = new NoteLogin(noteHolder2, passwordManager, this, new NoteLogin.NoteLoginInterface() {
                @Override
                public void onSuccess(String password) {
                    openNote(noteHolder2.getFilename(), password);
                }

                @Override
                public void onException(Exception e) {
                    snack(e.getMessage());
                }
            });
        }
    }

    @Override
    public void onDeleteListItemClicked(int position) {
        deleteListItem(position);

        if (searchViewExpanded)
            hideKeyboard();
    }

    /**
     * position is a view row. The note is copied to the trash first, so if that throws, nothing is
     * deleted. Then the file is deleted, the row removed and the listeners told. Undo saves the
     * kept object again, re-lists it, announces it as added and removes the trash copy.
     */
    public void deleteListItem(int position) {

        final NoteHolder2 noteHolder2 = notesAdapter2.get(position);

        // Returns without doing anything when the adapter has no note for that row.
        if (noteHolder2 == null)
            return;

        try {

            noteTrash.add(noteHolder2);
            noteHolder2.delete(this);
            notesAdapter2.remove(position);
            directoryListeners.notifyFileDeleted(noteHolder2.getFilename());

            showSnackBarWithButton(getString(R.string.added_to_trash) + ": " + noteHolder2.getTitle(),
                    getString(R.string.undo), (view) -> {
                        try {

                            noteHolder2.save(this);
                            notesAdapter2.add(noteHolder2);
                            directoryListeners.notifyFileAdded(noteHolder2.getFilename());
                            noteTrash.delete(noteHolder2.getFilename());
                        } catch (IOException e) {
                            e.printStackTrace();
                            snack(getString(R.string.recovering_note_failed) + ": " + e.getLocalizedMessage());
                        }
                    });

        } catch (IOException e) {

            e.printStackTrace();

            snack(getString(R.string.moving_note_to_trash_failed) + ": " + e.getLocalizedMessage());
        }

    }


    @Override
    public boolean onKrptdFileToBeImportedFromLocalBackup(File file) {
        Log.d("KrptdToBeImported", "File exists: " + file.exists());
        // runOnUiThread shows the snackbar on the UI thread, so the backup handler can call this
        // from any thread. The importer's result is returned to the handler.
        runOnUiThread(() -> {
            snack(getString(R.string.imported_local_backup_file_msg));
        });
        return krptdImporter.importKrptdFile(file);
    }


    @Override
    public void onNoteImportedFromLocalBackup(NoteHolder2 noteHolder) {
        // The imported note is only listed here; no listeners are notified.
        notesAdapter2.add(noteHolder);
        System.out.println("Local backup file imported: " + noteHolder.getTitle());
        snack(getString(R.string.imported_local_backup_file));
    }

    @Override
    public void onLocalBackupNoteImportRejected(File file) {
        snack(getString(R.string.failed_to_import_file) + ": " + file.getName());
    }

    @Override
    public void onLocalKrptdNoteImported(NoteHolder2 noteHolder2, File file) {
        snack(getString(R.string.legacy_file_imported) + ": " + noteHolder2.getTitle());

        // Reported as a delete of the legacy file followed by an add of the new .json note, so the
        // listeners replace one file with the other.
        directoryListeners.notifyFileDeleted(file.getName());
        directoryListeners.notifyFileAdded(noteHolder2.getFilename());

        notesAdapter2.add(noteHolder2);

    }

    @Override
    public void onLocalKrptdNoteImportFailed(Exception e, String filename) {
        Toast.makeText(this, filename + " " + getString(R.string.import_failed_msg) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        // The file with that name in the notes folder is deleted and reported as deleted, so the
        // listeners drop it too.
        new File(App.getNotesFolder(this), filename).delete();
        directoryListeners.notifyFileDeleted(filename);
    }

}
