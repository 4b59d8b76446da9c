/*
 * Success callback for the encrypting flow; it also gets the IV, which must be stored for later
 * decryption.
 */
package com.zentanex.krypticnotes.fingerprint_helper;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerprintEncryptionCallback extends FingerprintCallback{
    void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result, byte[] iv);
}
