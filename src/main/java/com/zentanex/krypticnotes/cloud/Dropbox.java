/*
 * Dropbox backend for the adapter: login builds an API client from the locally stored credential,
 * uploads and listings use the account's root folder, and listed files are keyed by bare file
 * name. Upload, download, delete and account calls check the client first and throw until login
 * has succeeded. The listing keeps only file entries, converted to the shared metadata type.
 */
package com.zentanex.krypticnotes.cloud;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class Dropbox extends CloudAdapter {
    private DbxClientV2 client;

    private final DropboxCredentialUtil dbxCredentialUtil;

    public Dropbox(Context context) {
        super(context);
        this.dbxCredentialUtil = new DropboxCredentialUtil(context);
    }

    @Override
    protected boolean isLoginAvailable() {
        return dbxCredentialUtil.isAuthenticated();
    }

    @Override
    protected void loginSynchronous() throws Exception {
        DbxCredential credential = dbxCredentialUtil.readCredentialLocally();
        // Without a stored credential login throws, so the adapter's login callback reports
        // onError.
        if(credential == null){
            throw new Exception("Credentials for dropbox are null");
        }
        DbxRequestConfig config = new DropboxAppConfig().getRequestConfig();
        // The client is kept for all later calls; until it is set, ensureClientInitialized rejects
        // them.
        this.client = new DbxClientV2(config, credential);
        Log.d("DROPBOX", "Logged in successfully");
    }

    protected void ensureClientInitialized() throws Exception {
        if(this.client == null) throw new Exception("Dropbox Client not initialized");
    }
    @Override
    protected void downloadFileSynchronous(CloudFileMetadata metadata, File saveTo) throws Exception {
        ensureClientInitialized();
        try (FileOutputStream out = new FileOutputStream(saveTo)) {
            // Passing the revision fetches exactly the version seen in the listing rather than
            // whatever is newest.
            client.files().download(metadata.getPath(), metadata.getRevisionId())
                    .download(out);
        }
    }

    @Override
    protected CloudFileMetadata uploadFileSynchronous(File file) throws Exception {
        ensureClientInitialized();
        try (FileInputStream in = new FileInputStream(file)) {
            // OVERWRITE replaces a same-named root file instead of creating a conflicted copy; the
            // returned metadata carries the server's client-modified time and new revision.
            return new CloudFileMetadata(client.files().uploadBuilder("/"+file.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(in));
        }
    }

    @Override
    protected void deleteFileSynchronous(String remoteFilePath) throws Exception {
        ensureClientInitialized();
        // The path is used as given, so callers must include the leading slash.
        client.files().deleteV2(remoteFilePath);
    }

    @Override
    protected Map<String, CloudFileMetadata> getFilesMetadataSynchronous() throws Exception {
        // Lists the root folder, the same place uploads are written.
        ListFolderResult result = client.files().listFolder("");
        Map<String, CloudFileMetadata> outputFiles = new HashMap<>();
        for(Metadata metadata : result.getEntries()){
            // Folders and other non-file entries are skipped; keys are names, matching the upload
            // path without its slash.
            if(metadata instanceof FileMetadata){
                outputFiles.put(metadata.getName(), new CloudFileMetadata((FileMetadata) metadata));
            }
        }
        return outputFiles;
    }

    @Override
    public String identifier() {
        // Constant name of this backend, used by callers as the key for its sync state.
        return "DROPBOX";
    }

    @Override
    public CloudAccountMetadata getCloudAccountMetadataSynchronous() throws Exception {
        ensureClientInitialized();
        FullAccount account = client.users().getCurrentAccount();
        return new CloudAccountMetadata(account.getName().getDisplayName(), account.getEmail(), account.getCountry());
    }

    public void revokeDropboxAuthorization() throws DbxException {
        DbxClientV2 client = this.client;
        // The field is read once so the null check and the call see the same client; before login
        // this returns without revoking.
        if(client == null) return;
        client.auth().tokenRevoke();
    }
}
