/*
 * Stores deleted notes as files in the app's trash folder, which the constructor creates. add
 * saves a note into it, get and getNotes read notes back, and delete and clean remove files.
 * getNotes splits the folder into loaded notes and the names of files that failed to read, so
 * clean can delete both kinds.
 */
package com.zentanex.krypticnotes.note_trash;

import android.content.Context;

import com.zentanex.krypticnotes.App;
import com.zentanex.krypticnotes.note_list.NoteHolder2;
import com.zentanex.krypticnotes.util.Tuple2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class NoteTrash {

    File trashDir;

    public NoteTrash( Context context ) {
        trashDir = App.getTrashFolder(context);
        // The result of mkdir is not checked; an existing folder is left as it is.
        trashDir.mkdir();

        this.context = context;
    }
    Context context;

    public void add(NoteHolder2 noteHolder2) throws IOException {
        noteHolder2.save(trashDir);
    }

    public NoteHolder2 get(String filename) throws IOException, JSONException {
        return new NoteHolder2( new File( trashDir, filename ) );
    }

    public boolean delete(String filename){
        File f = new File(trashDir, filename);

        return f.delete();
    }

    public File[] getFiles(){
        return trashDir.listFiles();
    }

    /**
     * A file that throws IOException or JSONException is logged and its name goes to the second
     * list instead of stopping the loop.
     */
    public Tuple2<ArrayList<NoteHolder2>, ArrayList<String>> getNotes(){
        ArrayList<NoteHolder2> noteHolders = new ArrayList<>();
        ArrayList<String> failedLoad = new ArrayList<>();
        for( File f : getFiles() ) {

            try {
                noteHolders.add( new NoteHolder2( f ) );
            } catch (IOException | JSONException jse) {
                jse.printStackTrace();

                failedLoad.add(f.getName());
            } // end of try - catch
        }

        return new Tuple2<>(noteHolders, failedLoad);
    }

    /**
     * Keeps going after a failed delete and returns true only if every delete succeeded.
     */
    public boolean clean(){
        Tuple2<ArrayList<NoteHolder2>, ArrayList<String>> notes = getNotes();

        boolean success = true;

        for( NoteHolder2 h : notes.first() ){
            success &= new File( trashDir, h.getFilename() ).delete();
        }

        for(String str : notes.second() ){
            success &= new File( trashDir, str ).delete();
        }

        return success;
    }

}
