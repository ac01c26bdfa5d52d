/*
 * Shows the background colour swatches for photo editing, marks one as selected with a check image
 * and reports taps to the host. The selected position starts from the constructor argument and is
 * public, so the host can read or change it.
 */
package com.cyvatix.idphotohd.activity.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvatix.idphotohd.R;

import java.util.ArrayList;

public class EditColorAdapter extends RecyclerView.Adapter<EditColorAdapter.VH>{
    public ArrayList<ColorItem> mDatas;
    public Context mContext;
    public int mClickIndex;

    public EditColorInterface mEditColorInterface;

    public EditColorAdapter(Context context, ArrayList<ColorItem> datas, int clickIndex) {
        mContext = context;
        mClickIndex = clickIndex;
        mDatas = datas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_color_item, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        ColorItem colorItem = mDatas.get(position);

        // The edit variant of the swatch image is shown here, not mImage; mTextColor is passed to
        // setTextColor as a colour int, not as a resource ID.
        holder.mImgViewBG.setImageResource(colorItem.mImageEdit);
        holder.mImgViewClick.setImageResource(R.drawable.id_edit_color_click);
        holder.mTextView.setText(colorItem.mText);
        holder.mTextView.setTextColor(colorItem.mTextColor);

        if (position == mClickIndex) {
            holder.mImgViewClick.setVisibility(View.VISIBLE);
        }
        else {
            holder.mImgViewClick.setVisibility(View.INVISIBLE);
        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the tapped position, rebinds all swatches so only that one shows the
                // check image, then passes the index to the host listener, which must already be
                // set.
                mClickIndex = position;
                notifyDataSetChanged();
                mEditColorInterface.callBack(mClickIndex);

            }
        });
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView mImgViewBG;
        ImageView mImgViewClick;
        TextView mTextView;

        VH(@NonNull View itemView) {
            super(itemView);
            mImgViewBG = itemView.findViewById(R.id.id_edit_color_bg);
            mImgViewClick = itemView.findViewById(R.id.id_edit_color_click);
            mTextView = itemView.findViewById(R.id.id_edit_color_text_view);
        }
    }

    public interface EditColorInterface {
        public void callBack(int clickIndex);
    }
}
