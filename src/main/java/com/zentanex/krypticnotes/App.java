/*
 * Supplies app-wide defaults and resolves the notes and trash directories as subfolders of the
 * app's private files directory.
 */
package com.zentanex.krypticnotes;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class App extends Application {

    public static String defaultPassword = "1234";
    public static String notesFolder = "notes";
    private static String deletedFilesFolder = "trash";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static File getNotesFolder(Context context) {
        // Only builds the path; the folder is not created here.
        return new File(context.getFilesDir(), notesFolder);
    }

    public static File getTrashFolder(Context context) {
        // Uses the private trash name, so callers can't redirect it.
        return new File(context.getFilesDir(), deletedFilesFolder);
    }

}
