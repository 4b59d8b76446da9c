/*
 * Makes the abstract platform DialogPreference concrete, exposing only the constructor used when
 * it is inflated from preference XML.
 */
package com.zentanex.krypticnotes.dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class MyDialogPreference extends DialogPreference {

    public MyDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
