/*
 * Feeds a RecyclerView with note cards built from a list of NoteHolder objects, which can be
 * narrowed to a search view whose rows map to list indices through a separate index list. Binding
 * reads display flags cached from DataOptions and fills in a card's details only once its note is
 * fully loaded. It also shows a sync, delete or rename state on the card from the note's
 * SynchDisplay value. Full loading runs in an AsyncTask that loads each requested note and then
 * redraws the matching row. Adding, removing and searching keep items_shown, searchViewItemIndexes
 * and the empty-list label in step, and each change notifies the adapter so rows and data agree.
 */
package com.zentanex.krypticnotes.legacy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.activities.MainActivity;
import com.zentanex.krypticnotes.helper.DataOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Two index spaces are used: a db index is a position in items_shown, and an adapter index is a
 * visible row. Outside search view the two are equal.
 */
public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.ViewHolder> {

    /**
     * The constructor stores the caller's list itself rather than a copy, so inserts and removals
     * here change that same list.
     */
    public ArrayList<NoteHolder> items_shown = new ArrayList<>();
    Drawable locked_icon, unlocked_icon;
    Context context;
    MainActivity mainActivity;
    /**
     * Resolved once in the constructor and reused to clear the color strip on every bind.
     */
    int transparent_color;

    /**
     * These are cached copies of DataOptions settings that only change when loadUISettings runs.
     * After a settings change, updateOnUISettingsChanged must run for the rows to follow.
     */
    boolean show_colors_in_list, show_filesize_in_list, show_userName_in_lst, show_preview;
    /**
     * Selects which index space getItemCount and onBindViewHolder use. While true, row positions
     * go through searchViewItemIndexes.
     */
    protected boolean searchView = false;
    /**
     * This is with the searchtext in which its results were/ are beeing shown
     */
    private String lastSearch = "";
    /**
     * this array is only used while seach view is active. It "translates" between the adapter
     * indices (translated from the index, where the note was seen in search view) and the indices
     * in the db (items_shown)
     */
    private ArrayList<Integer> searchViewItemIndexes = new ArrayList<>();
    TextView noNotesExistingTV;

    /**
     * The activity serves as context, as owner of the empty-list label and as target for the
     * action bar title. Settings are loaded before any row can be bound.
     */
    public NotesAdapter(ArrayList<NoteHolder> files, MainActivity context){
        this.items_shown = files;
        this.context = context;
        this.mainActivity = context;

        loadUISettings();


        // A note with a password gets the app icon, and a note without one gets the open-lock
        // icon.
        locked_icon = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.appicon, null);
        unlocked_icon = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_lock_open_black_48dp, null);

        transparent_color = this.context.getResources().getColor(android.R.color.transparent);

        noNotesExistingTV = context.findViewById(R.id.no_notes_existing_TV);
    }


    @Override
    public NotesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because the RecyclerView attaches the card itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false);
        return new NotesAdapter.ViewHolder(view, mainActivity);
    }

    @Override
    public void onBindViewHolder(final NotesAdapter.ViewHolder holder, int position){
        //The Holder class to load the note from
        NoteHolder noteHolder;
        // In search view, the row is first mapped to its db index. For example, with
        // searchViewItemIndexes [2, 5], row 1 shows items_shown.get(5).
        if(searchView){
            noteHolder = items_shown.get(searchViewItemIndexes.get(position));
        }else{
            noteHolder = items_shown.get(position);
        }



        //Resetting the View (Because they get used again)
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);

        // The delete button gets its listener in the ViewHolder constructor, so this branch
        // reports a holder without one, both in the log and as a toast.
        if(!holder.del_btn.hasOnClickListeners()){
            System.out.println(noteHolder.Filename+" has no listener!!!");
            Toast.makeText(context,noteHolder.Filename+" has no listener!!!", Toast.LENGTH_SHORT).show();

        }


        final String fileName = noteHolder.Filename;
        holder.Filename = fileName;

        holder.title_tv.setText(fileName.substring(0, fileName.lastIndexOf(".")));

        // The button starts hidden on every bind and is shown again below only for loaded notes
        // without a password.
        holder.del_btn.setVisibility(View.GONE);



        // Visibility is set both ways on every bind because a recycled holder keeps whatever the
        // previous note left.
        if(!show_userName_in_lst){
            holder.user_tv.setVisibility(View.GONE);
        }else{
            holder.user_tv.setVisibility(View.VISIBLE);
        }
        if(!show_filesize_in_list){
            holder.filesize_tv.setVisibility(View.GONE);
        }else{
            holder.filesize_tv.setVisibility(View.VISIBLE);
        }




        String user = noteHolder.getDecryptedUserName();

        // A null or empty user name falls back to the localized "unknown" string.
        if(user == null || user.equals("")) user = context.getString(R.string.unknown);

            holder.view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    getDBPositionOfItem(fileName);
                    items_shown.size();
                }
            });


            // The holder's own listener, created once in its constructor, is put back on the
            // button.
            holder.del_btn.setOnClickListener(holder.onDelBtnClickListener);



        //the details are only filled in once the note is loaded completely

        if(noteHolder.loadedCompletly){


            // Shown as the localized label, a colon and the name, for example "User: unknown".
            holder.user_tv.setText(context.getString(R.string.user) + ": " + user);

            // DataOptions computes the size string anew on each bind of a loaded note.
            String filesize = DataOptions.getFolderSizeString(fileName, context);

            holder.filesize_tv.setText(context.getString(R.string.filesize) + ": " + filesize);


            // When color display is off, the strip is cleared so a recycled card does not keep
            // another note's color.
            if(show_colors_in_list){
                holder.colorIV.setBackgroundColor(noteHolder.color);
            }else{
                holder.colorIV.setBackgroundColor(transparent_color);
            }


            // Once loaded, the large spinner gives way to the lock icon.
            holder.largePB.setVisibility(View.INVISIBLE);
            holder.iv.setVisibility(View.VISIBLE);
            // Only notes without a password get the delete button and a preview. Protected notes
            // keep both hidden.
            if(!DataOptions.hasPW(noteHolder)){


                    holder.del_btn.setVisibility(View.VISIBLE);
                    holder.iv.setImageDrawable(unlocked_icon);

                holder.preview_tv.setText(noteHolder.previewText);

                //Only show the preview if it is allowed to
                if(show_preview){
                    holder.previewLayout.setVisibility(View.VISIBLE);
                }else{
                    holder.previewLayout.setVisibility(View.GONE);
                }
            }
            else{
                holder.iv.setImageDrawable(locked_icon);
                holder.previewLayout.setVisibility(View.GONE);
            }
        }else{
            // A recycled holder still shows the note it was bound to before.
            holder.user_tv.setText("");
            holder.filesize_tv.setText("");
            holder.colorIV.setBackgroundColor(transparent_color);
            holder.previewLayout.setVisibility(View.GONE);
            holder.iv.setVisibility(View.INVISIBLE);
            holder.largePB.setVisibility(View.VISIBLE);
        }

        // Exactly one setter runs per bind. The background reset above therefore stays in place
        // unless the state is DELETING or RENAMING, which tint the card.
        switch (noteHolder.synchDisplay){
            case LOADING:
                holder.setLoading(true);
                break;
            case SYNCH_FAILED:
                holder.setSynchFailed();
                break;
            case NOT_LOADING:
                holder.setLoading(false);
                break;
            case DELETING:
                holder.setDeleting(true);
                break;
            case NOT_DELETING:
                holder.setDeleting(false);
                break;
            case RENAMING:
                holder.setRenaming(true);
                break;
            case NOT_RENAMING:
                holder.setRenaming(false);
                holder.del_btn.setEnabled(true);
                break;
            case SYNCH_DISABLED:
                holder.setSychDisabled();
                break;
            case SYNCH_SUCCESS:
                holder.setSynchSuccess();
                holder.del_btn.setEnabled(true);//Needed because it can get disabled by deleting file
        }
    }

    /**
     * Detaches the given view from the card's cardItem_Layout, and nothing in this adapter adds it
     * back.
     */
    public void removePreview(View previewLayoutView, ViewHolder holder){
        RelativeLayout rl = holder.itemView.findViewById(R.id.cardItem_Layout);

        rl.removeView(previewLayoutView);
    }


    @Override
    public int getItemCount()
    {
        // In search view only the matches count as rows.
        return searchView? searchViewItemIndexes.size() : items_shown.size();
    }


    public void addItem(NoteHolder holder){
        // With no position given, the note goes to the top of the list.
        addItem(holder, 0);
    }

    public void addItemToEnd(NoteHolder holder){
        addItem(holder, items_shown.size());
    }

    /**
     * The position must lie between 0 and the current size, or ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    public void addItem(NoteHolder holder, int position){
		items_shown.add(position, holder);

        noNotesExistingTV.setVisibility(View.INVISIBLE);
        // The insert shifts every later db index, so the last search is run again to rebuild the
        // index list. That run also refreshes all rows.
        if(searchView){
            showSearchResults(lastSearch);
        }

		notifyItemInserted(position);
	}

    /**
     * Only -1 and indices at or past the end return null. Any other negative value reaches
     * ArrayList.get.
     */
    public NoteHolder getItem(int dbIndex){
        if(dbIndex!=-1 && dbIndex < items_shown.size()) {
            return items_shown.get(dbIndex);
        }
        return null;
    }

    /**
     * Holds one card's views, together with a single delete listener that is created with the
     * holder and reused across binds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        public ImageView iv;

        public ImageView colorIV;
        public TextView title_tv;
        public TextView user_tv;
        public TextView filesize_tv, preview_tv;
        public ImageButton del_btn;
        public View view, previewLayout;
        public MainActivity mainActivity;
        public ProgressBar synchPB, largePB;
        public ImageView synchIV;
        Context context;

        View.OnClickListener onDelBtnClickListener;


        /**
         * Set in onBindViewHolder to the file name of the note currently bound.
         */
        public String Filename;
        public ViewHolder(View itemView, MainActivity mainActivity)
        {
            super(itemView);

            this.view = itemView;
            iv = itemView.findViewById(R.id.noteIV);

            colorIV = itemView.findViewById(R.id.colorIV);
            title_tv = itemView.findViewById(R.id.note_title_tv);
            user_tv = itemView.findViewById(R.id.note_user);
            filesize_tv = itemView.findViewById(R.id.note_filesize);
            del_btn = itemView.findViewById(R.id.deleteNoteCardBtn);



            // Kept in a field so onBindViewHolder can attach the same listener again on each bind.
            onDelBtnClickListener = initDelBtnClickListener();
            del_btn.setOnClickListener(onDelBtnClickListener);

            preview_tv = itemView.findViewById(R.id.previewTV);
            previewLayout = itemView.findViewById(R.id.previewLayout);

            synchPB = itemView.findViewById(R.id.progressBar);
            largePB = itemView.findViewById(R.id.cardItemLagePb);
            synchIV = itemView.findViewById(R.id.synchIV);

            this.mainActivity = mainActivity;
            this.context = mainActivity;
        }


        /**
         * getAdapterPosition gives a visible row, which is translated to a db index before the
         * note is looked up. In search view the two differ.
         */
        public View.OnClickListener initDelBtnClickListener()   {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = translateAdapterIndexToDBIndex(getAdapterPosition());
                    String filename = getItem(position).Filename;
                    System.out.println("Clicked at: "+position);
                }
            };
        }

        /**
         * Passing true swaps the sync icon for the small spinner. Passing false puts the plain
         * sync icon back.
         */
        public void setLoading(boolean enabled){
            if(enabled){
                synchIV.setVisibility(View.INVISIBLE);
                synchPB.setVisibility(View.VISIBLE);
            }
            else{
                synchIV.setImageDrawable(getDrawable(R.drawable.ic_sync_black_18dp));

                synchIV.setVisibility(View.VISIBLE);
                synchPB.setVisibility(View.INVISIBLE);
            }


            // Without a token from DataOptions, both sync indicators stay hidden whatever state
            // was set. The same check ends each sync setter.
            if(!DataOptions.isToken(context)){
                synchIV.setVisibility(View.INVISIBLE);
                synchPB.setVisibility(View.INVISIBLE);
            }
        }

        public void setSychDisabled(){
            synchIV.setVisibility(View.VISIBLE);
            synchPB.setVisibility(View.INVISIBLE);
            // The icon switches to the disabled-sync image, with the spinner hidden.
            synchIV.setImageDrawable(getDrawable(R.drawable.ic_sync_disabled_black_18dp));

            if(!DataOptions.isToken(context)){
                synchIV.setVisibility(View.INVISIBLE);
                synchPB.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Besides the check icon, success makes the card clickable again and enables delete,
         * undoing what deleting or renaming turned off.
         */
        public void setSynchSuccess(){
            synchIV.setVisibility(View.VISIBLE);
            synchPB.setVisibility(View.INVISIBLE);
            itemView.setClickable(true);
            synchIV.setImageDrawable(getDrawable(R.drawable.ic_check_black_18dp));
            del_btn.setEnabled(true);


            if(!DataOptions.isToken(context)){
                synchIV.setVisibility(View.INVISIBLE);
                synchPB.setVisibility(View.INVISIBLE);
            }
        }

        public void setSynchFailed(){
            synchIV.setVisibility(View.VISIBLE);
            synchPB.setVisibility(View.INVISIBLE);
            synchIV.setImageDrawable(getDrawable(R.drawable.ic_sync_problem_black_18dp));

            if(!DataOptions.isToken(context)){
                synchIV.setVisibility(View.INVISIBLE);
                synchPB.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * true tints the card with colorPrimary and blocks clicks and delete. false restores a
         * transparent, clickable card.
         */
        public void setDeleting(boolean deleting){
            if(deleting){
                itemView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
                itemView.setClickable(false);
                del_btn.setEnabled(false);
            }else{
                itemView.setBackgroundColor(Color.TRANSPARENT);
                itemView.setClickable(true);
                del_btn.setEnabled(true);
            }
        }

        /**
         * true greys the card and blocks clicks and delete. false restores it the same way
         * setDeleting(false) does.
         */
        public void setRenaming(boolean deleting){
            if(deleting){
                itemView.setBackgroundColor(Color.DKGRAY);
                itemView.setClickable(false);
                del_btn.setEnabled(false);
            }else{
                itemView.setBackgroundColor(Color.TRANSPARENT);
                itemView.setClickable(true);
                del_btn.setEnabled(true);
            }
        }

        public Drawable getDrawable(int id){
            return ResourcesCompat.getDrawable(context.getResources(), id, null);
        }


    }


    /**
     * Reads the four display flags that onBindViewHolder uses.
     */
    public void loadUISettings(){
        show_colors_in_list = DataOptions.showColorsInList(context);
        show_filesize_in_list = DataOptions.showFilesizeInList(context);
        show_userName_in_lst = DataOptions.showUsernameInList(context);
        show_preview = DataOptions.usePreview(context);
    }

    /**
     * notifyDataSetChanged rebinds every row so the newly read flags take effect.
     */
    public void updateOnUISettingsChanged(){
        loadUISettings();
        notifyDataSetChanged();
    }

    public void updateAll(){
        updateAll(null);
    }

    /**
     * Queues every db index, for example [0, 1, 2] for three notes. nli may be null, and if given
     * it is called once after all of them have loaded.
     */
    public void updateAll(NoteLoadingInterface nli){
        loadUISettings();
        Integer positions[] = new Integer[items_shown.size()];
        for(int i = 0;i<items_shown.size();i++){
            positions[i] = i;
        }
        new AsyncUpdateItemTask(nli).execute(positions);
    }

    /**
     * Scans for an exact file-name match and returns the first one, or -1 if there is none.
     */
    public int getDBPositionOfItem(String filename){
        for(int i = 0;i<items_shown.size();i++){
            if(items_shown.get(i).Filename.equals(filename)){
                return i;
            }
        }
        return -1;
    }

    /**
     * In search view this returns the row of the match, or -1 when the note is filtered out or not
     * found.
     */
    public int getAdapterPositionOfItem(String filename){
        for(int i = 0;i<items_shown.size();i++){
            if(items_shown.get(i).Filename.equals(filename)){
                //translate if in searchView
                if(searchView){
                    return translateShownIndexToSearchDBIndexIfSearching(i);
                }else{
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean isItemAdded(String filename){
        boolean itemExists = false;
        for(int i = 0;i<items_shown.size();i++){
            if(items_shown.get(i).Filename.equals(filename)){
                itemExists = true;
                break;
            }
        }
        return itemExists;
    }

    /**
     * Loads and redraws a single note by db index. The task skips -1 and out-of-range values.
     */
    public void updateItem(int position){
        Integer positions[] = new Integer[1];
        positions[0] = position;
        new AsyncUpdateItemTask(null).execute(positions);
    }

    /**
     * doInBackground runs on a worker thread and reads items_shown there. onProgressUpdate and
     * onPostExecute run on the main thread.
     */
    private class AsyncUpdateItemTask extends AsyncTask<Integer, Integer, Void> {

        long updateRequested;

        NoteLoadingInterface noteLoadingInterface;

        public AsyncUpdateItemTask(NoteLoadingInterface nli){
            noteLoadingInterface = nli;
        }

        @Override
        protected Void doInBackground(Integer... positions) {

            for(int i = 0; i<positions.length;i++) {
                // The size is checked again for each entry, because the list can change while the
                // task runs.
                if(positions[i] == -1 || positions[i] >= items_shown.size()){
                    continue;
                }

                NoteHolder note = items_shown.get(positions[i]);

                // If a file is invalid, the stack trace is printed and the loop goes on. Progress
                // is still published, so the row is redrawn in whatever state the note is in.
                try {
                    note.loadCompletlyFromFile(context);
                } catch (KrptdFileInvalidException e) {
                    e.printStackTrace();
                }
                updateRequested = System.currentTimeMillis();

                publishProgress(positions[i]);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... positions){
            // positions are db indices; in search view the row may differ or not be shown.
            int position = translateShownIndexToSearchDBIndexIfSearching(positions[0]);
            if(position != -1)
                notifyItemChanged(position);
        }

        @Override
        protected void onPostExecute(Void v){
            // The callback gets the whole list, not only the positions that were loaded.
            if(noteLoadingInterface!= null){
                noteLoadingInterface.onNotesLoaded(items_shown);
            }

        }
    }


    /**
     * Lets the caller of updateAll act once every queued note has been processed.
     */
    interface NoteLoadingInterface{
        void onNotesLoaded(List<NoteHolder> loadedNotes);
    }

    /**
     * Removes the first note whose file name matches and returns whether one was found.
     */
    public boolean removeItem(String fileName){
        int pos = -1;

        boolean removed = false;

        for(int i = 0; i<items_shown.size();i++){
            if(items_shown.get(i).Filename.equals(fileName)){
                pos = i;
                items_shown.remove(i);

                removed = true;
                break;
            }
        }

        if(removed){
            // In search view the row is looked up before its index leaves the search list.
            int adapterPos = translateShownIndexToSearchDBIndexIfSearching(pos);
            // Drops the removed index from the search list and moves each later index up by one,
            // so the search rows keep pointing at the right notes.
            removeIndexFromSearchIndexList(pos);

            updateNoNotesExistingTV();
            if(adapterPos != -1)
                notifyItemRemoved(adapterPos);

            if(items_shown.size() == 0){
                mainActivity.findViewById(R.id.no_notes_existing_TV).setVisibility(View.VISIBLE);
            }
        }

        return removed;
    }

    /**
     * Both positions are looked up while the note is still in the list, because the lookups search
     * items_shown for it.
     */
    public void removeItem(NoteHolder note){
        int adapterPos = getAdapterPositionOfItem(note.Filename);

        removeIndexFromSearchIndexList(getDBPositionOfItem(note.Filename));

        // ArrayList.remove(Object) removes the first element that equals the note.
        items_shown.remove(note);

        updateNoNotesExistingTV();
        // -1: the note is not among the search results, so no row goes.
        if(adapterPos != -1)
            notifyItemRemoved(adapterPos);
    }

    /**
     * translate the index the user sees in the list in search view to fit the index of the item in db
     */
    public int translateAdapterIndexToDBIndex(int adapterIndex){
        // For example, with searchViewItemIndexes [2, 5], adapter index 1 becomes db index 5.
        if(searchView)
            return searchViewItemIndexes.get(adapterIndex);
        return adapterIndex;
    }

    /**
     * translate the index of the Item in item_shown (db track list) to the index in the adapter in search view
     * (-1 when it is not shown there); outside search view the two are the same
     */
    public int translateShownIndexToSearchDBIndexIfSearching(int index){
        // A linear scan of the search list. With [2, 5], index 5 gives row 1 and index 3 gives -1.
        if(!searchView)
            return index;
        for(int i = 0;i<searchViewItemIndexes.size();i++){
            if(searchViewItemIndexes.get(i)==index){
                return i;
            }
        }
        return -1;
    }

    /**
     * For example, removing 3 from [1, 3, 4] drops the 3 and lowers 4 to 3, giving [1, 3]. Outside
     * search view nothing happens.
     */
    public void removeIndexFromSearchIndexList(int index){
        if(searchView) {
            for(int i = 0;i<searchViewItemIndexes.size();i++){
                if(searchViewItemIndexes.get(i)==index){
                    // The i-- keeps the scan on the element that slid into this slot, so it is not
                    // skipped.
                    searchViewItemIndexes.remove(i--);
                }else if(searchViewItemIndexes.get(i)>index){
                    // The notes after the removed one move up by one in items_shown.
                    searchViewItemIndexes.set(i, searchViewItemIndexes.get(i)-1);
                }
            }
        }
    }

    /**
     * Leaves search view, restores every row and puts the app name back as the action bar title.
     */
    public void showAll(){
        searchView = false;
        searchViewItemIndexes = new ArrayList<>();
        notifyDataSetChanged();
        updateNoNotesExistingTV();

        mainActivity.setActionBarTitle(context.getString(R.string.app_name));

    }

    /**
     * Matching is a case-insensitive substring test on the full file name, extension included. An
     * empty search text matches every note. lastSearch keeps the text as typed and is used when
     * addItem runs the search again.
     */
    public void showSearchResults(String searchtext){
        searchView = true;
        lastSearch = searchtext;
        searchViewItemIndexes = new ArrayList<>();

        searchtext = searchtext.toLowerCase();
        for(int i = 0;i<items_shown.size();i++){
            if(items_shown.get(i).Filename.toLowerCase().contains(searchtext)){
                // Indices are added in ascending order, so search rows keep the order of
                // items_shown.
                searchViewItemIndexes.add(i);
            }
        }

        updateNoNotesExistingTV();

        notifyDataSetChanged();
    }

    public void updateNoNotesExistingTV(){
        // The label shows when there are no notes at all, or when a search has no matches.
        if(items_shown.size() == 0 || (searchView&&searchViewItemIndexes.size()==0)){
            mainActivity.findViewById(R.id.no_notes_existing_TV).setVisibility(View.VISIBLE);
        }else{
            mainActivity.findViewById(R.id.no_notes_existing_TV).setVisibility(View.INVISIBLE);
        }
    }

    public void removeAll(){
        // In search view the rows are the matches, which all go at once.
        if(searchView){
            int matches = searchViewItemIndexes.size();
            searchViewItemIndexes.clear();
            items_shown.clear();
            notifyItemRangeRemoved(0, matches);
        }
        // Outside search view, notes are removed from the front one at a time and each is reported
        // as row 0. After the search branch the list is already empty, so this loop does not run.
        while(items_shown.size()>0){
            items_shown.remove(0);
            notifyItemRemoved(0);
        }
        notifyItemRangeChanged(0, items_shown.size());
    }

    /**
     * Sets a 700 ms fade animation to the given view
     */
    private void setFadeAnimation(View view)
    {
        // Alpha runs from 0.0, fully transparent, to 1.0, fully opaque.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(700);
        view.startAnimation(animation);
    }

    /**
     * Only DELETING, LOADING and RENAMING count. The scan stops at the first note in one of these
     * states.
     */
    public boolean isItemDeletingRenamingOrLoading() {
        boolean isAffected = false;
        for(int i = 0;i < items_shown.size();i++){
            SynchDisplay synchDisplay = items_shown.get(i).synchDisplay;
            if(synchDisplay == SynchDisplay.DELETING || synchDisplay == SynchDisplay.LOADING || synchDisplay == SynchDisplay.RENAMING){
                isAffected = true;
                break;
            }
        }


        return isAffected;
    }

    /**
     * The state a card displays. onBindViewHolder maps each value to one ViewHolder setter.
     */
    public enum SynchDisplay{
        NOT_LOADING,
        LOADING,
        SYNCH_FAILED,
        SYNCH_SUCCESS,
        DELETING,
        NOT_DELETING,
        RENAMING,
        NOT_RENAMING,
        SYNCH_DISABLED
    }

}
