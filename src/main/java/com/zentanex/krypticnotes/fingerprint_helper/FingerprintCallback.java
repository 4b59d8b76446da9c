/*
 * Outcomes shared by the encrypting and decrypting fingerprint flows: errors, key invalidation,
 * help hints and failed matches.
 */
package com.zentanex.krypticnotes.fingerprint_helper;

interface FingerprintCallback {
    void onError(CharSequence errString);
    void onKeyPermanentlyInvalidated();
    void onAuthenticationHelp(int helpMsgId, CharSequence helpString);
    void onAuthenticationFailed();
}
