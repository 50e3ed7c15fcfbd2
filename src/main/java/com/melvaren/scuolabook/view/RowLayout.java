package com.melvaren.scuolabook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of asset counters in a block download row (see BlockDownloadView).
 */
public class RowLayout extends LinearLayout {

    public RowLayout(Context context) {
        super(context);
    }

    public RowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
