package com.zentanex.krypticnotes.local_backup;

import com.zentanex.krypticnotes.note_list.NoteHolder2;

import java.io.File;

public interface LocalBackupHandlerInterface {

    //if this returns false, the krptd file will be moved to the rejected notes folder
    boolean onKrptdFileToBeImportedFromLocalBackup(File krptdNote);

    //called after a note has been imported from the local backup
    void onNoteImportedFromLocalBackup(NoteHolder2 importedNote);

    //called if the note could not be imported
    void onLocalBackupNoteImportRejected(File rejectedNote);

}
