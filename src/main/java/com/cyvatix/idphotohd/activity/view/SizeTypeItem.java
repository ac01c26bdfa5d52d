/*
 * Builds one tile for the size-type list by inflating its layout into itself. The image, title,
 * description and button are exposed as public fields, and the caller fills and wires them up.
 */
package com.cyvatix.idphotohd.activity.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvatix.idphotohd.R;

public class SizeTypeItem extends RelativeLayout {
    public ImageView mImageView;
    public TextView mTextViewTitle;
    public TextView mTextViewDesc;
    public Button mButton;

    public SizeTypeItem(Context context) {
        super(context);
        // Passing this as the root attaches the layout as a child, so the lookups below search
        // inside this tile.
        View view = inflate(getContext(), R.layout.item_size_type, this);
        this.mImageView = view.findViewById(R.id.item_size_type_image_view);
        this.mTextViewTitle = view.findViewById(R.id.item_size_type_text_view_title);
        this.mTextViewDesc = view.findViewById(R.id.item_size_type_text_view_desc);
        this.mButton = view.findViewById(R.id.item_size_type_button);
    }
}
