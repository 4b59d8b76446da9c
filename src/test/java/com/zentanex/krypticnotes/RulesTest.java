/*
 * Robolectric checks of three rules. They cover the size string that DataOptions gives at each
 * unit boundary, how a note with its "appetizer" field removed checks a password, and the expired
 * trial state read from a file that holds a past timestamp.
 */
package com.zentanex.krypticnotes;

import static org.junit.Assert.*;

import android.app.Application;

import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.in_app_billing.PurchasedItemWhitelist;
import com.zentanex.krypticnotes.note_list.NoteHolder2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Rules that the jobs rest on, where a slip would not show in the jobs' own tests. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileSizesAreShownInBytesKilobytesAndMegabytes() throws Exception {
        File file = new File(app.getFilesDir(), "size");
        // Each pair is a byte count and an index into the expected strings: 1023 stays bytes, 1024
        // is 1 KB, 1048575 is still 1023 KB and 1048576 is 1 MB, which pins both edges of the KB
        // range.
        for (int[] size : new int[][]{{1023, 0}, {1024, 1}, {1024 * 1024 - 1, 2}, {1024 * 1024, 3}}) {
            DataOptions.saveFile(file, "x".repeat(size[0]));
            assertEquals(new String[]{"1023 bytes", "1 KB", "1023 KB", "1 MB"}[size[1]], DataOptions.getFolderSizeString(file));
        }
    }

    @Test
    public void aLockedNoteWithoutAppetizerIsCheckedByDecryptingItsContent() {
        NoteHolder2 note = new NoteHolder2("Old", "", "text", "pw", 0);
        note.remove("appetizer");
        assertTrue(note.testPassword("pw"));
        assertFalse(note.testPassword("other"));
    }

    @Test
    public void aTrialFromTheOldRecordStaysUsedUp() throws Exception {
        DataOptions.saveFile(new File(app.getFilesDir(), "fingerprintfeature_test.unlckd"), "" + (System.currentTimeMillis() - 1000));
        // The state is read twice, each time with a new instance, so a first read that changed the
        // stored state would show on the second.
        for (int read = 0; read < 2; read++) {
            assertEquals(PurchasedItemWhitelist.FeatureState.FEATURE_TEST_EXPIRED,
                    new PurchasedItemWhitelist(app).isFeatureUnlocked("fingerprintfeature"));
        }
    }
}
