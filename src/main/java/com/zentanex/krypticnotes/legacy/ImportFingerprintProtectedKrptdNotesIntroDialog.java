/*
 * Shows the dialog as a side effect of construction. It reads the title and intro strings from the
 * activity's resources and passes them, with onContinue, to DataOptions.Dialog. The instance keeps
 * no state.
 */
package com.zentanex.krypticnotes.legacy;

import android.app.Activity;
import android.content.DialogInterface;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.helper.DataOptions;

/**
 * Explains the fingerprint-protected import before it starts; its button runs the listener.
 */
class ImportFingerprintProtectedKrptdNotesIntroDialog {
    ImportFingerprintProtectedKrptdNotesIntroDialog(Activity activity, DialogInterface.OnClickListener onContinue) {
        DataOptions.Dialog(activity.getString(R.string.import_fingerprint_notes_title),
                activity.getString(R.string.import_fingerprint_notes_intro), activity, onContinue);
    }
}
