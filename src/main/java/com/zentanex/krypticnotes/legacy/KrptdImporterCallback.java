/*
 * Receives the outcome of each note import from KrptdFilesImporter, which calls these methods on
 * the UI thread.
 */
package com.zentanex.krypticnotes.legacy;

import com.zentanex.krypticnotes.note_list.NoteHolder2;

import java.io.File;

public interface KrptdImporterCallback {


    void onLocalKrptdNoteImported(NoteHolder2 noteHolder2, File originalFile);

    void onLocalKrptdNoteImportFailed(Exception e, String filename);

}
