// Stand-in for SmartRefreshLayout 1.x's RefreshHeader (com.scwang.smartrefresh:SmartRefreshLayout,
// not served): the view shown above the content while pulling and refreshing.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {
    View getView();

    /** Shows how far the pull got (0 to 1 and past 1 when a release refreshes), or -1 while refreshing. */
    void onPull(float percent);

    void onFinish(boolean success);
}
