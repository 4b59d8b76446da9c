package com.zentanex.krypticnotes.legacy.dropbox;

import android.content.Context;

import com.zentanex.krypticnotes.helper.DataOptions;

import java.io.File;

/*
This class stores the filenames of blocked files
as marker files in the appFiles/dbBlocked folder
 */
public class DBBlockedList {

    public DBBlockedList(Context context) {
        File f = new File(context.getFilesDir().getAbsolutePath() + "/appFiles/dbBlocked/");
        f.mkdirs();
    }

    public static boolean isBlocked(String filename, Context context) {
        File f = new File(context.getFilesDir().getAbsolutePath() + "/appFiles/dbBlocked/" + filename);
        return f.exists();
    }

    public static void move(String filename, String newFilename, Context context) {
        if (isBlocked(filename, context)) {
            //we add the new filename
            addFile(newFilename, context);
            //now we remove the file in the blocked state
            removeFile(filename, context);
        }
    }

    public static void addFile(String filename, Context context) {
        writeToBlockedFolder(filename, "", context);
    }

    public static void removeFile(String filename, Context context) {
        deleteFromBlockedFolder(filename, context);
    }

    /*
    Little helpers
     */
    private static String getFromBlockedFolder(String filename, Context context) {
        //make sure that the folder exists

        File f = new File(context.getFilesDir().getAbsolutePath() + "/appFiles/dbBlocked/");
        f.mkdirs();

        return DataOptions.getFile("appFiles/dbBlocked/" + filename, context);
    }

    private static void writeToBlockedFolder(String filename, String data, Context context) {
        //make sure that the folder exists
        File f = new File(context.getFilesDir().getAbsolutePath() + "/appFiles/dbBlocked/");
        f.mkdirs();

        DataOptions.writeFile("appFiles/dbBlocked/" + filename, data, context);
    }

    private static void deleteFromBlockedFolder(String filename, Context context) {
        //make sure that the folder exists
        File f = new File(context.getFilesDir().getAbsolutePath() + "/appFiles/dbBlocked/");
        f.mkdirs();

        DataOptions.deleteFolder("appFiles/dbBlocked/" + filename, context);
    }
}
