/*
 * Supplies search suggestions for notes as a content provider. query accepts only URIs under this
 * provider's authority with the path notes/search_suggest_query/<text>, and returns a MatrixCursor
 * listing each file name from DataOptions.getKrpdtFiles that contains the text, ignoring case.
 * Each row carries an icon chosen by whether the file has a password. Insert, update, delete and
 * getType do nothing and return null or 0.
 */
package com.zentanex.krypticnotes.note_list;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.legacy.KrptdFileInvalidException;

import org.jetbrains.annotations.NotNull;

/**
 * Query suggestions aren't saved in an sqlite database, so that doesn't need to implement the
 * full sqlite content provider interface.
 */
public class NoteSearchSuggestionProvider extends ContentProvider {
    /**
     * The * wildcard matches exactly one path segment, which becomes the search text.
     */
    private static final String STORES = "notes/search_suggest_query/*";

    /**
     * Each row holds an id, the file name, an icon resource and the file name again as the
     * query that a click on the row searches for.
     */
    private static String[] matrixCursorColumns = new String[]{
            BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_QUERY,
    };

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Pattern code 1 is the only match. Any other URI yields NO_MATCH, and query returns null.
        uriMatcher.addURI("com.zentanex.krypticnotes.note_list.NoteSearchSuggestionProvider",
                STORES, 1);
    }

    public NoteSearchSuggestionProvider() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull @NotNull Uri uri, @Nullable @org.jetbrains.annotations.Nullable String[] projection, @Nullable @org.jetbrains.annotations.Nullable String selection, @Nullable @org.jetbrains.annotations.Nullable String[] selectionArgs, @Nullable @org.jetbrains.annotations.Nullable String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 1:
                String query = uri.getLastPathSegment();
                // For notes/search_suggest_query/Shop the last segment is "Shop", which is
                // lowercased to "shop".
                return getSearchResultsCursor(query.toLowerCase(), getContext());
        }
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull @NotNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull @NotNull Uri uri, @Nullable @org.jetbrains.annotations.Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull @NotNull Uri uri, @Nullable @org.jetbrains.annotations.Nullable String selection, @Nullable @org.jetbrains.annotations.Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull @NotNull Uri uri, @Nullable @org.jetbrains.annotations.Nullable ContentValues values, @Nullable @org.jetbrains.annotations.Nullable String selection, @Nullable @org.jetbrains.annotations.Nullable String[] selectionArgs) {
        return 0;
    }

    private MatrixCursor getSearchResultsCursor(String query, Context ctx) {
        MatrixCursor cursor = new MatrixCursor(matrixCursorColumns);

        // Ids count matches only: if 3 files exist and 2 match, the rows get ids "0" and "1".
        int id = 0;
        // One array is reused for every row. If hasPW throws, row[2] is null: no lock state.
        Object[] row = new Object[4];

        if (query != null) {
            query = query.toLowerCase();

            // add search results to cursor which contain the query
            for (String krptdFile : DataOptions.getKrpdtFiles(ctx)) {
                // Both sides are lowercased, so "Shopping" matches the query "shop".
                if (krptdFile.toLowerCase().contains(query)) {
                    row[0] = "" + id++; // add id
                    row[1] = krptdFile; // add krptdFile
                    row[3] = krptdFile;
                    try {
                        // A file with a password gets the app icon, and one without gets the
                        // open-lock icon.
                        row[2] = (DataOptions.hasPW(krptdFile, ctx)) ? R.drawable.appicon :
                                R.drawable.ic_lock_open_black_48dp;
                    } catch (KrptdFileInvalidException e) {
                        e.printStackTrace();
                        row[2] = null;
                    }

                    // MatrixCursor.addRow copies the values, so overwriting the same array for the
                    // next match does not change rows already added.
                    cursor.addRow(row);
                }
            }
        }
        return cursor;
    }
}
