/*
 * Callback contract for being told that a named file was added, changed or deleted.
 */
package com.zentanex.krypticnotes.directory_listener;

public interface DirectoryListenerInterface {
    void notifyFileAdded(String fileName);
    void notifyFileChanged(String fileName);
    void notifyFileDeleted(String fileName);
}
