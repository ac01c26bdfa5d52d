/*
 * Feeds a ListView from MineItem rows of two kinds: a header (type 0) and an entry with icon,
 * title and count badge (type 1). getView inflates a layout only when no recycled view is passed
 * in, and stores a holder on the view under a layout-specific tag key. setData fills the entry
 * views from the item. Because getViewTypeCount tells the list there are two types, a recycled
 * view always comes from a row of the same type, and the recycled branch relies on that when it
 * reads the tag.
 */
package com.cyvatix.idphotohd.activity.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatix.idphotohd.R;

import java.util.List;

public class MineAdapter extends ArrayAdapter<MineItem> {


    private Context mContext;
    /**
     * The same list given to super; getCount, getItem and getItemViewType read it directly.
     */
    private List<MineItem> mData;
    private LayoutInflater mLayoutInflater;

    public MineAdapter(Context context, int resource, List<MineItem> objects) {
        super(context, resource, objects);

        this.mContext = context;
        this.mData = objects;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        MineItem item = mData.get(position);
        // The item's mType doubles as the view type, so it must stay 0 or 1 to fit the count of 2.
        return item.mType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    public int getCount() {
        return mData.size();
    }
    @Override
    public MineItem getItem(int position) {
        return mData.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not follow an item if the list is reordered.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MineItem item = mData.get(position);
        int type = getItemViewType(position);
        View resView = convertView;
        if (resView == null) {
            // Header rows get a holder with no views bound, and their content comes from the
            // layout alone.
            if(type == 0) {
                ViewHolderMineList holder = new ViewHolderMineList();
                resView = mLayoutInflater.inflate(R.layout.mine_header, null);
                // Tag keys differ per layout, so the recycled branch must read with the same key
                // it was stored under.
                resView.setTag(R.id.mine_header,holder);
            }else{
                ViewHolderMineList holder = new ViewHolderMineList();
                resView = mLayoutInflater.inflate(R.layout.mine_list, null);
                holder.mImgView = resView.findViewById(R.id.mine_list_image_view_icon);
                holder.mTextViewTitle = resView.findViewById(R.id.mine_list_text_view_title);
                holder.mNumBG = resView.findViewById(R.id.mine_list_text_view_num_bg);
                holder.mTextViewNum = resView.findViewById(R.id.mine_list_text_view_num);
                this.setData(holder,item);
                resView.setTag(R.id.mine_list,holder);
            }
        }else {
            // Recycled headers need no refill; only entries are rebound to their new item.
            if(type != 0) {
                ViewHolderMineList holder = (ViewHolderMineList)resView.getTag(R.id.mine_list);
                this.setData(holder,item);
            }
        }
        return resView;
    }
    private void setData(ViewHolderMineList holder,MineItem item){
        // Only entry rows are filled; header items are ignored here.
        if(item.mType == 1){
            holder.mImgView.setImageResource(item.mImageIcon);
            holder.mTextViewTitle.setText(item.mTitle);
            // Badge rule: counts 1 to 9 show the digit; 10 or more show "···"; 0 or negative hide
            // the badge. For example, 12 shows "···".
            if(item.mNum > 0){
                holder.mNumBG.setVisibility(View.VISIBLE);
                if(item.mNum <= 9){
                    holder.mTextViewNum.setText(String.valueOf(item.mNum));
                }else{
                    holder.mTextViewNum.setText("···");
                }
            }else{
                // INVISIBLE keeps the badge's space, so titles line up whether or not a count
                // shows.
                holder.mNumBG.setVisibility(View.INVISIBLE);
            }
        }
    }

    class ViewHolderMineList {
        ImageView mImgView;
        TextView mTextViewTitle;
        FrameLayout mNumBG;
        TextView mTextViewNum;
    }
}
