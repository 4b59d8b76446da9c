/*
 * Runs one fingerprint-gated cipher operation against an AES key in the Android key store. Each
 * constructor picks encrypt or decrypt mode, and each chains the same steps. It checks the device,
 * creates the key if it is missing and initialises the cipher, then starts fingerprint
 * authentication with this object as the framework callback. The chain stops at the first failed
 * step, which has already reported to the caller's callback. Framework results are forwarded to
 * whichever caller callback was supplied. Encryption yields a fresh IV on success, and the caller
 * must keep it and pass it to the decrypting constructor later.
 */
package com.zentanex.krypticnotes.fingerprint_helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;

import com.zentanex.krypticnotes.R;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

@TargetApi(Build.VERSION_CODES.M)
public class FingerPrintAuthentication extends FingerprintManager.AuthenticationCallback{
    /**
     * Alias of the single key shared by both modes, so a value encrypted in one session can only
     * be decrypted while this same key entry survives.
     */
    private static final String KEY_NAME = "kryptic_notes_fingerprint_key";

    private Context context;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintDecryptionCallback decryptionCallback;
    private FingerprintEncryptionCallback encryptionCallback;
    private File ivFile;
    private Cipher cipher;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private CancellationSignal cancellationSignal;
    private byte[] iv;
    private int cipherMode;

    /**
     * Mode and callback are assigned before the check chain runs, because every failing step
     * reports through getActiveCallback and would otherwise have no target.
     */
    public FingerPrintAuthentication(Activity context, FingerprintEncryptionCallback callback) {
        this.context = context;
        this.ivFile = new File(this.context.getFilesDir(), "iv");

        this.cipherMode = Cipher.ENCRYPT_MODE;
        this.encryptionCallback = callback;

        if(initializeManagers(context) && generateKey(false) && cipherInitEncrypt()) {
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            startAuth(fingerprintManager, cryptoObject, this);
        }
    }

    /**
     * The IV must be the one handed out by an earlier encryption with the same key, or decryption
     * with the unlocked cipher will not reproduce the data.
     */
    public FingerPrintAuthentication(Activity context, FingerprintDecryptionCallback callback, byte[] iv) {

        this.context = context;
        this.ivFile = new File(this.context.getFilesDir(), "iv");

        this.cipherMode = Cipher.DECRYPT_MODE;
        this.iv = iv;
        this.decryptionCallback = callback;

        if(initializeManagers(context) && generateKey(false) && cipherInitDecrypt(iv)) {
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            startAuth(fingerprintManager, cryptoObject, this);
        }
    }


    /**
     * Checks run in order and stop at the first failure, each sending its own message: a secure
     * lock screen, then the fingerprint permission, then at least one enrolled fingerprint.
     */
    boolean initializeManagers(Activity context) {
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        if(!keyguardManager.isKeyguardSecure()) {
            getActiveCallback().onError(this.context.getString(R.string.lock_screen_security_disabled));
            return false;
        }

        if(context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            getActiveCallback().onError(this.context.getString(R.string.fingerprint_permission_not_granted));
            return false;
        }

        // Without the fingerprint service there are no fingerprints either.
        if(fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints()) {
            getActiveCallback().onError(this.context.getString(R.string.no_fingrprint_enrolled));
            return false;
        }

        return true;
    }

    /**
     * Encrypting instances never set decryptionCallback, so a null there selects the encryption
     * callback.
     */
    FingerprintCallback getActiveCallback() {
        return decryptionCallback == null ? encryptionCallback : decryptionCallback;
    }

    /**
     * The signal is kept so cancel can abort this authentication later; it is replaced on every
     * call.
     */
    public void startAuth(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject, FingerprintManager.AuthenticationCallback callback) {
        this.cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, callback, null);
    }

    /**
     * Passing false keeps an existing key, so repeated sessions reuse it; the key is created only
     * on the first run or after a deletion. Besides initialising the key generator, this also sets
     * the keyStore field, which both cipherInit methods need, so it must run before them.
     */
    protected boolean generateKey(boolean recreateIfExists) {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);

            // The key requires user authentication, so the cipher built from it is only usable
            // through the CryptoObject after a successful fingerprint match.
            if(recreateIfExists || !keyStore.isKeyEntry(KEY_NAME)) {
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                // From Android N on, enrolling a new fingerprint invalidates the key, which later
                // surfaces as KeyPermanentlyInvalidatedException when a cipher is initialised.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    builder.setInvalidatedByBiometricEnrollment(true);

                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
            }
        }catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException | NoSuchProviderException | KeyStoreException e) {
            e.printStackTrace();
            getActiveCallback().onError(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * A fresh cipher object is made for each init, with a transformation that matches the block
     * mode and padding the key was created with.
     */
    void loadCipherInstance() throws NoSuchPaddingException, NoSuchAlgorithmException {
        cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    }

    /**
     * Returns true only if the cipher is ready to be wrapped in a CryptoObject; each failure path
     * reports to the active callback and returns false, so no authentication starts.
     */
    public boolean cipherInitDecrypt(byte[] iv) {
        try {
            loadCipherInstance();
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            getActiveCallback().onKeyPermanentlyInvalidated();

            try {
                keyStore.deleteEntry(KEY_NAME);
            } catch (KeyStoreException ex) {
                ex.printStackTrace();
            }

            e.printStackTrace();
            return false;
        } catch (UserNotAuthenticatedException e) {
            //Redirect to Enter PIN
            context.startActivity(keyguardManager.createConfirmDeviceCredentialIntent(context.getString(R.string.not_authenticated), context.getString(R.string.reauthenticate)));
            e.printStackTrace();

            getActiveCallback().onError(context.getString(R.string.user_not_authenticated));
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            getActiveCallback().onError(e.getMessage());
            return false;
        }
    }


    /**
     * No IV is supplied, so the provider picks one during init; it is read back into the iv field
     * and returned to the caller only on successful authentication.
     */
    public boolean cipherInitEncrypt() {
        try {
            loadCipherInstance();
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            getActiveCallback().onKeyPermanentlyInvalidated();

            try {
                keyStore.deleteEntry(KEY_NAME);
            } catch (KeyStoreException ex) {
                ex.printStackTrace();
            }

            e.printStackTrace();
            return false;
        } catch (UserNotAuthenticatedException e) {
            //Redirect to Enter PIN
            context.startActivity(keyguardManager.createConfirmDeviceCredentialIntent(context.getString(R.string.not_authenticated), context.getString(R.string.reauthenticate)));
            getActiveCallback().onError(context.getString(R.string.user_not_authenticated));
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            getActiveCallback().onError(e.getMessage());
            return false;
        }
    }

    /**
     * The signal is null when the setup chain failed before authentication started, so there is
     * nothing to cancel then.
     */
    public void cancel() {
        if (cancellationSignal != null)
            cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        getActiveCallback().onError(errString);
    }


    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        getActiveCallback().onAuthenticationHelp(helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        getActiveCallback().onAuthenticationFailed();
    }

    /**
     * Chooses the caller callback by the mode fixed in the constructor; the result carries the
     * CryptoObject whose cipher is now unlocked for the real encrypt or decrypt.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if(cipherMode == Cipher.DECRYPT_MODE)
            decryptionCallback.onAuthenticationSucceeded(result);
        else
            encryptionCallback.onAuthenticationSucceeded(result, iv);
    }
}
