// Stand-in for Android-AlertView's item listener (com.bigkoo:alertview, not served): o is the
// AlertView, position the index of the tapped entry of setOthers.
package com.bigkoo.alertview;

public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
