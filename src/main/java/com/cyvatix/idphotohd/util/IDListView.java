/*
 * Lets a ListView nested in a scrolling parent show all its rows instead of scrolling on its own.
 */
package com.cyvatix.idphotohd.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView inside a list row: it measures itself tall enough to show every row.
 */
public class IDListView extends ListView {

    public IDListView(Context context) {
        super(context);
    }

    public IDListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IDListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the largest size it can carry is
        // Integer.MAX_VALUE >> 2; with AT_MOST, ListView measures all its children and takes their
        // total height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
