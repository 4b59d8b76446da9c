package com.zentanex.krypticnotes.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.helper.DataOptions;
import com.zentanex.krypticnotes.util.Filter;

import java.util.Arrays;

public class AddNoteDialog {

    AlertDialog dialog;
    EditText nameEditText, userEditText, pwEditText, pwRepeatEditText;
    View view;
    Context context;
    TextView attentionTV2;
    int position = 0;

    public interface AddNoteInterface {
        void onFinished(String filename, boolean usePassword, String username, String password);
    }

    public AddNoteDialog(Activity activity, AddNoteInterface addNoteInterface, String[] existingFilenames) {
        context = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        view = activity.getLayoutInflater().inflate(R.layout.add_note_dialog, null);
        nameEditText = view.findViewById(R.id.name_EditText);
        userEditText = view.findViewById(R.id.user_EditText);
        pwEditText = view.findViewById(R.id.pw_EditText);
        pwRepeatEditText = view.findViewById(R.id.pwRepeat_EditText);
        attentionTV2 = view.findViewById(R.id.add_note_attentionTV2);

        builder.setView(view);

        int uniqueNoteTitle = getUniqueNoteTitle(existingFilenames);

        String title = context.getString(R.string.note) + " " + uniqueNoteTitle;
        nameEditText.setText(title);

        // Buttons
        builder.setPositiveButton(R.string.ready, null);
        builder.setNegativeButton(android.R.string.cancel, null);


        ImageView add_note_IV = view.findViewById(R.id.add_note_IV);

        Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.dialog_top_pol);

        BitmapDrawable drawable = new BitmapDrawable(bm);

        // Create a ColorMatrix for the recoloured version of the image
        float[] mFilterMatrix = {
                0, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 1, 0, 0,
                0, 0, 0, 1, 0
        };

        ColorMatrix colorMatrix = new ColorMatrix(mFilterMatrix);

        // Created a TransitionDrawable & set it in your ImageView
        BitmapDrawable drawable2 = new BitmapDrawable(Filter.getFiltered(bm, colorMatrix));

        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{drawable, drawable2});

        add_note_IV.setImageDrawable(transition);

        dialog = builder.create();

        dialog.setOnShowListener(dialog1 -> {
            ViewSwitcher viewSwitcher = view.findViewById(R.id.addNoteViewSwitcher);
            Animation animIn = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left);
            Animation animOut = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right);
            animOut.setDuration(500);
            animIn.setDuration(500);
            viewSwitcher.setInAnimation(animIn);
            viewSwitcher.setOutAnimation(animOut);
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // Look if name_EditText is empty

            addChangeListener(new EditText[]{nameEditText}, view.findViewById(R.id.add_note_attentionTV));


            EditText[] editTexts2 = new EditText[]{userEditText, pwEditText};

            // With a token the username is prefilled with the name of the database setting
            if (DataOptions.isToken(context)) {
                userEditText.setText(DataOptions.getNameOfDBSetting(context));
                pwEditText.requestFocus();
            }

            addChangeListener(editTexts2, view.findViewById(R.id.add_note_attentionTV2));


            ImageButton back_btn = view.findViewById(R.id.add_note_back_btn);

            back_btn.setOnClickListener(view1 -> {
                viewSwitcher.showPrevious();
                position = 0;
                back_btn.setVisibility(View.INVISIBLE);
                transition.reverseTransition(1000);
                view.findViewById(R.id.add_note_attentionTV).setVisibility(View.INVISIBLE);
            });

            CheckBox usePasswordCB = view.findViewById(R.id.usePW_cb);

            button.setOnClickListener(view1 -> {
                if (position == 0) {
                    TextView attentionTV = view.findViewById(R.id.add_note_attentionTV);
                    if (DataOptions.isEmptyTF(nameEditText)) {
                        view.findViewById(R.id.add_note_attentionTV).setVisibility(View.VISIBLE);
                        attentionTV.setText(R.string.fill_all_fields);
                        Toast.makeText(activity, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
                    } else if (DataOptions.checkFile(nameEditText.getText().toString() + ".krptd", context)) {
                        attentionTV.setVisibility(View.VISIBLE);
                        attentionTV.setText(R.string.already_there);
                    } else {
                        String illegalCharOfFilename = getIllegalCharOfFilename(nameEditText.getText().toString());
                        if (illegalCharOfFilename != null) {
                            attentionTV.setVisibility(View.VISIBLE);
                            attentionTV.setText(context.getString(R.string.illegal_filename) + " \"" + illegalCharOfFilename + "\"");
                        } else {
                            String filenameText = nameEditText.getText().toString();
                            int length = filenameText.length();
                            String filenameTextWithoutSmileys = removeSmileys(filenameText);
                            if (length != filenameTextWithoutSmileys.length()) {
                                nameEditText.setText(filenameTextWithoutSmileys);
                                attentionTV.setVisibility(View.VISIBLE);
                                attentionTV.setText(R.string.removed_smileys);
                            } else {
                                if (usePasswordCB.isChecked()) {
                                    transition.startTransition(1000);
                                    viewSwitcher.showNext();
                                    back_btn.setVisibility(View.VISIBLE);
                                    position = 1;
                                } else {
                                    dialog1.dismiss();
                                    addNoteInterface.onFinished(nameEditText.getText().toString(), false, "", "");
                                }
                            }
                        }
                    }
                } else {
                    attentionTV2.setVisibility(View.VISIBLE);
                    if (!DataOptions.isEmptyTF(pwEditText)) {
                        if (DataOptions.isEmptyTF(pwRepeatEditText)) {
                            attentionTV2.setText(R.string.repeat_password);
                        } else if (!pwRepeatEditText.getText().toString().equals(pwEditText.getText().toString())) {
                            attentionTV2.setText(R.string.pw_not_equal);
                        } else {
                            String username = "";
                            if (!DataOptions.isEmptyTF(userEditText)) {
                                username = userEditText.getText().toString();
                            }
                            dialog1.dismiss();
                            addNoteInterface.onFinished(nameEditText.getText().toString(), true,
                                    username, pwEditText.getText().toString());
                        }
                    } else
                        attentionTV2.setText(R.string.type_in_pw);
                }
            });
        });
        dialog.show();
    }

    int getUniqueNoteTitle(String[] existingFilenames) {
        int count = 0;
        for (String filename : existingFilenames) {
            if (filename.startsWith(context.getString(R.string.note))) {
                count++;
            }
        }
        // With "Note 1" deleted and "Note 2" kept, count + 1 is taken: the next free number follows.
        while (Arrays.asList(existingFilenames).contains(context.getString(R.string.note) + " " + (count + 1)))
            count++;
        return count + 1;
    }

    public static boolean isIllegalSmileyUsed(String text) {
        return removeSmileys(text).length() != text.length();
    }

    // Removes all characters outside the Basic Multilingual Plane, such as emoji
    public static String removeSmileys(String text) {
        return text.replaceAll("[^\\u0000-\\uFFFF]", "");
    }

    private static final char[] ILLEGAL_CHARACTERS = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};

    /**
     * Returns the first illegal character contained in the filename, or null if there is none
     */

    public static String getIllegalCharOfFilename(String filename) {
        for (int i = 0; i < ILLEGAL_CHARACTERS.length; i++) {
            if (filename.indexOf(ILLEGAL_CHARACTERS[i]) != -1) {
                return String.valueOf(ILLEGAL_CHARACTERS[i]);
            }
        }
        return null;
    }

    public void addChangeListener(EditText[] editTexts, View toVisibilize) {
        for (int i = 0; i < editTexts.length; i++) {

            editTexts[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    for (int i = 0; i < editTexts.length; i++)
                        if (DataOptions.isEmptyTF(editTexts[i])) {
                            ((TextView) toVisibilize).setText(R.string.fill_all_fields);
                            toVisibilize.setVisibility(View.VISIBLE);
                            return;
                        }
                    toVisibilize.setVisibility(View.INVISIBLE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
    }

}
