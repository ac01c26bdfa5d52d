/*
 * Shows SizeItem rows in a list, each with the item's icon, name and size text. Row views are
 * recycled through a holder stored in the view's tag, so the child views are looked up once per
 * inflated row.
 */
package com.cyvatix.idphotohd.activity.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatix.idphotohd.R;

import java.util.List;

public class SizeTypeAdapter extends ArrayAdapter<SizeItem> {

    /**
     * Layout resource given to the constructor and inflated for every new row.
     */
    private int mResourceID;

    public SizeTypeAdapter(Context context, int resource, List<SizeItem> objects) {
        super(context, resource, objects);
        mResourceID = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SizeItem data = getItem(position);
        View view;
        if (convertView == null) {
            // Inflated with no parent, so the layout's root parameters are not applied against the
            // list.
            view = LayoutInflater.from(getContext()).inflate(mResourceID, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mImgView = view.findViewById(R.id.item_size_sub_type_image_view);
            viewHolder.mTextViewTitle = view.findViewById(R.id.item_size_sub_type_text_view_title);
            viewHolder.mTextViewDesc = view.findViewById(R.id.item_size_sub_type_text_view_desc);
            view.setTag(viewHolder);
        } else {
            view = convertView;
        }
        // A recycled convertView is assumed to come from this adapter and carry a ViewHolder tag.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (data != null) {
            viewHolder.mImgView.setImageResource(data.mImageID);
            viewHolder.mTextViewTitle.setText(data.name);
            viewHolder.mTextViewDesc.setText(data.getSizeStr());
        }
        return view;
    }

    class ViewHolder {
        ImageView mImgView;
        TextView mTextViewTitle;
        TextView mTextViewDesc;
    }
}
