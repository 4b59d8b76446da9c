/*
 * Reports a tap on a list row or on its delete button, by row position.
 */
package com.zentanex.krypticnotes.note_list;

public interface ListItemClickListener {
    void onListItemClicked(int clickedItemIndex);
    void onDeleteListItemClicked(int clickedItemIndex);
}
