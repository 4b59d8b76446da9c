/*
 * Opens the third-party colour picker with a palette made of the default_rainbow array followed by
 * colorPrimary, laid out in 5 columns. The static helpers build that palette and pick a random
 * colour from it, so the picker and random choices draw on the same set.
 */
package com.zentanex.krypticnotes.dialogs;

import android.app.Activity;
import android.content.Context;

import com.zentanex.krypticnotes.R;

import org.xdty.preference.colorpicker.ColorPickerDialog;
import org.xdty.preference.colorpicker.ColorPickerSwatch;

public class MaterialColorPickerDialog {

    public MaterialColorPickerDialog(Activity activity, int presselected_color, ColorPickerSwatch.OnColorSelectedListener listener){
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(
                R.string.color_picker_default_title,
                getAvailableColors(activity),
                presselected_color,
                5, // Number of columns
                2); // Swatch size
        dialog.setOnColorSelectedListener(listener);
        // The tag identifies the picker fragment within the activity's fragment manager.
        dialog.show(activity.getFragmentManager(), "color_dialog_test");
    }

    //Fetches all colors saved in default_rainbow and appends colorPrimary
    public static int[] getAvailableColors(Context context){
        int[] colors = context.getResources().getIntArray(R.array.default_rainbow);
        // One extra slot goes at the end: 10 rainbow colours give 11 entries, with colorPrimary at
        // index 10.
        int[] finalColors = new int[colors.length+1];
        for(int i = 0; i < colors.length; i++){
            finalColors[i] = colors[i];
        }
        finalColors[colors.length] = context.getResources().getColor(R.color.colorPrimary);
        return finalColors;
    }

    //Fetches a random color from the array set in default_rainbow + colorprimary
    public static int getRandomColor(Context context){
        int[] finalColors = getAvailableColors(context);
        // Math.random is in [0,1), so truncation gives an index from 0 to length minus 1; with 11
        // entries, 0.95 gives 10.45, which becomes 10, the primary colour.
        return finalColors[(int)(Math.random()*finalColors.length)];
    }
}
