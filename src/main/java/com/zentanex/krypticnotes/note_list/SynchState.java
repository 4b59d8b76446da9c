/*
 * Synchronization states stored per note and passed to each card when bound.
 */
package com.zentanex.krypticnotes.note_list;

public enum SynchState {
    DISABLED, LOADING, FINISHED, ERROR, NONE;
}
