package com.zentanex.krypticnotes.cloud;

import android.content.Context;

import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.zentanex.krypticnotes.helper.DataOptions;

/**
 * Keeps the Dropbox credential, serialized, under "access-token" in the app's preferences, where
 * DataOptions.isToken and the settings screen look for it.
 */
public class DropboxCredentialUtil {
    private static final String KEY = "access-token";
    private final Context context;

    public DropboxCredentialUtil(Context context) {
        this.context = context;
    }

    public void storeCredentialLocally(DbxCredential credential) {
        DataOptions.editStringSetting(KEY, DbxCredential.Writer.writeToString(credential), context);
    }

    /**
     * Returns null when no credential is stored or the stored one can't be read.
     */
    public DbxCredential readCredentialLocally() {
        String serialized = DataOptions.getStringSetting(KEY, context);
        if (serialized == null) return null;
        try {
            return DbxCredential.Reader.readFully(serialized);
        } catch (JsonReadException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void removeCredentialLocally() {
        DataOptions.editStringSetting(KEY, null, context);
    }

    public boolean isAuthenticated() {
        return readCredentialLocally() != null;
    }
}
