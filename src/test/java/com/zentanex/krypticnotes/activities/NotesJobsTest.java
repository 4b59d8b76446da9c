package com.zentanex.krypticnotes.activities;

import static com.zentanex.krypticnotes.Robo.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zentanex.krypticnotes.App;
import com.zentanex.krypticnotes.R;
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

@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {
    Application app;
    File notes;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notes = App.getNotesFolder(app);
        notes.mkdirs();
    }

    MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.notes_recyclerview);
    }

    boolean hintShown(MainActivity main) {
        return main.findViewById(R.id.no_notes_existing_TV).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsNotesSortedIgnoringCaseAndHidesTheHint() throws Exception {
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
        start();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void fileThatIsNotJsonIsSkippedWithAMessage() throws Exception {
        new NoteHolder2("good", "", 0).save(app);
        DataOptions.saveFile(new File(notes, "broken.json"), "not json");
        MainActivity main = start();
        assertEquals(Arrays.asList("good"), titles(list(main)));
        assertNotNull(ShadowToast.getLatestToast());
    }
}
