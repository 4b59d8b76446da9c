/*
 * Drives one row of the fingerprint import list. The row's ViewFlipper has one page per State, and
 * setState records the state and steps the flipper to that page with fade animations. The same
 * file name, with a trailing .krptd removed, appears on six pages so that it shows on whichever
 * page is active. The skip and retry buttons change the row's own state first and only then report
 * the press through the callback, so the owner sees the new state when it reacts.
 */
package com.zentanex.krypticnotes.legacy;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zentanex.krypticnotes.R;

import java.io.File;

//class is needed to process fingerprint scan item
class FingerprintProtectedKrptdNoteHolder implements View.OnClickListener {
    enum State{
        SCHEDULED, FINGERPRINT_EXPECTED, FINGERPRINT_FAILED, DONE, SKIPPED, ERROR
    }
    /**
     * The owning dialog reads this through getState to pick the next row and to collect skipped
     * files.
     */
    private State state;
    private final File file;
    private final FingerprintProtectedKrptdNoteHolderCallback callback;
    private TextView tv;
    private final TextView errorTV;
    final private TextView filenameTV1, filenameTV2, filenameTV3, filenameTV4, filenameTV5, filenameTV6;
    final private Button invalidateFPbtn1, invalidateFPbtn2;
    final private ImageButton revalidateFPbtn;
    final private ViewFlipper flipper;
    public FingerprintProtectedKrptdNoteHolder(View view, File file, State initialState, Animation outAnim, Animation inAnim, FingerprintProtectedKrptdNoteHolderCallback callback){
        this.file = file;
        this.callback = callback;
        flipper = view.findViewById(R.id.dialog_fingerprint_viewSwitcher);
        tv = view.findViewById(R.id.FingerprintDialogauthenticationTV);
        // Must come after the flipper lookup, because loadAnim sets the animations on the flipper.
        loadAnim(outAnim,inAnim);
        filenameTV1 = view.findViewById(R.id.krptdFilenameTV);
        filenameTV2 = view.findViewById(R.id.krptFilename2TV);
        filenameTV3 = view.findViewById(R.id.krptFilename2TV2);
        filenameTV4 = view.findViewById(R.id.krptdFilenameDoneTV);
        filenameTV5 = view.findViewById(R.id.krptFilename3TV);
        filenameTV6 = view.findViewById(R.id.krptFilename2TV4);
        errorTV = view.findViewById(R.id.krptd_error);
        // Only a final ".krptd" is removed, so "a.krptd" shows as "a" while "a.krptd.bak" stays
        // whole.
        setFilename(file.getName().replaceAll("\\.krptd$",""));
        //buttons
        invalidateFPbtn1 = view.findViewById(R.id.importKrptd_invalidateFingerprintBtn);
        invalidateFPbtn2 = view.findViewById(R.id.importKrptd_invalidateFingerprintBtn2);
        revalidateFPbtn = view.findViewById(R.id.importKrptd_revalidateFingerprintBtn);
        invalidateFPbtn1.setOnClickListener(this);
        invalidateFPbtn2.setOnClickListener(this);
        revalidateFPbtn.setOnClickListener(this);
        // Runs last, after every view and listener is in place.
        setState(initialState);
    }

    public void setFilename(String filename){
        filenameTV1.setText(filename);
        filenameTV2.setText(filename);
        filenameTV3.setText(filename);
        filenameTV4.setText(filename);
        filenameTV5.setText(filename);
        filenameTV6.setText(filename);
    }
    void setState(State state){
        this.state = state;
        // The order of pages in the layout must match this mapping, from SCHEDULED at 0 to ERROR
        // at 5.
        switch (state){
            case SCHEDULED: setFlipperIndex(0); break;
            case FINGERPRINT_EXPECTED: setFlipperIndex(1); break;
            case FINGERPRINT_FAILED: setFlipperIndex(2); break;
            case DONE: setFlipperIndex(3); break;
            case SKIPPED: setFlipperIndex(4); break;
            case ERROR: setFlipperIndex(5); break;
        }
    }
    public boolean isSkipped(){
        return state == State.SKIPPED;
    }
    public State getState(){
        return state;
    }
    public File getFile(){
        return file;
    }

    private void setFlipperIndex(int targetIndex){
        int currentIndex = flipper.getDisplayedChild();
        // Steps one child at a time so each step plays the in and out animations; going from page
        // 1 to page 4 makes three showNext calls, and going from 4 to 1 makes three showPrevious
        // calls.
        int amountOfRuns = Math.abs(currentIndex - targetIndex);
        for(int i = 0; i < amountOfRuns; i++){
            if(targetIndex > currentIndex){
                flipper.showNext();
            }else{
                flipper.showPrevious();
            }
        }
        System.out.println("Flipper index set correctly: "+(targetIndex == flipper.getDisplayedChild()));
    }

    void setErrorMessage(String message){
        errorTV.setText(message);
    }


    @Override
    public void onClick(View v) {
        // Each path sets the state before calling back, because the dialog's handlers read states
        // to choose the next row: SKIPPED keeps this row out of the queue, and SCHEDULED puts it
        // back in.
        switch (v.getId()){
            case R.id.importKrptd_invalidateFingerprintBtn:
            case R.id.importKrptd_invalidateFingerprintBtn2:
                System.out.println("Calling onInvalidatePressed");
                setState(State.SKIPPED); //mark as skipped!
                callback.onInvalidatePressed();
            break;
            case R.id.importKrptd_revalidateFingerprintBtn:
                System.out.println("Calling onRevalidatePressed");
                setState(State.SCHEDULED);
                callback.onRevalidatePressed();
            break;

        }
    }

    void loadAnim(Animation out, Animation in){
        // Both animations get 500 ms, which overrides whatever duration they were loaded with.
        out.setDuration(500);
        in.setDuration(500);
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
    }
}
