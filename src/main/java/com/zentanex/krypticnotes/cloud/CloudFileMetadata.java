/*
 * Describes one remote file by name, path, revision and client-modified time in epoch
 * milliseconds, built either from explicit values or from a Dropbox file entry.
 */
package com.zentanex.krypticnotes.cloud;

import com.dropbox.core.v2.files.FileMetadata;

class CloudFileMetadata {
    String filename;
    long clientModifiedTimeStamp;
    String path;
    String revisionId;

    public CloudFileMetadata(String path, String filename, long clientModifiedTimeStamp, String revisionId) {
        this.path = path;
        this.filename = filename;
        this.clientModifiedTimeStamp = clientModifiedTimeStamp;
        this.revisionId = revisionId;
    }

    public CloudFileMetadata(FileMetadata metadata){
        this.filename = metadata.getName();
        // The client-modified time is converted to epoch milliseconds, the unit the sync code
        // compares against stored times.
        this.clientModifiedTimeStamp = metadata.getClientModified().getTime();
        // The lowercased path is what the download call later uses to locate the file.
        this.path = metadata.getPathLower();
        this.revisionId = metadata.getRev();
    }

    public String getFilename() {
        return filename;
    }

    public long getClientModifiedTimeStamp() {
        return clientModifiedTimeStamp;
    }

    public String getPath() {
        return path;
    }

    public String getRevisionId() {
        return revisionId;
    }
}
