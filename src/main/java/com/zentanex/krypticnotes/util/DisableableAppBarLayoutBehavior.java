/*
 * Wraps AppBarLayout.Behavior in one flag that gates both ways the bar can move, since the drag
 * callback and the start of nested scrolling both answer from it. The flag starts true, so the
 * behaviour matches the stock one until setEnabled(false) is called.
 */
package com.zentanex.krypticnotes.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * App bar behaviour that can be switched off: while disabled the bar neither follows nested
 * scrolling nor can be dragged.
 */
public class DisableableAppBarLayoutBehavior extends AppBarLayout.Behavior {
    private boolean enabled = true;

    public DisableableAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDragCallback(new DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return enabled;
            }
        });
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull View directTargetChild,
                                       View target, int nestedScrollAxes, int type) {
        // Because of the short-circuit, the superclass is not asked while the behaviour is
        // disabled, so no nested scroll starts and the bar stays put.
        return enabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }
}
