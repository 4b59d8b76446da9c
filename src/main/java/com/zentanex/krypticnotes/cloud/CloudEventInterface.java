/*
 * Notifications about sync progress: whole-sync completion or failure, per-file start, finish or
 * failure, and login outcome.
 */
package com.zentanex.krypticnotes.cloud;

public interface CloudEventInterface {
    void onSynchronized();
    void onSynchronizingFailed(String filename, Exception ex);
    void onSynchronizingFailed(Exception ex);
    void onSynchStarted(String filename);
    void onFileSynchronized(String filename, boolean isDownloaded);
    void onLoggedIn(String identifier);
    void onLogInFailed();
}
