/*
 * Callback for a cloud action that succeeds or fails without returning a result.
 */
package com.zentanex.krypticnotes.cloud;

public interface CloudActionInterface {
    void onSuccess();
    void onError(Exception ex);
}
