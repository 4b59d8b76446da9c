/*
 * Represents one note as a JSON object holding title, username, salt, color, content and locked,
 * plus an "appetizer" field once the note is locked. A note is either parsed from a file or built
 * through initialize, which stores a fresh salt, then stores the content as plain text or encrypts
 * it with a key derived from a password and that salt. testPassword and getContent(password)
 * derive the same key from the stored salt to check or decrypt. The file name, sync state and
 * preview text live in Java fields, not in the JSON, so save does not write them.
 */
package com.zentanex.krypticnotes.note_list;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zentanex.krypticnotes.App;
import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.zentanex.krypticnotes.helper.DataOptions;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteHolder2 extends JSONObject {
    private String filename;
    private SynchState synchronizingState = SynchState.NONE;
    private String previewText;
    /**
     * Known plaintext encrypted with the note's key; if it decrypts back to this exact value, the
     * password is right.
     */
    private final String RAW_APPETIZER = "1234";

    public NoteHolder2(File jsonFile) throws IOException, JSONException {
        // The whole file is parsed as JSON, and an invalid file throws JSONException out of the
        // constructor.
        super(DataOptions.readFile(jsonFile));
        this.filename = jsonFile.getName();
        // A locked note gets no preview, because its content is ciphertext, so previewText stays
        // null. isLocked also returns true when the "locked" key is missing.
        if (!isLocked()){
            String content = getContent();
            // The preview is at most the first 100 characters: 250 characters of content give
            // characters 0 to 99, and 30 characters give all 30.
            previewText = content.substring(0, Math.min(content.length(), 100));
        }
    }

    /**
     *  Creates a new Note
     * @param title Title of the note
     * @param noteColor Color of the note
     */
    public NoteHolder2(@NonNull String title, int noteColor) throws JSONException {
        // encrypt is false, so initialize stores the content as plain text and never uses the
        // password argument.
        initialize(title, false, "",
                "", App.defaultPassword, noteColor);
    }

    /**
     * Creates a new Note
     * @param title Title of the note
     * @param content Content of the note
     * @param noteColor Color of the note
     */
    public NoteHolder2(String title, String content, int noteColor) {
        initialize(title, false, "", content,
                App.defaultPassword, noteColor);
    }

    /**
     * Creates an unlocked note with the given username.
     */
    public NoteHolder2(String title, String username, String content, int noteColor) {
        // The note is unlocked, so no password is needed and null is passed.
        initialize(title, false, username, content, null, noteColor);
    }

    /**
     * Creates a locked note.
     * @param password The password used to encrypt the note.
     */
    public NoteHolder2(String title, String username, String content, String password, int noteColor) {
        initialize(title, true, username, content, password, noteColor);

    }

    /**
     * Each call generates a new random salt, so the same password yields a different key for each
     * note. JSON and crypto errors are printed and swallowed, and the random file name is still
     * assigned afterwards.
     */
    private void initialize(String title, boolean encrypt, String username, String content, String password, int noteColor){
        try {
            String salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.
                    generateSalt());
            put("title", title);
            put("username", username);
            put("salt", salt);
            put("color", noteColor);
            // A null content becomes empty, so substring and setContent always receive a string.
            if(content == null)
                content = "";
            if (encrypt) {
                // This must run after the salt is stored above, because setContent(content,
                // password) reads "salt" back from the object.
                setContent(content, password);
            } else {
                setContent(content);
                previewText = content.substring(0, Math.min(content.length(), 100));
            }
        } catch (JSONException | GeneralSecurityException e) {
            e.printStackTrace();
        }
        setRandomFilename();
    }

    /**
     * Marks the note unlocked. previewText is not updated here, because only the constructors set
     * it.
     */
    public void setContent(String content) {
        try {
            put("content", content);
            put("locked", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key comes from the password and the salt already stored in this object, so the note must
     * have a salt first. Otherwise getString throws, and the exception is only printed.
     */
    public void setContent(String content, String password) {
        try {
            String salt = getString("salt");
            AesCbcWithIntegrity.SecretKeys key = AesCbcWithIntegrity
                    .generateKeyFromPassword(password, salt);
            String encryptedContent = AesCbcWithIntegrity.encrypt(content, key)
                    .toString();
            put("content", encryptedContent);
            // The appetizer is encrypted with the same key as the content, so testPassword can
            // check a password without decrypting the full content.
            put("appetizer",
                    AesCbcWithIntegrity.encrypt(RAW_APPETIZER, key));
            put("locked", true);
        } catch (JSONException | GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if the derived key decrypts the stored data. A wrong password makes the
     * integrity check throw GeneralSecurityException, which falls through to false. A note without
     * an appetizer is checked by decrypting its content instead.
     */
    public boolean testPassword(String password) {
        try {
            String salt = getString("salt");
            AesCbcWithIntegrity.SecretKeys key = AesCbcWithIntegrity
                    .generateKeyFromPassword(password, salt);
            if (has("appetizer")) {
                String appetizer = getString("appetizer");
                String rawAppetizer = AesCbcWithIntegrity
                        .decryptString(new AesCbcWithIntegrity.CipherTextIvMac(appetizer),
                                key);
                return rawAppetizer.equals(RAW_APPETIZER);
            } else {
                String encryptedContent = getString("content");
                // The decrypted text is discarded, because only the absence of an exception
                // matters.
                AesCbcWithIntegrity.decryptString(new AesCbcWithIntegrity.CipherTextIvMac(encryptedContent), key);
                return true;
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when one of the exceptions above was caught.
        return false;
    }

    /**
     * Returns the content of a locked note
     * @param password The password to unlock the locked note
     */
    @Nullable
    public String getContent(String password) throws JSONException, UnsupportedEncodingException, GeneralSecurityException {
        // Unlike testPassword, a wrong password here throws to the caller instead of yielding
        // false.
        String salt = getString("salt");
        AesCbcWithIntegrity.SecretKeys key = AesCbcWithIntegrity.generateKeyFromPassword(password,
                salt);
        String encryptedContent = getString("content");
        return AesCbcWithIntegrity.decryptString(
                new AesCbcWithIntegrity.CipherTextIvMac(encryptedContent), key);
    }

    /**
     * Returns the stored content of this note, or null if there is none.
     */
    @Nullable
    public String getContent() {
        // Returns the raw stored value, which for a locked note is the ciphertext string, not
        // readable text.
        try {
            return getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves the note into the data folder
     * @param context The context used for filepath generation
     */
    public void save(Context context) throws IOException {
        // Saving always writes to the current filename, so a repeated save overwrites the same
        // file.
        File notesFolder = App.getNotesFolder(context);
        File saveFile = new File(notesFolder, filename);
        DataOptions.saveFile(saveFile, this.toString());

    }

    /**
     * Saves the note in the given folder
     */
    public void save(File notesFolder) throws IOException {
        File saveFile = new File(notesFolder, filename);
        DataOptions.saveFile(saveFile, this.toString());

    }

    /**
     * Deletes the note from the drive
     */
    public boolean delete(Context context){
        // Returns the result of File.delete, which is false if no file with this name exists in
        // that folder.
        File dataFolder = new File(context.getFilesDir(), App.notesFolder);
        File file = new File(dataFolder, filename);
        return file.delete();
    }

    public String getTitle() {
        try {
            return getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setTitle(String title) {
        try {
            put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUsername() {
        try {
            return getString("username");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setUsername(@NonNull String username) {
        try {
            put("username", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getColor() {
        try {
            return getInt("color");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Color.BLACK is the fallback when "color" is missing or not an int.
        return Color.BLACK;
    }

    public void setColor(int color) {
        try {
            put("color", color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getEncryptedContent() {
        try {
            return getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean isLocked(){
        try {
            return getBoolean("locked");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing or non-boolean "locked" value counts as locked, so content of unknown state is
        // not shown as plain text.
        return true;
    }

    public void setSynchronizingState(SynchState state) {
        synchronizingState = state;
    }

    public String getPreviewText(){
        return previewText;
    }

    public String getFilename() {
        return filename;
    }

    public void setRandomFilename() {
        // Each call picks a new name. A later save writes a new file and leaves the previously
        // saved file in place.
        filename = DataOptions.getRandomUniqueID() + ".json";
    }

    public SynchState getSynchronizingState() {
        return synchronizingState;
    }

    /**
     * Compares lock state, title, color and username. Content is compared only when both notes are
     * unlocked, so two locked notes with different ciphertext but equal other fields count as
     * equal.
     */
    public boolean areAttributesEqualTo(NoteHolder2 other){
        boolean equal = true;

        equal &= other.isLocked() == isLocked();
        equal &= other.getTitle().equals(getTitle());
        equal &= other.getColor() == getColor();
        equal &= other.getUsername().equals(getUsername());

        if(!isLocked() && !other.isLocked()){
            equal &= other.getContent().equals(getContent());
        }
        return equal;
    }
}
