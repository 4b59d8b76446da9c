package com.zentanex.krypticnotes.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class Filter {

    /**
     * Returns a new bitmap of the same size, drawn from the given one through the colour matrix.
     * The given bitmap is left unchanged.
     */
    public static Bitmap getFiltered(Bitmap bitmap, ColorMatrix colorMatrix) {
        Bitmap filtered = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        new Canvas(filtered).drawBitmap(bitmap, 0, 0, paint);
        return filtered;
    }
}
