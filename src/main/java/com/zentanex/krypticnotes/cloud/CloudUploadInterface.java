/*
 * Callback for an upload, carrying the stored file's metadata or the error.
 */
package com.zentanex.krypticnotes.cloud;

interface CloudUploadInterface {
    void onSuccess(CloudFileMetadata metadata);
    void onError(Exception ex);
}
