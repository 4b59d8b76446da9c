/*
 * Fans each file event out to every listener it holds, in insertion order, so a single manager can
 * be registered wherever one listener is expected.
 */
package com.zentanex.krypticnotes.directory_listener;

import java.util.ArrayList;

/**
 * Being both the list of listeners and a listener itself, registration uses the ordinary ArrayList
 * add and remove methods.
 */
public class DirectoryListenerManager extends ArrayList<DirectoryListenerInterface> implements DirectoryListenerInterface {
    @Override
    public void notifyFileAdded(String fileName) {
        for (DirectoryListenerInterface dli : this) {
            dli.notifyFileAdded(fileName);
        }
    }

    @Override
    public void notifyFileDeleted(String fileName) {
        for (DirectoryListenerInterface dli : this) {
            dli.notifyFileDeleted(fileName);
        }
    }

    @Override
    public void notifyFileChanged(String fileName) {
        for (DirectoryListenerInterface dli : this) {
            dli.notifyFileChanged(fileName);
        }
    }
}
