package com.zentanex.krypticnotes.note_trash;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.note_list.NoteHolder2;

import java.util.ArrayList;

public class DeletedAdapter extends ArrayAdapter<NoteHolder2> { // A custom adapter to render the deleted notes in a list

    ArrayList<NoteHolder2> notes;
    Context context;

    TrashAdapterInterface trashAdapterInterface;

    /**
     * aNotes is kept by reference and shared with the ArrayAdapter base, so removals from notes
     * are what the list shows. The initial count is reported at once.
     */
    public DeletedAdapter(Context context, ArrayList<NoteHolder2> aNotes, TrashAdapterInterface trashInterface){
        super(context, 0, aNotes);
        this.context = context;
        this.trashAdapterInterface = trashInterface;

        notes = aNotes;
        trashInterface.onItemCountChanged(notes.size());
    }

    @NonNull
    @Override
    // Get the view and adapt the view to the data
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // The listeners below remove their note by itself, not by the position captured at bind
        // time, which a removal still animating makes stale.
        final NoteHolder2 note = notes.get(position);

        if( convertView == null ){
            // Inflated without a parent, so the layout params on the root of deleted_item are not
            // applied.
            convertView = LayoutInflater.from( getContext() ).inflate( R.layout.deleted_item, null );
        }

        TextView tv = convertView.findViewById( R.id.deleted_item_title_TV );
        ImageButton deleteBtn = convertView.findViewById(R.id.deleted_item_remove_btn);
        ImageButton recoverBtn    = convertView.findViewById(R.id.restoreBtn );

        tv.setText(note.getTitle());

        final View cache = convertView; // Avoid problems with the immutable values when approaching the listeners

        deleteBtn.setOnClickListener(v -> DataOptions.Dialog(context.getString( R.string.are_u_sure ),
                context.getString( R.string.do_you_realy_wanna_delete_the_note_for_ever ), context.getString( R.string.yes ),
                (dialog, which) -> {

                    // The request goes out before the animation starts, while the row stays in the
                    // list until the animation ends.
                    trashAdapterInterface.onNoteDeletionRequested( note );

                    startRemoveAnim( loadRemoveAnim( android.R.anim.slide_out_right ), cache, position, () -> {
                        // Removing the row inside the end callback keeps it visible while it
                        // slides out.
                        notes.remove(note);
                        notifyDataSetChanged();

                        trashAdapterInterface.onItemCountChanged(notes.size());
                    });
        },
                null, context ));

        recoverBtn.setOnClickListener(v -> {

            trashAdapterInterface.onNoteRecoverRequested( note );

            startRemoveAnim( loadRemoveAnim( android.R.anim.fade_out ), cache, position, () -> {
                notes.remove(note);
                notifyDataSetChanged();

                trashAdapterInterface.onItemCountChanged(notes.size());
            });
        });

        return convertView;
    }// END OF GET VIEW

    /**
     * A new 500 ms animation for each removal, so rows removed at the same time each keep their
     * own end callback.
     */
    private Animation loadRemoveAnim(int animationId){
        Animation animation = AnimationUtils.loadAnimation( context, animationId );
        animation.setDuration(500);
        return animation;
    }

    /**
     * Runs executeAfter once the animation on item has ended.
     */
    public void startRemoveAnim(Animation animation, View item, int position, Runnable executeAfter){
        animation.setAnimationListener( new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) { executeAfter.run(); }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        } );

        item.startAnimation(animation);

    }

}// END OF DeletedAdapter
