/*
 * Callback for a listing map of remote files, or the failure.
 */
package com.zentanex.krypticnotes.cloud;

import java.util.Map;

interface CloudFileMetadataRetrievalInterface {
    void onSuccess(Map<String, CloudFileMetadata> files);
    void onError(Exception ex);
}
