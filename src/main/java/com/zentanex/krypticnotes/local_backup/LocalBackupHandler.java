package com.zentanex.krypticnotes.local_backup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zentanex.krypticnotes.App;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.directory_listener.DirectoryListenerInterface;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.helper.PermissionsHandler;
import com.zentanex.krypticnotes.note_list.NoteHolder2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class LocalBackupHandler implements DirectoryListenerInterface {

    public final File rootDirectory;
    public final File backupDirectory;
    public final File importDirectory;
    public final File rejectDirectory;

    private final Context context;
    private final Activity activity;
    private final LocalBackupHandlerInterface backupHandlerInterface;


    private final ExecutorService pool;

    public static File getBackupDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public LocalBackupHandler(Activity context, LocalBackupHandlerInterface backupHandlerInterface) {
        this.backupHandlerInterface = backupHandlerInterface;
        this.context = context;
        this.activity = context;

        // One worker, which ends when idle, so a handler no longer used leaves no thread behind.
        pool = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        rootDirectory = getBackupDir(context);
        backupDirectory = new File(rootDirectory, "Backups");
        importDirectory = new File(rootDirectory, "ToImport");
        rejectDirectory = new File(rootDirectory, "Rejected Notes");
    }

    @Override
    public void notifyFileAdded(String filename) {
        //we only execute if backup local is activated
        if (DataOptions.backupLocal(context)) {
            //we have to make sure that the directories exist
            initializeDirectories();

            //now we copy the json file in our local backup folder
            File src = new File(App.getNotesFolder(context), filename);
            File dest = new File(backupDirectory, filename);

            DataOptions.copyFile(src, dest);
            DataOptions.mediaScanFile(dest, context);
        }
    }

    @Override
    public void notifyFileDeleted(String filename) {
        //quickly delete local file
        if (DataOptions.backupLocal(context)) {
            File file = new File(backupDirectory, filename);
            if (file.exists()) {
                file.delete();
                DataOptions.mediaScanFile(file, context);
            }
        }
    }

    //initializes all the directories that we might need to prevent errors
    public void initializeDirectories() {
        rootDirectory.mkdirs();
        backupDirectory.mkdir();
        rejectDirectory.mkdir();
        importDirectory.mkdir();
    }

    @Override
    //Basically the same as when a new file is added
    public void notifyFileChanged(String filename) {
        //for now kept identical to notifyFileAdded
        if (DataOptions.backupLocal(context)) {
            //we have to make sure that the directories exist
            initializeDirectories();

            //now we copy the json file in our local backup folder
            File src = new File(App.getNotesFolder(context), filename);
            File dest = new File(backupDirectory, filename);

            DataOptions.copyFile(src, dest);
            DataOptions.mediaScanFile(dest, context);
        }

    }

    //check for any new local backup files that might be imported
    public void checkForNewLocalBackupFilesAsynch() {
        pool.execute(this::checkForNewLocalBackupFilesSynch);
    }

    public void checkForNewLocalBackupFilesSynch() {
        if (!PermissionsHandler.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //set setting
            DataOptions.editBooleanSetting("backup_local", false, context);
            activity.runOnUiThread(() -> {
                DataOptions.Dialog(context.getString(R.string.local_backup_denied_title),
                        context.getString(R.string.local_backup_permission_denied_retry),
                        context);
            });
        } else if (!DataOptions.isExternalStorageWritable()) {
            //set setting
            DataOptions.editBooleanSetting("backup_local", false, context);
            activity.runOnUiThread(() -> {
                DataOptions.Dialog(context.getString(R.string.local_backup_denied_title),
                        context.getString(R.string.external_storage_not_writable),
                        context);
            });
        } else {
            try {
                //files that will be moved to the reject folder
                ArrayList<File> rejectFile = new ArrayList<>();

                //we have to make sure that everything is
                //in the right folder.
                initializeDirectories();

                //paths of the files to be scanned by the media scanner
                ArrayList<String> filesToCopy = new ArrayList<>();

                //now we display a readme for the user in the import folder
                File readMe = new File(importDirectory, "READ_ME.txt");
                readMe.createNewFile();
                DataOptions.saveFile(readMe, context.getString(R.string.BackUpFilesToImportReadMeContent));
                filesToCopy.add(readMe.getAbsolutePath());

                //delete all .krptd files in the root backup folder
                //only files that have been moved to the import directory by the user are imported
                File[] krptdFiles = rootDirectory.listFiles((dir, name) -> name.endsWith(".krptd"));
                if (krptdFiles != null) {
                    for (File krptdFile : krptdFiles) {
                        krptdFile.delete();
                    }
                }

                //now get every krptd file in the import folder
                File[] filesInImportFolder = importDirectory.listFiles((dir, name) -> name.endsWith(".krptd"));
                if (filesInImportFolder != null) {

                    for (File file : filesInImportFolder) {
                        if (backupHandlerInterface != null) {
                            //we call it, if we are set, if not we do nothing
                            if (!backupHandlerInterface.onKrptdFileToBeImportedFromLocalBackup(file)) {
                                rejectFile.add(file);
                            }
                        }

                        filesToCopy.add(file.getAbsolutePath());
                    }

                }


                //now lets collect all the json files that we have to import
                File[] filesToImport = importDirectory.listFiles((dir, name) -> name.endsWith(".json"));
                if (filesToImport != null) {
                    //ok now we create notes from these
                    for (File file : filesToImport) {
                        try {
                            //we create a note holder from that
                            NoteHolder2 newNote = new NoteHolder2(file);
                            //we have to find a free name for our file
                            while (new File(App.getNotesFolder(context), newNote.getFilename()).exists())
                                newNote.setRandomFilename();

                            newNote.save(context);

                            notifyFileAdded(newNote.getFilename());

                            Log.d("[LocalBackupHandler]", "File added: " + newNote.getFilename());

                            //we remove the file cause it has been imported
                            file.delete();

                            if (backupHandlerInterface != null) {
                                //call on the UI thread
                                activity.runOnUiThread(() -> {
                                    backupHandlerInterface.onNoteImportedFromLocalBackup(newNote);
                                });
                            }

                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            //we add it to the list of the files to be rejected
                            rejectFile.add(file);
                        }
                    }
                }

                //we list all the other files in the importDirectory
                //we filter out the READ_ME file because this is not something that we want to change
                rejectFile.addAll(Arrays.asList(importDirectory.listFiles((file, name) -> !(name.equals("READ_ME.txt") || name.endsWith(".json") || name.endsWith(".krptd")))));

                //Lets move the rejected files to the reject folder
                File rejectedExplain = new File(rejectDirectory, "READ_ME.txt");
                DataOptions.saveFile(rejectedExplain, activity.getString(R.string.rejected_backup_notes_readme_content));
                filesToCopy.add(rejectedExplain.getAbsolutePath());

                for (File toReject : rejectFile) {
                    File newFile = new File(rejectDirectory, toReject.getName());

                    System.out.println("Rejecting note: " + toReject.getName());

                    //move the file there
                    if (DataOptions.copyFile(toReject, newFile)) {
                        toReject.delete();
                        filesToCopy.add(newFile.getAbsolutePath());
                    }

                    if (backupHandlerInterface != null) {
                        activity.runOnUiThread(() -> {
                            backupHandlerInterface.onLocalBackupNoteImportRejected(toReject);
                        });
                    }
                }

                //now we scan the files
                DataOptions.mediaScanFile(activity, filesToCopy);

            } catch (IOException e) {
                e.printStackTrace();
                //we uncheck the backup local option.
                DataOptions.editBooleanSetting("backup_local", false, context);
                //show a error message
                activity.runOnUiThread(() -> {
                    DataOptions.Dialog(context.getString(R.string.local_backup_failed), context.getString(R.string.local_backup_deactivated) + "\n\n" + e.getLocalizedMessage(), context);
                });
            }
        }
    }

    //backs up all notes locally
    //will replace the existing files
    public void backupAllNotesLocallyAsynch() {
        pool.execute(this::backupAllNotesLocallySynch);
    }

    private void backupAllNotesLocallySynch() {
        if (!PermissionsHandler.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || !DataOptions.isExternalStorageWritable()) {
            //runs on the pool thread, so the toast has to be shown on the UI thread
            activity.runOnUiThread(() -> {
                Toast.makeText(context, context.getString(R.string.note_mirroring_not_granted), Toast.LENGTH_LONG).show();
            });
            return;
        }

        File[] filesToBackup = App.getNotesFolder(context).listFiles((f, s) -> s.endsWith(".json"));
        for (File src : filesToBackup) {
            //now we copy the json file in our local backup folder
            File dest = new File(backupDirectory, src.getName());

            if (DataOptions.copyFile(src, dest)) {
                DataOptions.mediaScanFile(dest, context);
            }
        }


    }

    public void deleteAllLocalBackupsAsynch() {
        pool.execute(this::deleteAllLocalBackupsSynch);
    }

    private void deleteAllLocalBackupsSynch() {
        if (!PermissionsHandler.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //without the permission we can't do it.
        } else {
            //we delete the backup files

            File[] files = backupDirectory.listFiles((file, filename) -> {
                return (filename.endsWith(".krptd") || filename.endsWith(".json"));
            });

            if (files != null) {
                for (File f : files) {
                    if (!f.isDirectory())
                        f.delete();
                }
            }
        }

    }

}
