/*
 * Backs a ListView of save options in two row layouts chosen by SaveItem.mType. Type 0 uses
 * save_list0, which can show a tip badge, and any other value uses save_list1, whose button
 * reports taps. getView inflates only when no recycled view is given, caches the children in a
 * holder under a type-specific tag key, and rebinds through setData on every call. Only the
 * save_list1 button carries a position tag; onClick decodes it and passes the position to
 * mSaveInterface.
 */
package com.cyvatix.idphotohd.activity.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.util.DTUtils;

import java.util.List;

/**
 * One listener serves every row button; onClick tells them apart by view id.
 */
public class SaveAdapter extends ArrayAdapter<SaveItem> implements View.OnClickListener{
    private final Context mContext;
    private final List<SaveItem> mData;
    private final LayoutInflater mLayoutInflater;

    /**
     * Must be assigned before a type 1 button is tapped, because onClick calls it directly.
     */
    public SaveInterface mSaveInterface;

    public SaveAdapter(@NonNull Context context, int resource, @NonNull List<SaveItem> objects) {
        super(context, resource, objects);

        this.mContext = context;
        this.mData = objects;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // ListView requires this value to be 0 or 1 to match getViewTypeCount, even though getView
        // treats any nonzero type as save_list1.
        return mData.get(position).mType;
    }

    @Override
    public int getViewTypeCount() { return 2; }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public SaveItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        SaveItem itemData = mData.get(position);

        int type = getItemViewType(position);
        // This new holder is filled only when a view is inflated; in the recycled branch it is
        // replaced by the cached one.
        ViewHolderSaveList holderSaveList = new ViewHolderSaveList();
        if (view == null) {
            if (type == 0) {
                view = mLayoutInflater.inflate(R.layout.save_list0, null);
                holderSaveList.mViewBG = view.findViewById(R.id.save_list0_bg);
                holderSaveList.mTextViewTitle = view.findViewById(R.id.save_list0_title);
                holderSaveList.mTextViewSubTitle = view.findViewById(R.id.save_list0_sub_title);
                holderSaveList.mImgViewClick = view.findViewById(R.id.save_list0_image_view);
                holderSaveList.mBtnClick = view.findViewById(R.id.save_list0_button);
                // Type 0 buttons get this listener but no tag. onClick ignores them because it
                // handles only save_list1_button.
                holderSaveList.mBtnClick.setOnClickListener(this);
                // Only save_list0 has a tip background. In type 1 holders mTipViewBG stays null,
                // and setData checks for that.
                holderSaveList.mTipViewBG = view.findViewById(R.id.save_list0_tip_bg);
                setData(holderSaveList, itemData);
                view.setTag(R.id.save_item_list0, holderSaveList);
            } else {
                view = mLayoutInflater.inflate(R.layout.save_list1, null);
                holderSaveList.mViewBG = view.findViewById(R.id.save_list1_bg);
                holderSaveList.mTextViewTitle = view.findViewById(R.id.save_list1_title);
                holderSaveList.mTextViewSubTitle = view.findViewById(R.id.save_list1_sub_title);
                holderSaveList.mImgViewClick = view.findViewById(R.id.save_list1_image_view);
                holderSaveList.mBtnClick = view.findViewById(R.id.save_list1_button);
                holderSaveList.mBtnClick.setOnClickListener(this);
                // Position 2 gives the tag "2002", and onClick subtracts 2000 to get 2 back.
                holderSaveList.mBtnClick.setTag("" + (2000 + position));
                setData(holderSaveList, itemData);
                view.setTag(R.id.save_item_list1, holderSaveList);
            }
        } else {
            if (type == 0) {
                holderSaveList = (ViewHolderSaveList) view.getTag(R.id.save_item_list0);
            } else {
                holderSaveList = (ViewHolderSaveList) view.getTag(R.id.save_item_list1);
                // a recycled row must point its button at the current position
                holderSaveList.mBtnClick.setTag("" + (2000 + position));
            }
            setData(holderSaveList, itemData);
        }

        return view;
    }

    private void setData(ViewHolderSaveList holderSaveList, SaveItem itemData) {
        // Resets the tip to invisible first so a recycled row never keeps a previous item's tip,
        // then shows it only for a type 0 item with mTipEnable set.
        if (holderSaveList.mTipViewBG != null) {
            holderSaveList.mTipViewBG.setVisibility(View.INVISIBLE);
            if (itemData.mType == 0 && itemData.mTipEnable) {
                holderSaveList.mTipViewBG.setVisibility(View.VISIBLE);
            }
        }
        holderSaveList.mTextViewTitle.setText(itemData.mTitle);
        holderSaveList.mTextViewSubTitle.setText(itemData.mSubTitle);
        // mIsClick chooses between the selected and unselected image.
        if (itemData.mIsClick) {
            holderSaveList.mImgViewClick.setImageResource(R.drawable.save_item_click);
        } else {
            holderSaveList.mImgViewClick.setImageResource(R.drawable.save_item_unclick);
        }

        // Uses the same index-to-background mapping as the print list: 1 to 3 are numbered and
        // anything else is bg0. No margins are changed here.
        if (itemData.mImgIndex == 1) {
            holderSaveList.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg1));
        } else if (itemData.mImgIndex == 2) {
            holderSaveList.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg2));
        } else if (itemData.mImgIndex == 3) {
            holderSaveList.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg3));
        } else {
            holderSaveList.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg0));
        }

        // Replaces the title and subtitle with their Traditional Chinese conversion after the
        // plain texts are set.
        if (DTUtils.isTraditionalChineseCharacters()) {
            holderSaveList.mTextViewTitle.setText(ChineseHelper.convertToTraditionalChinese(itemData.mTitle));
            holderSaveList.mTextViewSubTitle.setText(ChineseHelper.convertToTraditionalChinese(itemData.mSubTitle));
        }
    }

    /**
     * Shared by both layouts. mTipViewBG is filled only for save_list0.
     */
    static class ViewHolderSaveList {
        RelativeLayout  mViewBG;
        TextView        mTextViewTitle;
        TextView        mTextViewSubTitle;
        ImageView       mImgViewClick;
        Button          mBtnClick;
        RelativeLayout  mTipViewBG;
    }

    public interface SaveInterface {
        void saveListClick(int position);
    }

    @Override
    public void onClick(View v) {
        // Type 0 buttons also arrive here but fall through, because only the save_list1 id is
        // handled.
        if (v.getId() == R.id.save_list1_button) {
            // The tag must be a numeric String. getView sets one on every save_list1 button, both
            // at inflation and on recycling.
            int pos = Integer.parseInt((String) v.getTag());
            pos -= 2000;
            mSaveInterface.saveListClick(pos);
        }
    }
}
