/*
 * Stand-in for the org.xdty colour picker library, which no registry serves: a dialog with a grid
 * of round colour swatches. The selected colour is marked with a check; a tap on a swatch reports
 * its colour to the listener and closes the dialog.
 */
package org.xdty.preference.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

/**
 * Builds the colour picker from the arguments that newInstance stores. onCreateDialog lays out
 * each colour as a round swatch in a grid and checks the selected one. A tap on a swatch reports
 * its colour to the listener, if one was set, and then dismisses the dialog.
 */
public class ColorPickerDialog extends DialogFragment {
    private static final int SIZE_SMALL = 2;

    private ColorPickerSwatch.OnColorSelectedListener listener;

    /**
     * @param size 2 for small swatches, any other value for large ones
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Activity activity = getActivity();
        float density = activity.getResources().getDisplayMetrics().density;
        int side = (int) (density * (args.getInt("size") == SIZE_SMALL ? 48 : 64));
        int margin = (int) (density * 4);

        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(args.getInt("columns"));
        for (int color : args.getIntArray("colors")) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);

            TextView swatch = new TextView(activity);
            swatch.setBackground(circle);
            swatch.setGravity(Gravity.CENTER);
            swatch.setTextColor(Color.WHITE);
            swatch.setTextSize(24);
            if (color == args.getInt("selected")) {
                swatch.setText("\u2713");
            }
            swatch.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onColorSelected(color);
                }
                dismiss();
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = side;
            params.height = side;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }

        return new AlertDialog.Builder(activity)
                .setTitle(args.getInt("title"))
                .setView(grid)
                .create();
    }
}
