/*
 * Stores each note's password encrypted in a JSON file in the app's files directory, keyed by note
 * filename, with a nested "Initialization vectors" object that maps the same filenames to Base64
 * IVs. The constructor loads the file, and putPassword and removePassword write the whole object
 * back through save. Callers pass a Cipher already set up for encryption or decryption; this class
 * only runs doFinal and Base64-encodes or decodes the bytes.
 */
package com.zentanex.krypticnotes.cryptography;

import android.content.Context;
import android.util.Base64;

import com.zentanex.krypticnotes.helper.DataOptions;

import java.io.File;
import java.nio.charset.Charset;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class writes and loads passwords out of the passwords.json file.
 * It handles also the initialization vectors, which are needed to decrypt passwords
 * It is very important not to let it loose for unauthorized persons
 */

public class PasswordManager {

    private final File file;
    /**
     * passwordJSON holds the whole file content; ivs is the nested object stored inside it, so
     * changes made through ivs show up in passwordJSON.toString() when saving.
     */
    private JSONObject passwordJSON, ivs;

    public PasswordManager(Context context) {
        file = new File(context.getFilesDir(), "passwords.json");
        loadFromFile();
    }

    /**
     * This method loads the passwords out of the json file into local variables
     */

    public void loadFromFile() {
        // Any read or parse failure, including a file without the IV key, drops the old content
        // and starts empty; the next save then overwrites the file.
        if (file.exists()) {
            try {
                passwordJSON = new JSONObject(DataOptions.readFile(file));
                ivs = passwordJSON.getJSONObject("Initialization vectors");
            } catch (Exception e) {
                e.printStackTrace();
                passwordJSON = new JSONObject();
                initIVEmptyObject();
            }
        } else {
            passwordJSON = new JSONObject();
            initIVEmptyObject();
        }
    }

    /**
     * Links the new ivs object into passwordJSON so both fields refer to the same nested object.
     */
    private void initIVEmptyObject() {
        ivs = new JSONObject();
        try {
            passwordJSON.put("Initialization vectors", ivs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putPassword(String filename, String password, Cipher cipher, byte[] iv) throws BadPaddingException,
            IllegalBlockSizeException, JSONException {
        // Checked before encrypting, so nothing is stored or saved when the IV is missing.
        if (iv == null)
            throw new NullPointerException("Iv can't be null");
        // The password is turned into bytes with the platform default charset; getPassword decodes
        // with the same one.
        byte[] encryptedPassword = cipher.doFinal(password.getBytes(Charset.defaultCharset()));
        passwordJSON.put(filename, Base64.encodeToString(encryptedPassword, Base64.DEFAULT));
        String ivString = Base64.encodeToString(iv, Base64.DEFAULT);
        ivs.put(filename, ivString);
        save();
    }

    private boolean save() {
        return DataOptions.saveFileExceptionsHandled(file, passwordJSON.toString());
    }

    public boolean hasPassword(String filename) {
        return passwordJSON.has(filename);
    }

    public void removePassword(String filename) {
        // Only the ciphertext entry is removed; the IV stored under the same filename stays in
        // ivs.
        passwordJSON.remove(filename);
        save();
    }

    /**
     * Returns null when no entry exists for filename; a cipher failure is thrown to the caller.
     */
    public String getPassword(String filename, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        try {
            byte[] bytes = Base64.decode(passwordJSON.getString(filename), Base64.DEFAULT);
            return new String(cipher.doFinal(bytes), Charset.defaultCharset());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Throws JSONException when no IV is stored for filename.
     */
    public byte[] getIV(String filename) throws JSONException {
        return Base64.decode(ivs.getString(filename), Base64.DEFAULT);
    }

    public String getPasswordEncrypted(String filename) {
        try {
            return passwordJSON.getString(filename);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


}
