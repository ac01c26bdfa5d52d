/*
 * Builds one tab-bar cell by inflating its layout into itself, then exposes the image, label and
 * button inside it as public fields for callers to fill in and wire up.
 */
package com.cyvatix.idphotohd.activity.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvatix.idphotohd.R;

public class DMTabBarView extends RelativeLayout {
    public ImageView mImageView;
    public TextView mTextView;
    public Button mButton;

    public DMTabBarView(Context context) {
        super(context);
        // Passing this as the root attaches the inflated layout as a child, so the lookups below
        // search inside this cell.
        View view = inflate(getContext(), R.layout.dm_tab_bar_view, this);
        this.mImageView = view.findViewById(R.id.dm_tab_bar_image_view);
        this.mTextView = view.findViewById(R.id.dm_tab_bar_text_view);
        this.mButton = view.findViewById(R.id.dm_tab_bar_button);
    }
}
