/*
 * Builds one row of an address form by inflating its layout into itself. The title, text field,
 * right-hand image and button are then exposed as public fields, which the caller sets up and
 * listens to.
 */
package com.cyvatix.idphotohd.activity.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.idphotohd.R;

public class EditAddressItemView extends LinearLayout {
    public TextView mTextViewTitle;
    public EditText mEditText;
    public ImageView mImgView;
    public Button mButton;

    public EditAddressItemView(Context context) {
        super(context);
        // Each lookup returns null if the layout has no view with that id, and the field would
        // then stay null.
        View view = inflate(getContext(), R.layout.edit_address_item, this);
        this.mTextViewTitle = view.findViewById(R.id.edit_address_item_title);
        this.mEditText = view.findViewById(R.id.edit_address_item_edit_text);
        this.mImgView = view.findViewById(R.id.edit_address_right);
        this.mButton = view.findViewById(R.id.edit_address_button_item);
    }
}
