/*
 * Callback through which the note list adapter reports its current item count.
 */
package com.zentanex.krypticnotes.note_list;

public interface NotesAdapter2Interface {
    void onItemCountChanged(int newCount);
}
