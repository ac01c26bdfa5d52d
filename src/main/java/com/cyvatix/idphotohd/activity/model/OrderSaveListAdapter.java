/*
 * Fills a non-clickable list from OrderSaveListModel items, each row showing a title and an info
 * line, and reuses views through a ViewHolder kept in the view tag. Only the first row shows the
 * size tip header; on the other rows the header keeps its space but stays hidden. Header and info
 * text switch to traditional characters when DTUtils reports that setting.
 */
package com.cyvatix.idphotohd.activity.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.util.DTUtils;

import java.util.List;

class OrderSaveListAdapter extends ArrayAdapter<OrderSaveListModel> {

    private int mResourceID;



    OrderSaveListAdapter(Context context, int id, List<OrderSaveListModel> objects) {
        super(context, id, objects);
        mResourceID = id;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are display-only: together with areAllItemsEnabled, no position can be clicked or
        // selected.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderSaveListModel model = getItem(position);
        View view;
        OrderSaveListAdapter.ViewHolder viewHolder;
        // Recycled views bring their ViewHolder back from the tag, so each text below is reset for
        // every position.
        if (convertView == null) {
            // 初始化
            view = LayoutInflater.from(getContext()).inflate(mResourceID, null);
            viewHolder = new OrderSaveListAdapter.ViewHolder();
            viewHolder.mTextViewTitle = view.findViewById(R.id.order_save_list_text_view_title);
            viewHolder.mTextViewName = view.findViewById(R.id.order_save_list_text_view_name);
            viewHolder.mTextViewInfo = view.findViewById(R.id.order_save_list_text_view_info);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (OrderSaveListAdapter.ViewHolder) view.getTag();
        }
        if (model != null) {
            if (position == 0) {
                viewHolder.mTextViewTitle.setVisibility(View.VISIBLE);
                viewHolder.mTextViewTitle.setText(getContext().getString(R.string.id_tip_size));
            } else {
                viewHolder.mTextViewTitle.setVisibility(View.INVISIBLE);
            }
            // Title
            if (model.mTitle != null) {
                viewHolder.mTextViewName.setText(model.mTitle);
            } else {
                // A null title, like a null info below, shows empty text instead of a recycled
                // row's old value.
                viewHolder.mTextViewName.setText("");
            }
            // Info
            if (model.mInfo != null) {
                viewHolder.mTextViewInfo.setText(model.mInfo);
            } else {
                viewHolder.mTextViewInfo.setText("");
            }
            // Runs after the texts are set and converts only the header and the info line; the
            // name is left as given.
            if (DTUtils.isTraditionalChineseCharacters()) {
                viewHolder.mTextViewTitle.setText(ChineseHelper.convertToTraditionalChinese(viewHolder.mTextViewTitle.getText().toString()));
                viewHolder.mTextViewInfo.setText(ChineseHelper.convertToTraditionalChinese(viewHolder.mTextViewInfo.getText().toString()));
            }
        } else {
            // With no item, all three views are emptied so a recycled row shows no stale text.
            viewHolder.mTextViewTitle.setText("");
            viewHolder.mTextViewName.setText("");
            viewHolder.mTextViewInfo.setText("");
        }
        return view;
    }

    /*
     * @ClassName: ViewHolder
     * @Description: 商品列表项
     */
    class ViewHolder {
        // Title
        TextView mTextViewTitle;
        // 订单名称
        TextView mTextViewName;
        // 订单信息
        TextView mTextViewInfo;
    }
}
