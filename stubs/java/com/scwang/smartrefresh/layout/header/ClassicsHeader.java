// Stand-in for SmartRefreshLayout 1.x's ClassicsHeader (com.scwang.smartrefresh:SmartRefreshLayout,
// not served): a line of text telling the pull and refresh state.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

/**
 * A plain TextView with no arrow or progress icon, unlike the library's ClassicsHeader, which
 * shows both beside its text.
 */
public class ClassicsHeader extends TextView implements RefreshHeader {

    public ClassicsHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPull(float percent) {
        setText(percent < 0 ? "Refreshing..." : percent >= 1 ? "Release to refresh" : "Pull down to refresh");
    }

    @Override
    public void onFinish(boolean success) {
        setText(success ? "Refresh finished" : "Refresh failed");
    }
}
