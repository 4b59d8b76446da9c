package com.zentanex.krypticnotes;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zentanex.krypticnotes";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "3.3.9";
    public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
}
