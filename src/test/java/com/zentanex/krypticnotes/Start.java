package com.zentanex.krypticnotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.zentanex.krypticnotes.activities.MainActivity;
import com.zentanex.krypticnotes.cloud.DropboxAppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standins.AndroidKeyStoreProvider;
import standins.DropboxApiServer;

/**
 * Starts the app in its host here: Robolectric launches the manifest's launcher activity and this
 * prints what the main screen shows. Not part of the test suite (its name matches no test
 * pattern); run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The replacement of the Dropbox API, for the settings' "Synchronize with Dropbox".
        File dropboxFolder = new File(System.getProperty("java.io.tmpdir"), "krypticnotes-dropbox");
        DropboxApiServer dropbox = new DropboxApiServer(dropboxFolder, "Dropbox User", "user@example.org", "US").start();
        System.setProperty(DropboxAppConfig.API_ADDRESS_PROPERTY, dropbox.address());
        // The key store that fingerprint unlock keeps its key in, registered as the platform would.
        AndroidKeyStoreProvider.install();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        CollapsingToolbarLayout toolbar = activity.findViewById(R.id.toolbar_layout);
        System.out.println("=== " + toolbar.getTitle() + " ===");
        TextView hint = activity.findViewById(R.id.no_notes_existing_TV);
        if (hint.getVisibility() == View.VISIBLE) {
            System.out.println(hint.getText());
        }
        RecyclerView list = activity.findViewById(R.id.notes_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("- " + ((TextView) list.getChildAt(i).findViewById(R.id.note_title_tv)).getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.alertTitle)).getText() + ": "
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        dropbox.stop();
    }
}
