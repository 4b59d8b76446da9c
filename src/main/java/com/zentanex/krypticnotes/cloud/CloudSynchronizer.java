package com.zentanex.krypticnotes.cloud;

import android.app.Activity;
import android.content.Context;

import com.zentanex.krypticnotes.directory_listener.DirectoryListenerInterface;
import com.zentanex.krypticnotes.helper.DataOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a local folder in step with the cloud root. metadata.json holds, under the adapter
 * identifier, each file's last-synced client timestamp, plus a shared filesToDelete list of
 * deletions to retry. All sync work runs on one worker thread.
 */
public class CloudSynchronizer implements DirectoryListenerInterface {
    private CloudAdapter cloudAdapter;
    private File folderToSynchronize;
    private boolean loggedIn = false;
    private ExecutorService pool;
    private Context context;
    private Activity activity;
    private CloudEventInterface cloudEventInterface;
    private File metadataFile;
    private JSONObject metadata;
    private JSONObject cloudMetadata;
    private JSONArray filesToDeleteMetadata;
    /**
     * Names whose remote deletion is in progress; the download-missing pass skips them.
     */
    private ArrayList<String> immediateFileToDelete = new ArrayList<>();

    public CloudSynchronizer(File folderToSynchronize, CloudEventInterface cloudEventInterface, Activity activity) {
        this.context = activity;
        this.activity = activity;
        this.cloudEventInterface = cloudEventInterface;
        this.folderToSynchronize = folderToSynchronize;
        // One worker, which ends when idle, so a synchronizer no longer used leaves no thread behind.
        pool = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        metadataFile = new File(context.getFilesDir(), "metadata.json");
        try{
            if(!metadataFile.exists()) metadataFile.createNewFile();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        if(!folderToSynchronize.exists()) folderToSynchronize.mkdir();
        // The first login comes from updateLoginStatus, which MainActivity.onResume calls right
        // after creating this; logging in here too ran two logins and two syncs at once.
    }

    public void updateLoginStatus(){
        if(loggedIn){
            if(!cloudAdapter.isLoginAvailable()) loggedIn = false;
        }
        else{
            tryLoggingIn();
        }
    }

    public void tryLoggingIn(){
        // Only Dropbox is tried. Login is asynchronous: loggedIn becomes true only in
        // setCloudAdapter's success callback.
        Dropbox dropbox = new Dropbox(context);
        if(!dropbox.isLoginAvailable()){
            // Called directly on the calling thread, unlike the login-error path, which posts to
            // the UI thread.
            cloudEventInterface.onLogInFailed();
            loggedIn = false;
            return;
        }
        setCloudAdapter(dropbox);
    }

    private void initializeMetadataJSON(){
        readMetadataFromFile();
        try{
            // Each backend gets its own map of file name to {modifiedTimestamp}.
            if(!metadata.has(cloudAdapter.identifier())){
                cloudMetadata = new JSONObject();
                metadata.put(cloudAdapter.identifier(), cloudMetadata);
                saveMetadataToFile();
            }
            else{
                cloudMetadata = metadata.getJSONObject(cloudAdapter.identifier());
            }
            if(!metadata.has("filesToDelete")){
                filesToDeleteMetadata = new JSONArray();
                // Not written to disk here; it is saved on the next saveMetadataToFile.
                metadata.put("filesToDelete", filesToDeleteMetadata);
            }
            else{
                filesToDeleteMetadata = metadata.getJSONArray("filesToDelete");
            }
        }
        catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    @Override
    public void notifyFileAdded(String filename) {
        notifyFileChanged(filename);
    }

    @Override
    public void notifyFileChanged(final String filename) {
        if (!isLoggedIn()) {
            return;
        }
        // Queued on the sync thread so uploads never interleave with a running synchronize pass.
        pool.execute(() -> uploadFileSynchronous(new File(folderToSynchronize, filename)));
    }

    @Override
    public void notifyFileDeleted(final String filename) {
        if (!isLoggedIn()) {
            return;
        }
        pool.execute(() -> deleteFileSynchronous(filename));
    }

    public void synchronize(){
        if(!loggedIn){
            return;
        }
        pool.execute(() -> {
            try {
                // Bypasses the adapter's 10-second cache so the comparison uses the current remote
                // listing.
                Map<String, CloudFileMetadata> metadata = cloudAdapter.getFilesMetadataSynchronous();
                synchronize(metadata);
                activity.runOnUiThread(() -> cloudEventInterface.onSynchronized());
            }
            catch (Exception e){
                e.printStackTrace();
                activity.runOnUiThread(() -> cloudEventInterface.onSynchronizingFailed(e));
            }
        });
    }

    private void synchronize(Map<String, CloudFileMetadata> cloudFiles) throws Exception {
        // listFiles returns null on an I/O error. The loop then throws, and the outer task reports
        // onSynchronizingFailed.
        File[] localFiles = folderToSynchronize.listFiles();

        //adding new files to metadata JSON
        for(File localFile : localFiles){
            if(!cloudMetadata.has(localFile.getName())){
                JSONObject json = new JSONObject();
                // Timestamp 0 marks a never-synced file. Any remote copy with a later time is
                // downloaded over it, and a file absent remotely is uploaded.
                json.put("modifiedTimestamp", 0);
                cloudMetadata.put(localFile.getName(), json);
            }
        }

        //retrying deletions that failed earlier and were scheduled for the next synch
        executeScheduledDeletions(cloudFiles);

        //uploading local files which have changed / downloading files from cloud which have changed
        for(File localFile : localFiles) {
            // Remote time is compared with the time stored at the last sync. For example, remote
            // 1500 vs stored 1000 downloads, remote 1000 vs stored 1500 uploads, and equal means
            // no transfer. A synced file whose local time is later than the stored one was edited
            // since (for example while logged out) and is uploaded, as a local copy wins conflicts.
            long localModifiedTimeStamp = cloudMetadata.getJSONObject(localFile.getName()).getLong("modifiedTimestamp");
            boolean editedLocally = localModifiedTimeStamp != 0 && localFile.lastModified() > localModifiedTimeStamp;
            if (cloudFiles.containsKey(localFile.getName())) {
                CloudFileMetadata metadata = cloudFiles.get(localFile.getName());
                if(!editedLocally && metadata.getClientModifiedTimeStamp() > localModifiedTimeStamp){
                    downloadFileSynchronous(metadata);
                }
                else if(editedLocally || metadata.getClientModifiedTimeStamp() < localModifiedTimeStamp) uploadFileSynchronous(localFile);
                else{
                    //file is already up to date
                    activity.runOnUiThread(() -> cloudEventInterface.onFileSynchronized(localFile.getName(), false));
                }
            } else {
                uploadFileSynchronous(localFile);
            }
        }

        //download not yet existing local files from cloud
        for(Map.Entry<String, CloudFileMetadata> entry : cloudFiles.entrySet()) {
            String filename = entry.getKey();
            File localFile = new File(this.folderToSynchronize, filename);
            // Skips names with a pending or in-progress deletion so a deleted file is not restored
            // locally.
            if (!localFile.exists() && !isScheduledForDeletion(filename) && !immediateFileToDelete.contains(filename)) {
                CloudFileMetadata metadata = entry.getValue();
                downloadFileSynchronous(metadata);
            }
        }
        // Transfers above only update memory; this write persists their timestamps.
        saveMetadataToFile();
    }

    private boolean isScheduledForDeletion(String filename){
        for(int i = 0;  i < filesToDeleteMetadata.length(); i++){
            try{
                if(filesToDeleteMetadata.getString(i).equals(filename)){
                    return true;
                }
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        return false;
    }

    private void executeScheduledDeletions(Map<String, CloudFileMetadata> files) throws Exception {
        // Snapshot the list, then start a fresh one so only deletions that fail again stay
        // scheduled.
        String[] currentScheduledForDeletion = new String[filesToDeleteMetadata.length()];
        for(int i = 0; i < filesToDeleteMetadata.length(); i++){
            currentScheduledForDeletion[i] = (String) filesToDeleteMetadata.get(i);
        }
        filesToDeleteMetadata = new JSONArray();
        metadata.put("filesToDelete", filesToDeleteMetadata);
        for(String s : currentScheduledForDeletion) {
            // Names already gone from the cloud need no delete and drop out of the schedule.
            if (!files.containsKey(s)) {
                continue;
            }
            boolean deleteSuccessful = deleteFileSynchronous(s);
            // A failed delete is scheduled again by deleteFileSynchronous itself. A deleted file
            // leaves the listing, so the passes below neither compare nor download it.
            if (deleteSuccessful){
                files.remove(s);
            }
        }
        saveMetadataToFile();
    }


    private void downloadFileSynchronous(CloudFileMetadata metadata){
        File saveTo = new File(folderToSynchronize, metadata.getFilename());
        // onSynchStarted fires only when overwriting an existing local file; new downloads report
        // just completion.
        if(saveTo.exists()){
            activity.runOnUiThread(() -> cloudEventInterface.onSynchStarted(metadata.getFilename()));
        }
        
        try {
            cloudAdapter.downloadFileSynchronous(metadata, saveTo);
            JSONObject json;
            if(cloudMetadata.has(metadata.getFilename())){
                json = cloudMetadata.getJSONObject(metadata.getFilename());
            }
            else{
                json = new JSONObject();
                cloudMetadata.put(metadata.getFilename(), json);
            }
            // Stores the remote client-modified time, also as the local file's time, so the next
            // comparison sees equality and skips this file.
            json.put("modifiedTimestamp", metadata.getClientModifiedTimeStamp());
            saveTo.setLastModified(metadata.getClientModifiedTimeStamp());
            activity.runOnUiThread(() -> cloudEventInterface.onFileSynchronized(metadata.getFilename(), true));
        }
        catch (Exception e){
            e.printStackTrace();
            activity.runOnUiThread(() -> cloudEventInterface.onSynchronizingFailed(metadata.getFilename(), e));
        }
    }

    private void uploadFileSynchronous(File file){
        activity.runOnUiThread(() -> cloudEventInterface.onSynchStarted(file.getName()));
        
        try{
            CloudFileMetadata metadata = cloudAdapter.uploadFileSynchronous(file);
            if(!cloudMetadata.has(file.getName())){
                cloudMetadata.put(file.getName(), new JSONObject());
            }
            // Records the server's timestamp for the uploaded copy, also as the local file's time,
            // so the next sync treats it as up to date.
            cloudMetadata.getJSONObject(file.getName()).put("modifiedTimestamp", metadata.getClientModifiedTimeStamp());
            file.setLastModified(metadata.getClientModifiedTimeStamp());
            activity.runOnUiThread(() -> cloudEventInterface.onFileSynchronized(file.getName(), false));
        }
        catch (Exception e){
            e.printStackTrace();
            activity.runOnUiThread(() -> cloudEventInterface.onSynchronizingFailed(file.getName(), e));
        }
    }

    private boolean deleteFileSynchronous(String filename) {
        try {
            //keeps the file from being downloaded again while its deletion is running
            immediateFileToDelete.add(filename);
            // Remote paths are rooted, so name "a.txt" becomes "/a.txt".
            cloudAdapter.deleteFileSynchronous("/"+filename);
            immediateFileToDelete.remove(filename);
            return true;
        } catch (Exception e) {
            // On failure the name stays in immediateFileToDelete and is queued in filesToDelete
            // for retry on the next synchronize.
            filesToDeleteMetadata.put(filename);
            saveMetadataToFile();
            e.printStackTrace();
            return false;
        }
    }

    private boolean saveMetadataToFile(){
        return DataOptions.saveFileExceptionsHandled(metadataFile, metadata.toString());
    }

    private void readMetadataFromFile(){
        try{
            // Any read or parse failure starts from an empty object, dropping stored timestamps
            // and pending deletions.
            metadata = new JSONObject(DataOptions.readFile(metadataFile));
        }
        catch (Exception ex){
            metadata = new JSONObject();
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public CloudAdapter getCloudAdapter() {
        return this.cloudAdapter;
    }

    private void setCloudAdapter(CloudAdapter cloudAdapter){
        // Stays false until the asynchronous login succeeds. Until then, file notifications and
        // synchronize are ignored.
        this.loggedIn = false;
        cloudAdapter.login(new CloudActionInterface() {
            @Override
            public void onSuccess() {
                // Runs on the adapter's worker thread. On failure cloudAdapter keeps its previous
                // value.
                CloudSynchronizer.this.cloudAdapter = cloudAdapter;
                // Queued on the sync thread before loggedIn lets any upload or sync pass in, as
                // those read cloudMetadata and filesToDeleteMetadata.
                pool.execute(CloudSynchronizer.this::initializeMetadataJSON);
                CloudSynchronizer.this.loggedIn = true;
                activity.runOnUiThread(() -> CloudSynchronizer.this.cloudEventInterface.onLoggedIn(cloudAdapter.identifier()));

                CloudSynchronizer.this.synchronize();
            }

            @Override
            public void onError(Exception ex) {
                activity.runOnUiThread(() -> CloudSynchronizer.this.cloudEventInterface.onLogInFailed());
            }
        });
    }

    public File getFolderToSynchronize() {
        return folderToSynchronize;
    }
}
