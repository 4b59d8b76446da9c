/*
 * Holds one legacy note in its Krypto encoding and decodes the fields on demand. The fields are
 * set either directly from values or by reading DataOptions by filename. Both the full constructor
 * and loadCompletlyFromFile rebuild previewText from the decoded content and then set
 * loadedCompletly. The filename-only constructor leaves content, preview and flag unset.
 */
package com.zentanex.krypticnotes.legacy;

import android.content.Context;

import com.zentanex.krypticnotes.helper.DataOptions;

public class NoteHolder {
    public String encrypted_content;
    public String encrypted_userName;
    public String encrypted_pw;

    public String Filename;

    public int color;

    /*
    Preview text will be used in the overview
     */
    public String previewText;

    /**
     * Typed by NotesAdapter's enum, not the SynchDisplay nested below.
     */
    NotesAdapter.SynchDisplay synchDisplay = NotesAdapter.SynchDisplay.NOT_LOADING;

    public long lastModified;

    public boolean loadedCompletly;

    public NoteHolder(String Filename) {
        this.Filename = Filename;
    }

    public NoteHolder(String Filename, Context context) throws KrptdFileInvalidException {
        this.Filename = Filename;
        loadCompletlyFromFile(context);
    }

    public NoteHolder(String Filename, String encrypted_content, String encrypted_userName, String encrypted_pw, long lastModified, int color) {
        this.encrypted_content = encrypted_content;
        this.encrypted_userName = encrypted_userName;
        this.encrypted_pw = encrypted_pw;
        this.Filename = Filename;

        this.color = color;

        this.lastModified = lastModified;

        updatePreviewText();

        loadedCompletly = true;
    }

    public void loadCompletlyFromFile(Context context) throws KrptdFileInvalidException {
        // Cleared first, so a KrptdFileInvalidException from any read leaves the note marked as
        // not loaded.
        loadedCompletly = false;

        this.encrypted_content = DataOptions.getEncryptedContentOfFile(Filename, context);
        this.encrypted_userName = DataOptions.getEncryptedUsernameOfFile(Filename, context);
        this.encrypted_pw = DataOptions.getEncryptedPasswordOfFile(Filename, context);
        this.lastModified = DataOptions.getLastModifiedOfFile(Filename, context);
        this.color = DataOptions.getColorOfFile(Filename, context);

        updatePreviewText();

        loadedCompletly = true;
    }

    public String getDecryptedPW() {
        return Krypto.decode(encrypted_pw);
    }

    public String getDecryptedUserName() {
        return Krypto.decode(encrypted_userName);
    }

    public String getDecryptedContent() {
        return Krypto.decode(encrypted_content);
    }

    /**
     * This collects the first 100 characters of the content, at most two lines.
     * If the content has more than 100 characters add ...
     */
    public void updatePreviewText() {

        // Krypto.decode returns an empty string for null or empty input.
        String content = getDecryptedContent();

        if (content != null) {
            // Example: content of 150 characters becomes its first 100 plus "...", 103 in all.
            if (content.length() > 100) {
                content = content.substring(0, 100) + "...";
            }
        }

        //if there is no content just leave it.
        if (content == null || content.equals("")) {
            // With empty content, previewText keeps whatever value it had before.
            return;
        }

        // A regex matching a newline character. String.split drops trailing empty pieces, so "a\n"
        // gives one piece.
        String split_txt = "\\n";

        /*
        Split that text by \n
        Maximum of 2 lines
         */

        String[] splits = content.split(split_txt);

        // Example: "a\nb\nc" keeps "a\nb". Because truncation ran first, a "..." that lies past
        // the second line is dropped.
        if (splits.length > 2) {
            //append first two entries
            String toReturn = splits[0] + "\n" + splits[1];


            content = toReturn;
        } else if (splits.length == 2) {
            //check if the second line has content
            if (splits[1] == null || splits[1].equals("")) {
                //only append the first one
                content = splits[0];
            }
        }

        this.previewText = content;
    }

    public enum SynchDisplay {
        NOT_LOADING,
        LOADING,
        SYNCH_FAILED,
        SYNCH_SUCCESS,
        DELETING,
        NOT_DELETING,
        RENAMING,
        NOT_RENAMING,
        SYNCH_DISABLED
    }
}
