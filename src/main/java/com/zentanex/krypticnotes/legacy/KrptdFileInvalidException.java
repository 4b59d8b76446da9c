/*
 * Checked exception whose only content is the message given to it.
 */
package com.zentanex.krypticnotes.legacy;

public class KrptdFileInvalidException extends Exception {
    public KrptdFileInvalidException(String message){
        super(message);
    }
}
