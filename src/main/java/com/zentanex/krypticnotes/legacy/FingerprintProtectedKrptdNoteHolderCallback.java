/*
 * Reports a row's skip and retry button presses to its owner.
 */
package com.zentanex.krypticnotes.legacy;

interface FingerprintProtectedKrptdNoteHolderCallback {
    void onRevalidatePressed();
    void onInvalidatePressed();
}
