/*
 * Feeds note cards to a RecyclerView from a list kept in case-insensitive title order, with an
 * optional title search that shows only matching notes. While searching, searchIndices maps each
 * visible row to a position in notes, so inserts, removals and updates convert between rows and
 * note positions and shift the stored positions to keep them valid. Structural changes notify the
 * RecyclerView and, except for a non-matching insert during a search, report a count through
 * NotesAdapter2Interface. Display flags come from DataOptions, read in the constructor and again
 * by loadUISettings.
 */
package com.zentanex.krypticnotes.note_list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zentanex.krypticnotes.App;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.helper.DataOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class NotesAdapter2 extends RecyclerView.Adapter<NoteViewHolder> {
    /**
     * Holds every note whether or not a search is active; add(NoteHolder2) keeps it in title order
     * A to Z ignoring case, and every index in this class that is not a row refers to it.
     */
    private final ArrayList<NoteHolder2> notes = new ArrayList<>();
    private final Context context;
    private final NotesAdapter2Interface notesAdapterInterface;
    private ListItemClickListener listItemClickListener;

    /**
     * Loaded once here and handed to every view holder, so all cards share these drawables.
     */
    private final Drawable
            locked_icon, unlocked_icon,
            synch_disabled_icon, synch_successful_icon, synch_error_icon;

    /**
     * Display switches filled by loadUISettings and read on each bind.
     */
    boolean show_filesize_in_list, show_colors_in_list, show_userName_in_lst, show_preview;

    private boolean searching;
    /**
     * While searching, entry i is the position in notes of the note shown in row i; entries follow
     * notes order after showSearchResults, but a matching note added later is appended at the end.
     */
    private List<Integer> searchIndices;
    /**
     * The lowercased query, reused by add to test whether a new note matches the active search.
     */
    private String searchCache;

    public NotesAdapter2(Context context, ListItemClickListener listItemClickListener, NotesAdapter2Interface adapterInterface) {
        this.context = context;
        this.listItemClickListener = listItemClickListener;
        this.notesAdapterInterface = adapterInterface;

        locked_icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.appicon, null);
        unlocked_icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_lock_open_black_48dp, null);
        synch_disabled_icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sync_disabled_black_18dp, null);
        synch_successful_icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_check_black_18dp, null);
        synch_error_icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sync_problem_black_18dp, null);

        this.listItemClickListener = listItemClickListener;

        // Flags are read once here; later setting changes need another loadUISettings call.
        loadUISettings();
    }

    @NonNull
    @Override
    public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.card_item, parent, false);

        return new NoteViewHolder(
                view, listItemClickListener,
                locked_icon,
                unlocked_icon,
                synch_disabled_icon,
                synch_successful_icon,
                synch_error_icon
        );
    }

    @Override
    public void onBindViewHolder(@NonNull NoteViewHolder holder, int position) {
        // position is a row, so get maps it through searchIndices while searching.
        NoteHolder2 note = get(position);

        holder.setTitle(note.getTitle());

        String username = note.getUsername();
        holder.setUser(username);
        // An empty username hides the user line even when usernames are enabled.
        holder.setUserVisibility(username.length() > 0 && show_userName_in_lst ? View.VISIBLE : View.GONE);
        holder.setLocked(note.isLocked());

        holder.setSynchronizingState(note.getSynchronizingState());

        // Transparent stands for no colour when colours are turned off.
        holder.setColor(show_colors_in_list ? note.getColor() : Color.TRANSPARENT);

        holder.setFilesizeVisibility( show_filesize_in_list ? View.VISIBLE : View.GONE);
        if(show_filesize_in_list) {
            // The size is measured from the note's file under the notes folder on every bind.
            File noteFile = new File(App.getNotesFolder(context), note.getFilename());
            String filesize = DataOptions.getFolderSizeString(noteFile);
            holder.setFilesize(context.getString(R.string.filesize) +": " + filesize );
        }

        // Locked notes never show a preview; an unlocked note with a null or empty preview text
        // also hides it below.
        holder.setPreviewVisibility(show_preview && !note.isLocked() ? View.VISIBLE : View.GONE);
        if(show_preview && !note.isLocked()) {
            String previewText = note.getPreviewText();
            if(previewText != null && previewText.length() > 0)
                holder.setPreview(note.getPreviewText());
            else
                holder.setPreviewVisibility(View.GONE);
        }
    }

    /**
     * Rereads the four display flags; the new values take effect on the next bind.
     */
    public void loadUISettings(){
        show_colors_in_list = DataOptions.showColorsInList(context);
        show_filesize_in_list = DataOptions.showFilesizeInList(context);
        show_userName_in_lst = DataOptions.showUsernameInList(context);
        show_preview = DataOptions.usePreview(context);
    }

    @Override
    public int getItemCount() {
        // While searching, only matching notes count as rows.
        return searching ? searchIndices.size() : notes.size();
    }

    public void add(NoteHolder2 note){
        String title = note.getTitle();
        int index = 0;
        for(NoteHolder2 h : notes){
            // compare returns 0 when either title is null, so the loop stops there; equal titles
            // also stop it, putting the new note before its duplicates. Example: titles apple,
            // Cherry and new banana give 1 then a negative result, so index is 1.
            int comp = compare(title, h.getTitle());

            if(comp <= 0) // The order in which titles are indexed is from A to Z, so if the toAddTitle's position in alphabet
                break; // is previous to the currentTitle's one, we have already determined the position and there is no point to continue.

            index++;
        }
        add(note, index);
    }

    /**
     * Titles of all notes in list order, ignoring any active search.
     */
    public String[] getNoteTitles(){
        String arr[] = new String[notes.size()];
        for(int i=0; i<notes.size(); i++){
            arr[i] = notes.get(i).getTitle();
        }
        return arr;
    }

    /**
     * position is an index into notes, not a row.
     */
    private void add(NoteHolder2 note, int position){
        notes.add(position, note);
        if( searching ){
            // Entries at or after the insert point now refer to notes one further on.
            shiftSearchIndices(position, 1);
            // If the note is matching
            if( note.getTitle().toLowerCase().contains(searchCache) ){
                // The match is appended, so it shows as the last row: searchIndices [0,3,5] with
                // an insert at 3 becomes [0,4,6] and then [0,4,6,3].
                searchIndices.add(position);
                notifyItemInserted(searchIndices.size()-1);
                notesAdapterInterface.onItemCountChanged(searchIndices.size());
            }
        }
        else{
            notifyItemInserted(position);
            notesAdapterInterface.onItemCountChanged(notes.size());
        }
    }

    /**
     * Finds the note by equals; returns false and changes nothing if it is absent.
     */
    public boolean remove(NoteHolder2 note){
        int realIndex = notes.indexOf(note);
        if(realIndex == -1)
            return false;
        notes.remove(note);
        // The row lookup runs before the shift, while searchIndices still holds realIndex.
        int index = getViewIndexOfNoteIndex(realIndex);
        if( searching ){
            // index is an int, so this removes the entry at that row, not the entry with that
            // value.
            if( index != -1 )
                searchIndices.remove(index);
            // Later notes moved back one: searchIndices [1,4,6] after removing note 4 at row 1
            // becomes [1,6] and then [1,5].
            shiftSearchIndices(realIndex + 1, -1);
        }
        if( index != -1 )
            notifyItemRemoved(index);
        notesAdapterInterface.onItemCountChanged(notes.size());
        return true;
    }

    /**
     * Returns the row that shows the note at this position in notes. While searching that is -1
     * when the note is not among the results, and callers then skip the notification.
     */
    public int getViewIndexOfNoteIndex(int index) {
        return searching ? searchIndices.indexOf(index) : index;
    }

    /**
     * While searching, moves the results that point at notes from the given position on by the
     * given amount, after a note was inserted or removed there.
     */
    private void shiftSearchIndices(int from, int by) {
        for (int i = 0; i < searchIndices.size(); i++) {
            if (searchIndices.get(i) >= from)
                searchIndices.set(i, searchIndices.get(i) + by);
        }
    }

    /**
     * index is a row; while searching it is mapped to the note position, so with searchIndices
     * [2,5] row 1 removes note 5 and leaves [2].
     */
    public void remove(int index){
        int row = index;
        if( searching ){
            int realIndex = searchIndices.get(index);
            searchIndices.remove(index);
            index = realIndex;
            shiftSearchIndices(realIndex + 1, -1);
        }

        notes.remove( index );
        // row keeps the original row number, which is the position the RecyclerView knows.
        notifyItemRemoved(row);
        notesAdapterInterface.onItemCountChanged(notes.size());
    }

    public void removeAll(){
        // Counted before clearing so the notification covers every row that was shown.
        int prevSize = getItemCount();

        while( !notes.isEmpty() ){
            notes.remove(0);
        }
        if( searching )
            searchIndices.clear();

        notifyItemRangeRemoved(0, prevSize);
        notesAdapterInterface.onItemCountChanged(0);
    }

    /**
     * index is a row; returns null when it is negative or past the last row, or when a stored
     * search entry points past notes.
     */
    public NoteHolder2 get(int index){
        if (index<0) return null;

        if( searching ){
            if(index >= searchIndices.size())
                return null;
            index = searchIndices.get(index);
            if(index >= notes.size())
                return null;
            return notes.get(index);
        }
        else if(index >= notes.size())
            return null;

        return notes.get(index);
    }

    /**
     * An unknown filename is ignored.
     */
    public void setSynchState(String filename, SynchState state){
        int index = indexOfNote(filename);
        if( index == -1 )
            return;

        setSynchState( index, state );
    }

    /**
     * index is a position in notes; the card is refreshed only if that note is currently a row.
     */
    public void setSynchState(int index, SynchState state){
        notes.get(index).setSynchronizingState(state);
        int row = getViewIndexOfNoteIndex(index);
        if( row != -1 )
            notifyItemChanged(row);
    }

    /**
     * Linear scan by exact filename; the first match wins, -1 if none.
     */
    public int indexOfNote(String filename){
        int index = 0;
        for(NoteHolder2 h : notes){
            if( h.getFilename().equals(filename) )
                return index;
            index++;
        }
        return -1;
    }

    /**
     * Reloads the note from its file in the notes folder and replaces the holder. An out-of-range
     * index, including -1 from an unknown filename, changes nothing and still returns true; a read
     * or parse failure keeps the old holder and returns false.
     */
    public boolean update(int index){
        if(index >= 0 && index < notes.size()) {
            NoteHolder2 note = notes.get(index);
            try {
                NoteHolder2 updatedNote = new NoteHolder2(new File(App.getNotesFolder(context), note.getFilename()));
                notes.set(index, updatedNote);
                index = getViewIndexOfNoteIndex(index);
                if( index != -1 )
                    notifyItemChanged(index);
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public boolean update(String filename){
        int index = indexOfNote(filename);

        return update( index );
    }

    /**
     * Compares titles exactly and with case, unlike the ordering and search, which ignore case.
     */
    public boolean existsNote(String noteTitle){
        for(NoteHolder2 h : notes){
            if( h.getTitle().equals( noteTitle ) )
                return true;
        }
        return false;
    }

    /**
     * Lowercases the query and keeps each note whose lowercased title contains it, so an empty
     * query matches every note; rows follow notes order.
     */
    public void showSearchResults( String query ){
        searching = true;
        searchIndices = new ArrayList<>();
        query = query.toLowerCase();
        for( int i=0; i<notes.size(); i++ ){
            NoteHolder2 h = notes.get(i);
            if( h.getTitle().toLowerCase().contains(query) ){
                searchIndices.add(i);
            }
        }

        searchCache = query;
        notesAdapterInterface.onItemCountChanged(searchIndices.size());
        notifyDataSetChanged();
    }

    /**
     * Drops the search mapping, so rows are positions in notes again.
     */
    public void showAll(){
        searching = false;
        searchIndices = new ArrayList<>();
        notifyDataSetChanged();
        notesAdapterInterface.onItemCountChanged(notes.size());
    }

    /**
     * Case-insensitive order; a null on either side counts as equal.
     */
    private int compare(String s1, String s2){
        return s1 != null && s2 != null ? s1.compareToIgnoreCase(s2) : 0;
    }
}
