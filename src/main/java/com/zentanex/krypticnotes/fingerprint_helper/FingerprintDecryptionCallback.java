/*
 * Success callback for the decrypting flow; its result holds the cipher that fingerprint
 * authentication has unlocked.
 */
package com.zentanex.krypticnotes.fingerprint_helper;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerprintDecryptionCallback extends FingerprintCallback {
    void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result);
}
