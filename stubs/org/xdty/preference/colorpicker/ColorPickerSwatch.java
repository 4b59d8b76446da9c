/*
 * Stand-in for the org.xdty colour picker library, which no registry serves: the listener that
 * MaterialColorPickerDialog hands to ColorPickerDialog.
 */
package org.xdty.preference.colorpicker;

public class ColorPickerSwatch {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
