/*
 * Fills a non-clickable list of print goods from OrderPrintListModel items, reusing row views
 * through a ViewHolder kept in each view's tag. The first row always carries the size tip as its
 * header. Later rows show the courier tip only when isUrgent is "1". The quantity and per-sheet
 * count appear only when isUrgent is "0", and the header and per-sheet text switch to traditional
 * characters when DTUtils reports that setting.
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

class OrderPrintListAdapter extends ArrayAdapter<OrderPrintListModel> {

    /**
     * Layout resource inflated for each new row; it is the same id handed to ArrayAdapter.
     */
    private int mResourceID;

    OrderPrintListAdapter(Context context, int id, List<OrderPrintListModel> objects) {
        super(context, id, objects);
        mResourceID = id;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // With this and isEnabled both returning false, no row can be clicked or selected.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderPrintListModel model = getItem(position);
        View view;
        OrderPrintListAdapter.ViewHolder viewHolder;
        // A new view is inflated and its text views are looked up once. A recycled view brings its
        // ViewHolder back from the tag, so every text below has to be set again for each position.
        if (convertView == null) {
            // 初始化
            view = LayoutInflater.from(getContext()).inflate(mResourceID, null);
            viewHolder = new OrderPrintListAdapter.ViewHolder();
            viewHolder.mTextViewTitle = view.findViewById(R.id.order_print_list_text_view_title);
            viewHolder.mTextViewName  = view.findViewById(R.id.order_print_list_text_view_name);
            viewHolder.mTextViewGoodsNum = view.findViewById(R.id.order_print_list_text_view_goods_num);
            viewHolder.mTextViewPrintNum = view.findViewById(R.id.order_print_list_text_view_print_num);
            viewHolder.mTextViewPrice = view.findViewById(R.id.order_print_list_text_view_price);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (OrderPrintListAdapter.ViewHolder) view.getTag();
        }

        if (model != null) {
            // title
            if (position == 0) {
                viewHolder.mTextViewTitle.setVisibility(View.VISIBLE);
                viewHolder.mTextViewTitle.setText(getContext().getString(R.string.id_tip_size));
            } else {
                if (model.isUrgent.equals("1")) {
                    viewHolder.mTextViewTitle.setVisibility(View.VISIBLE);
                    viewHolder.mTextViewTitle.setText(getContext().getString(R.string.id_tip_courier));
                } else {
                    // INVISIBLE keeps the header's space in the layout. An isUrgent of "" ends up
                    // here on any row after the first.
                    viewHolder.mTextViewTitle.setVisibility(View.INVISIBLE);
                }
            }

            // For "0", number "2" shows "x2", printNum "8" shows "(每版8张)", and priceType "¥" with
            // priceNum "25" shows "¥25". Any other value, including "1" and the default "",
            // empties the quantity and per-sheet views, so a recycled row shows none of an earlier
            // row's numbers.
            if (model.isUrgent.equals("0")) {
                // 名字
                viewHolder.mTextViewName.setText(model.title);
                // 数量
                viewHolder.mTextViewGoodsNum.setText("x" + model.number);
                // 排版张数
                viewHolder.mTextViewPrintNum.setText("(每版" + model.printNum + "张)");
                // 价格
                viewHolder.mTextViewPrice.setText(model.priceType + model.priceNum);
            } else {
                // 名字
                viewHolder.mTextViewName.setText(model.title);
                // 数量
                viewHolder.mTextViewGoodsNum.setText("");
                // 排版张数
                viewHolder.mTextViewPrintNum.setText("");
                // 价格
                viewHolder.mTextViewPrice.setText(model.priceType + model.priceNum);
            }

            // Conversion works on text already set, so only the header and the per-sheet count
            // change; name, quantity and price keep their characters.
            if (DTUtils.isTraditionalChineseCharacters()) {
                viewHolder.mTextViewTitle.setText(ChineseHelper.convertToTraditionalChinese(viewHolder.mTextViewTitle.getText().toString()));
                viewHolder.mTextViewPrintNum.setText(ChineseHelper.convertToTraditionalChinese(viewHolder.mTextViewPrintNum.getText().toString()));
            }
        }

        // When the item is null, the view is returned showing whatever it held before.
        return view;
    }

    /*
     * @ClassName: ViewHolder
     * @Description: 商品列表项
     */
    class ViewHolder {
        // title
        TextView mTextViewTitle;
        // 名字
        TextView mTextViewName;
        // 商品数量
        TextView mTextViewGoodsNum;
        // 照片排版张数
        TextView mTextViewPrintNum;
        // 商品价格
        TextView mTextViewPrice;
    }
}
