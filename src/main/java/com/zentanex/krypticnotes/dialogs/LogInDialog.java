/*
 * Shows a login dialog for one note, with the username shown read-only, a password field and a
 * checkbox for fingerprint use. The positive button checks the typed password with
 * note.testPassword and, on a match, login hides the keyboard and buttons, switches views and
 * plays a colour transition on the header image. After a delay it dismisses the dialog and reports
 * to LoginInterface. The checkbox and whether PasswordManager already stores a password for the
 * note decide between asking for fingerprint setup and plain success. Unchecking the box deletes
 * the stored password.
 */
package com.zentanex.krypticnotes.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.cryptography.PasswordManager;
import com.zentanex.krypticnotes.fingerprint_helper.FingerprintHelper;
import com.zentanex.krypticnotes.note_list.NoteHolder2;
import com.zentanex.krypticnotes.util.Filter;

public class LogInDialog {

    EditText userEditText, pwEditText;
    TextView titleTV;
    Context context;
    View view;
    LoginInterface loginInterface;
    PasswordManager passwordManager;
    NoteHolder2 note;
    ViewSwitcher switcher;
    Activity activity;
    TransitionDrawable transitionDrawable;
    AlertDialog dialog;
    CheckBox useFingerprintCB;

    public LogInDialog(final Activity context, PasswordManager passwordManager, NoteHolder2 note, LoginInterface loginInterface) {
        this.context = context;
        this.activity = context;
        this.passwordManager = passwordManager;
        this.loginInterface = loginInterface;
        this.note = note;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        view = context.getLayoutInflater().inflate(R.layout.login_dialog, null);
        userEditText = view.findViewById(R.id.user_EditText);
        pwEditText = view.findViewById(R.id.pw_EditText);
        titleTV = view.findViewById(R.id.titleTV);
        useFingerprintCB = view.findViewById(R.id.use_fingerprintCB);

        switcher = view.findViewById(R.id.loginviewSwitcher);

        transitionDrawable = getTransitionDrawable();

        titleTV.setText(context.getString(R.string.open_note) + ": " + note.getTitle());


        builder.setView(view);

        userEditText.setText(note.getUsername());
        userEditText.setEnabled(false);

        if (!FingerprintHelper.hasFingerprintSensor(this.context)) {
            useFingerprintCB.setVisibility(View.GONE);
        } else {
            // Pre-checked when a password for this note is already stored, so leaving it checked
            // keeps fingerprint login on.
            useFingerprintCB.setChecked(passwordManager.hasPassword(note.getFilename()));
        }

        // Buttons

        builder.setPositiveButton(R.string.ready, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        ImageView login_IV = view.findViewById(R.id.login_IV);

        login_IV.setImageDrawable(transitionDrawable);

        dialog = builder.create();

        dialog.setOnShowListener(dialog1 -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Sets the switcher animations before the first showNext in login.
            loadAnim(switcher);
            button.setOnClickListener(view1 -> {
                String password = pwEditText.getText().toString();
                // A wrong password only shows the warning text; the dialog stays open for another
                // try.
                if (note.testPassword(password)) {
                    login(password);
                } else
                    view.findViewById(R.id.login_attentionTV).setVisibility(View.VISIBLE);
            });
        });
        dialog.show();
    }

    public void login(String password) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Close the keyboard. Otherwise it is weird after entering the password and keeps to be at the note activity.
        inputMethodManager.hideSoftInputFromWindow(pwEditText.getWindowToken(), 0);

        // Both buttons are hidden so no second login or cancel can start during the delay below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);

        switcher.showNext();

        int transitionTime;

        // A shorter transition is used when fingerprint setup or use follows.
        if (useFingerprintCB.isChecked()) {
            transitionTime = 300;
        } else {
            transitionTime = 600;
        }
        transitionDrawable.startTransition(transitionTime);

        // The wait runs on a separate thread so the UI thread keeps drawing the transition;
        // view.post brings the dismiss and callbacks back to the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Integer arithmetic: 300 * 3 / 2 = 450 ms and 600 * 3 / 2 = 900 ms, so the
                    // dialog closes after the transition has finished.
                    this.sleep(transitionTime * 3 / 2);
                    view.post(() -> {
                        dialog.dismiss();
                        // Checked with nothing stored requests fingerprint setup with the plain
                        // password; checked with a stored password, or unchecked after removing
                        // the stored one, reports success.
                        if (useFingerprintCB.isChecked() && !passwordManager.hasPassword(note.getFilename())) {
                            loginInterface.onFingerprintAuthenticationRequested(password);
                        } else {
                            if (!useFingerprintCB.isChecked())
                                passwordManager.removePassword(note.getFilename());
                            loginInterface.onSuccess(password);
                        }
                    });
                } catch (InterruptedException e) {
                    // On interruption no callback runs and the dialog stays open with its buttons
                    // hidden.
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * Both methods are called on the UI thread after the dialog is dismissed.
     */
    public interface LoginInterface {
        void onFingerprintAuthenticationRequested(String password);

        void onSuccess(String password);
    }

    /**
     * Builds the two layers that startTransition cross-fades: a recoloured image, then a copy of
     * that recoloured image with blue dropped.
     */
    public TransitionDrawable getTransitionDrawable() {
        Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.dialog_top_pol);

        // Create a ColorMatrix for the recoloured starting image
        float[] mFilterMatrix = {
                0, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 1, 0, 0,
                0, 0, 0, 1, 0
        };

        // Red output becomes 0, green is kept and blue becomes red plus blue; for example, pixel
        // (200, 100, 50) becomes (0, 100, 250).
        Bitmap greyscaleBitmap = Filter.getFiltered(bm, new ColorMatrix(mFilterMatrix));

        BitmapDrawable drawable = new BitmapDrawable(greyscaleBitmap);

        // Keeps red and green, drops blue
        float[] colorDrawable = {
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 1, 0
        };

        // Filtering starts from the recoloured bitmap, not the original, so (0, 100, 250) becomes
        // (0, 100, 0).
        Bitmap colorBitmap = Filter.getFiltered(greyscaleBitmap, new ColorMatrix(colorDrawable));

        BitmapDrawable drawable2 = new BitmapDrawable(colorBitmap);

        return new TransitionDrawable(new Drawable[]{drawable, drawable2});
    }

    /**
     * Sets 500 ms fades on the switcher and chains a 750 ms fade of the lock image that begins
     * when the outgoing view's fade ends.
     */
    public void loadAnim(ViewSwitcher switcher) {
        Animation animIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        Animation animOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        animOut.setDuration(500);
        animIn.setDuration(500);
        switcher.setInAnimation(animIn);
        switcher.setOutAnimation(animOut);

        ImageView lockIV = view.findViewById(R.id.login_lockIV);

        Animation lockAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

        lockAnim.setDuration(750);

        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lockIV.post(() -> {
                    lockIV.startAnimation(lockAnim);
                    // Set right after startAnimation in the same posted block, before any frame
                    // runs, so the end callback still arrives.
                    lockAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Setting INVISIBLE keeps the lock hidden once the fade animation
                            // ends.
                            lockIV.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

}
