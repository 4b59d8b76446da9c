/*
 * Callbacks from the trash list: item count changes and requests to delete or recover a note.
 */
package com.zentanex.krypticnotes.note_trash;

import com.zentanex.krypticnotes.note_list.NoteHolder2;

public interface TrashAdapterInterface {
    void onItemCountChanged(int newCount);

    void onNoteDeletionRequested(NoteHolder2 noteHolder2);
    void onNoteRecoverRequested(NoteHolder2 noteHolder2);
}
