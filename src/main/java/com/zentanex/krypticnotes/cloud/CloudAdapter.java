/*
 * Base for cloud storage backends: subclasses supply blocking login, listing, upload, download and
 * delete, and the public methods run them as tasks on a single worker thread that report through
 * callbacks. Tasks run one at a time in submission order, so the listing cache and its timestamp
 * are only touched from that worker. Callbacks are invoked on the worker thread, and an exception
 * thrown inside onSuccess is also caught and handed to onError.
 */
package com.zentanex.krypticnotes.cloud;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class CloudAdapter {
    private ExecutorService pool;
    protected Context context;
    private Map<String, CloudFileMetadata> fileMetadataCache;
    /**
     * 0 means never fetched, so the first cached read goes to the backend; writing 0 later forces
     * the next read to refetch.
     */
    private long lastTimeFileMetadataFetched = 0;
    /**
     * Cache lifetime in milliseconds: 10*1000 = 10000, so a listing is reused for ten seconds.
     */
    private long timeToInvalidateMetadataCache = 10*1000;

    public CloudAdapter(Context context) {
        this.context = context;
        // One worker, which ends when idle, so an adapter no longer used leaves no thread behind.
        pool = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    abstract protected boolean isLoginAvailable();
    public Context getContext(){
        return this.context;
    }
    abstract protected void loginSynchronous() throws Exception;
    abstract protected void downloadFileSynchronous(CloudFileMetadata metadata, File saveTo) throws Exception;
    abstract protected CloudFileMetadata uploadFileSynchronous(File file) throws Exception;
    abstract protected void deleteFileSynchronous(String remoteFilePath) throws Exception;

    abstract protected Map<String, CloudFileMetadata> getFilesMetadataSynchronous() throws Exception;
    abstract public String identifier();
    abstract public CloudAccountMetadata getCloudAccountMetadataSynchronous() throws Exception;

    //NOTE: this read method caches result to lower data usage
    private Map<String, CloudFileMetadata> getFilesMetadataSynchronousCached() throws Exception {
        // Stale only once strictly more than 10000 ms have passed: fetched at 1000, a read at
        // 11000 reuses the map and one at 11001 refetches.
        boolean invalidated = System.currentTimeMillis() > lastTimeFileMetadataFetched + timeToInvalidateMetadataCache;
        if(invalidated){
            // A failing fetch throws before the timestamp moves, so the next read tries again.
            fileMetadataCache = getFilesMetadataSynchronous();
            lastTimeFileMetadataFetched = System.currentTimeMillis();
            return fileMetadataCache;
        }
        // Callers receive the cached map object itself, shared until the next refresh.
        return fileMetadataCache;
    }

    /**
     * Runs the subclass login on the worker, after any task queued earlier.
     */
    public void login(CloudActionInterface cai){
        pool.execute(() -> {
            try {
                loginSynchronous();
                cai.onSuccess();
            }
            catch (Exception e) {
                e.printStackTrace();
                cai.onError(e);
            }
        });
    }

    /**
     * Delivers the listing through the cache, so calls within ten seconds of a fetch make no
     * network request.
     */
    public void getFilesMetadata(CloudFileMetadataRetrievalInterface cfmri){
        pool.execute(() -> {
            try {
                cfmri.onSuccess(getFilesMetadataSynchronousCached());
            }
            catch (Exception e) {
                e.printStackTrace();
                cfmri.onError(e);
            }
        });
    }

    public void deleteFile(String remoteFilePath, CloudActionInterface cai){
        pool.execute(() -> {
            try {
                deleteFileSynchronous(remoteFilePath);
                // The cached listing still holds the deleted file.
                lastTimeFileMetadataFetched = 0;
                cai.onSuccess();
            }
            catch (Exception e) {
                e.printStackTrace();
                cai.onError(e);
            }
        });
    }

    /**
     * On success the callback gets the metadata the backend returned for the stored copy.
     */
    public void uploadFile(File file, CloudUploadInterface cui){
        pool.execute(() -> {
            try {
                CloudFileMetadata metadata = uploadFileSynchronous(file);
                // The cached listing lacks the uploaded file or its new time.
                lastTimeFileMetadataFetched = 0;
                cui.onSuccess(metadata);
            }
            catch (Exception e) {
                e.printStackTrace();
                cui.onError(e);
            }
        });
    }

    /**
     * Downloads exactly the file the metadata describes, without consulting the cache.
     */
    public void downloadFile(CloudFileMetadata metadata, File saveTo, CloudActionInterface cai){
        pool.execute(() -> {
            try {
                downloadFileSynchronous(metadata, saveTo);
                cai.onSuccess();
            }
            catch (Exception e) {
                e.printStackTrace();
                cai.onError(e);
            }
        });
    }

    /**
     * The path is looked up as a key of the cached listing, so it must match the keys the subclass
     * uses; a missing key passes null metadata to the subclass.
     */
    public void downloadFile(String remoteFilePath, File saveTo, CloudActionInterface cai){
        pool.execute(() -> {
            try {
                downloadFileSynchronous(getFilesMetadataSynchronousCached().get(remoteFilePath), saveTo);
                cai.onSuccess();
            }
            catch (Exception e) {
                e.printStackTrace();
                cai.onError(e);
            }
        });
    }
}
