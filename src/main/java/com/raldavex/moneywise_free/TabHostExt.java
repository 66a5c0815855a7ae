/*
 * TabHost whose onTouchModeChanged override is empty, so the base class's focus handling on
 * touch-mode changes never runs.
 */
package com.raldavex.moneywise_free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class TabHostExt extends TabHost {

    public TabHostExt(Context context) {
        super(context);
    }

    public TabHostExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onTouchModeChanged (boolean isInTouchMode) {
        // do nothing
    }

}
