/*
 * Draws a bar of clothing category tabs with one selected tab, tracked inside the adapter as a
 * position, and tells the host which tab was tapped. Each label is the traditional or the
 * simplified name, as DTUtils.isTraditionalChineseCharacters decides.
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
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.clothes.ClothingBarItem;

import java.util.List;

public class EditClothingBarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context mContext;
    public List<ClothingBarItem> mData;
    private LayoutInflater mLayoutInflater;

    /**
     * Position of the highlighted tab; it starts at 0, so the first tab is selected before any
     * tap.
     */
    private int mClickIndex = 0;

    public EditClothingBarInterface mEditClothingBarInterface;

    public EditClothingBarAdapter(Context context, List<ClothingBarItem> data) {
        mContext = context;
        mData = data;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolderBar(mLayoutInflater.inflate(R.layout.edit_clothing_bar_item, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ClothingBarItem data = mData.get(position);

        ViewHolderBar viewHolder = (ViewHolderBar) holder;
        if (DTUtils.isTraditionalChineseCharacters()) {
            viewHolder.mTextView.setText(data.mNameTraditional);
        }
        else {
            viewHolder.mTextView.setText(data.mNameSimplified);
        }

        if (position == mClickIndex) {
            viewHolder.mTextView.setTextColor(mContext.getColor(R.color.colorClothingBarClick));
            viewHolder.mImgViewIndex.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.mTextView.setTextColor(mContext.getColor(R.color.colorClothingBarUnclick));
            // INVISIBLE rather than GONE keeps the indicator's space in the layout when the tab is
            // not selected.
            viewHolder.mImgViewIndex.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(v -> {
            // Uses the position captured when this tab was bound; the full rebind that follows
            // refreshes every tab's colour and indicator, so tapping tab 2 greys tab 0 and
            // highlights tab 2.
            mClickIndex = position;
            notifyDataSetChanged();
            // The host listener must be set before any tap; it receives the new index right after
            // the rebind is requested.
            mEditClothingBarInterface.callBack(mClickIndex);
        });
    }

    static class ViewHolderBar extends RecyclerView.ViewHolder {
        TextView mTextView;
        ImageView mImgViewIndex;

        ViewHolderBar(@NonNull View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.edit_clothing_text_view_bar);
            mImgViewIndex = itemView.findViewById(R.id.edit_clothing_image_view_bar);
        }
    }

    public interface EditClothingBarInterface {
        public void callBack(int idx);
    }
}
