package com.zentanex.krypticnotes.cloud;

import android.app.Activity;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;

/**
 * Runs the Dropbox sign-in (OAuth 2 with PKCE, through the SDK's AuthActivity) and the sign-out.
 */
public class DropboxOAuthUtil {
    private final DropboxCredentialUtil credentialUtil;
    private final DropboxAppConfig appConfig;
    private boolean awaitingResult = false;

    public DropboxOAuthUtil(DropboxCredentialUtil credentialUtil, DropboxAppConfig appConfig) {
        this.credentialUtil = credentialUtil;
        this.appConfig = appConfig;
    }

    public void startDropboxAuthorization2PKCE(Activity activity) {
        Auth.startOAuth2PKCE(activity, appConfig.appKey, appConfig.getRequestConfig());
        awaitingResult = true;
    }

    public boolean isAwaitingResult() {
        return awaitingResult;
    }

    /**
     * Stores the credential that the sign-in returned, if any, and stops awaiting it.
     */
    public void onResume() {
        if (!awaitingResult) return;
        DbxCredential credential = Auth.getDbxCredential();
        if (credential != null) {
            credentialUtil.storeCredentialLocally(credential);
        }
        awaitingResult = false;
    }

    /**
     * Revokes the token on the server, then removes the stored credential.
     */
    public void revokeDropboxAuthorization(Dropbox dropbox) throws DbxException {
        dropbox.revokeDropboxAuthorization();
        credentialUtil.removeCredentialLocally();
    }
}
