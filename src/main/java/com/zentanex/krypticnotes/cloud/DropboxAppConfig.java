package com.zentanex.krypticnotes.cloud;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.zentanex.krypticnotes.BuildConfig;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The Dropbox app key and the request configuration that every Dropbox call of the app uses.
 */
public class DropboxAppConfig {
    /**
     * System property naming a host:port that serves the Dropbox API over plain HTTP. When it is
     * set, requests for Dropbox's API and content hosts go there instead.
     */
    public static final String API_ADDRESS_PROPERTY = "krypticnotes.dropbox.address";

    public final String appKey = BuildConfig.DROPBOX_APP_KEY;

    public DbxRequestConfig getRequestConfig() {
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("KrypticNotes/3.0a");
        String address = System.getProperty(API_ADDRESS_PROPERTY);
        if (address != null) {
            builder.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                @Override
                protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                    return super.prepRequest(url.replaceFirst("^https://(api|content)\\.dropboxapi\\.com", "http://" + address), headers, streaming);
                }
            });
        }
        return builder.build();
    }
}
