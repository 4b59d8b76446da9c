/*
 * Keeps the set of note names allowed to open by fingerprint. The set is stored as one string in
 * which each name ends with "/", passed through Krypto.encode and written to
 * fingerprintWhitelist.wtl through DataOptions. Every operation reads and decodes the whole file
 * and then rewrites all of it. A rename is a removal followed by an add.
 */
package com.zentanex.krypticnotes.fingerprint_helper;

import android.content.Context;

import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.legacy.Krypto;

public class FingerprintLoginWhitelist {
    public static boolean isNoteFingerprintLoginEnabled(String noteName, Context context) {
        for (String name : getWhitelistAsArray(context))
            if (name.equals(noteName))
                return true;

        return false;
    }

    /**
     * Because the new name is appended after the removal, a renamed note moves to the end of the
     * list.
     */
    public static void noteRenamed(String oldNoteName, String newNoteName, Context context) {
        removeNote(oldNoteName, context);
        addNote(newNoteName, context);
    }

    static void noteDeleted(String noteName, Context context) {
        removeNote(noteName, context);
    }

    /**
     * Appends without checking for an existing entry, so adding the same name twice stores it
     * twice.
     */
    public static void addNote(String noteName, Context context) {
        String whitelist = getWhitelistAsString(context);

        whitelist += noteName + "/";

        saveWhiteList(whitelist, context);
    }

    /**
     * Keeps every entry that differs from noteName, so all duplicate copies of it are dropped
     * together.
     */
    public static void removeNote(String noteName, Context context) {
        String[] list = getWhitelistAsArray(context);

        StringBuilder whitelist = new StringBuilder();

        for (String name : list) {
            if (!name.equals(noteName))
                whitelist.append(name).append("/");
        }

        saveWhiteList(whitelist.toString(), context);
    }

    static void saveWhiteList(String whitelist, Context context) {
        String encrypted = Krypto.encode(whitelist);
        DataOptions.writeFile("fingerprintWhitelist.wtl", encrypted, context);
    }

    /**
     * Produces the same "/"-terminated form as the string overload, for example {"a","b"} becomes
     * "a/b/".
     */
    static void saveWhiteList(String[] whitelist, Context context) {
        String list = "";

        for (String s : whitelist)
            list += s + "/";

        saveWhiteList(list, context);
    }

    static String getWhitelistAsString(Context context) {
        String content = DataOptions.getFile("fingerprintWhitelist.wtl", context);

        return Krypto.decode(content);
    }

    /**
     * Splitting "a/b/" gives {"a","b"}, because String.split drops trailing empty strings. A null
     * or empty string, or one with no "/", yields an empty array.
     */
    static String[] getWhitelistAsArray(Context context) {
        String whitelist = getWhitelistAsString(context);

        return whitelist != null && !whitelist.equals("") && whitelist.contains("/") ? whitelist.split("/") : new String[0];
    }
}
