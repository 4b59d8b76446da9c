/*
 * Wraps fingerprint and keystore API calls in static methods so callers reach them through one
 * class. The exception handlers only print the stack trace and return, so the caller carries on.
 */
package com.zentanex.krypticnotes.helper;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import androidx.annotation.RequiresApi;

import javax.crypto.Cipher;

/**
 * Holds calls to APIs that are only available on newer Android versions.
 */
public final class DataOptionsApiHelper {


    public static void doNothing() {
    }

    /**
     * Wraps the cipher so a fingerprint authentication can be bound to it.
     */
    public static FingerprintManager.CryptoObject createCryptoObject(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }

    /**
     * Returns a builder for the given key alias and purpose flags; the caller sets further options
     * and calls build().
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String keyAlias,
                                                                     int purpose) {
        return new KeyGenParameterSpec.Builder(keyAlias, purpose);
    }

    /**
     * Logs the exception without rethrowing it.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public static void handleKeyPermanentlyInvalidated(KeyPermanentlyInvalidatedException e) {
        e.printStackTrace();
    }

    /**
     * Logs the exception without rethrowing it.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public static void handleUserNotAuthenticated(UserNotAuthenticatedException e) {
        e.printStackTrace();
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static void doNothingElse() {
    }
}
