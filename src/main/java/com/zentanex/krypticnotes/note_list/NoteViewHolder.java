/*
 * Holds the views of one note card in a RecyclerView and offers setters that the adapter calls
 * when it binds a note. A tap on the card and a tap on its delete button are forwarded to the
 * ListItemClickListener with the row's position. The lock and sync icons are passed in through the
 * constructor, and setLocked and setSynchronizingState switch between them, and between icons and
 * progress bars.
 */
package com.zentanex.krypticnotes.note_list;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentanex.krypticnotes.R;

public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView title_tv;
    public final TextView preview_tv;
    public final ImageButton del_btn;
    public final TextView filesize_tv;
    public final TextView user_tv;
    Drawable locked_icon;
    Drawable unlocked_icon;
    Drawable synch_disabled_icon;
    Drawable synch_successful_icon;
    Drawable synch_error_icon;
    private final View previewLayout;
    private final ImageView iv;
    private final ImageView colorIV;
    private final ProgressBar largePB;

    private final ListItemClickListener listItemClickListener;
    private final ImageView synchIV;
    private final ProgressBar synchPB;

    public NoteViewHolder(View itemView, ListItemClickListener listItemClickListener,
                          Drawable locked_icon, Drawable unlocked_icon,
                          Drawable synchDisabledIcon,
                          Drawable synchSuccessfulIcon, Drawable synchErrorIcon) {
        super(itemView);
        this.locked_icon = locked_icon;
        this.unlocked_icon = unlocked_icon;
        this.synch_disabled_icon = synchDisabledIcon;
        this.synch_successful_icon = synchSuccessfulIcon;
        this.synch_error_icon = synchErrorIcon;
        this.listItemClickListener = listItemClickListener;
        // The views are looked up once here, so binding does not search the view tree again.
        iv = itemView.findViewById(R.id.noteIV);
        colorIV = itemView.findViewById(R.id.colorIV);
        title_tv = itemView.findViewById(R.id.note_title_tv);
        user_tv = itemView.findViewById(R.id.note_user);
        filesize_tv = itemView.findViewById(R.id.note_filesize);
        del_btn = itemView.findViewById(R.id.deleteNoteCardBtn);
        preview_tv = itemView.findViewById(R.id.previewTV);
        previewLayout = itemView.findViewById(R.id.previewLayout);
        synchPB = itemView.findViewById(R.id.progressBar);
        largePB = itemView.findViewById(R.id.cardItemLagePb);
        synchIV = itemView.findViewById(R.id.synchIV);
        itemView.setOnClickListener(this);
        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
        // removed or rebound, and that value is passed on unchanged.
        del_btn.setOnClickListener(view -> listItemClickListener.onDeleteListItemClicked(getAdapterPosition()));

    }

    public void setTitle(String title) {
        title_tv.setText(title);
    }

    public void setTitle(int titleRes) {
        title_tv.setText(titleRes);
    }

    public void setUser(String user) {
        user_tv.setText(user);
    }

    public void setUser(int userRes) {
        user_tv.setText(userRes);
    }

    public void setUserVisibility(int visibility) {
        user_tv.setVisibility(visibility);
    }

    public void setFilesize(String filesize) {
        filesize_tv.setText(filesize);
    }

    public void setFilesizeVisibility(int visibility) {
        filesize_tv.setVisibility(visibility);
    }

    public void setPreview(String previewText) {
        preview_tv.setText(previewText);
    }

    public void setPreview(int resID) {
        preview_tv.setText(resID);
    }

    public void setPreviewVisibility(int visibility) {
        // Hides or shows the whole preview layout, not just the text view.
        previewLayout.setVisibility(visibility);
    }

    /**
     * Set locked or unlocked icon and hide the large progress bar
     *
     * @param locked true if the note is locked
     */
    public void setLocked(boolean locked) {
        // Showing the lock icon also hides the large progress bar, which turns the card from
        // loading into loaded.
        iv.setImageDrawable(locked ? locked_icon : unlocked_icon);
        iv.setVisibility(View.VISIBLE);
        largePB.setVisibility(View.INVISIBLE);
    }

    public void setColor(int color) {
        colorIV.setBackgroundColor(color);
    }

    public void setSynchronizingState(SynchState state) {
        // The defaults are reset first because holders are recycled. A progress bar left over from
        // an earlier LOADING bind would otherwise stay visible.
        synchIV.setVisibility(View.VISIBLE);
        synchPB.setVisibility(View.INVISIBLE);
        switch (state) {
            case NONE:
                // NONE hides both the icon and the spinner.
                synchIV.setVisibility(View.INVISIBLE);
                synchPB.setVisibility(View.INVISIBLE);
                break;
            case FINISHED:
                synchIV.setImageDrawable(synch_successful_icon);
                break;
            case ERROR:
                synchIV.setImageDrawable(synch_error_icon);
                break;
            case DISABLED:
                synchIV.setImageDrawable(synch_disabled_icon);
                break;
            case LOADING:
                // While loading, the spinner takes the icon's place.
                synchIV.setVisibility(View.INVISIBLE);
                synchPB.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void setDeleteButtonVisibility(boolean visible) {
        // GONE, unlike INVISIBLE, also frees the button's space in the layout.
        del_btn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // This can be NO_POSITION (-1) if the row is no longer bound, and the listener receives it
        // as is.
        int clickedPosition = getBindingAdapterPosition();
        listItemClickListener.onListItemClicked(clickedPosition);
    }


}
