/*
 * Backs a ListView for a print-order screen that mixes five row kinds, chosen by each PrintItem's
 * mType: 0 an address card, 1 a choice between a free and an urgent courier, 2 and 3 two layouts
 * of a copies row with minus and plus buttons, and any other value a cover image. getView inflates
 * a layout only when no recycled view is given, caches its children in a holder stored under a
 * type-specific tag key, and refills it through an overloaded setData on every call. Row buttons
 * carry their position in a string tag. onClick decodes that tag and passes the position to
 * mPrintInterface, so the adapter itself never changes the list.
 */
package com.cyvatix.idphotohd.activity.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.util.DMAdaptScreenUtils;
import com.cyvatix.idphotohd.util.DTUtils;

import java.util.List;

/**
 * Registers itself as the click listener of every row button, so one onClick serves all rows and
 * tells the buttons apart by view id.
 */
public class PrintAdapter extends ArrayAdapter<PrintItem> implements View.OnClickListener{
    private Context               mContext;
    /**
     * The same list reference handed to the superclass; getCount, getItem and getView all read it,
     * so whatever the caller puts in that list is what gets drawn.
     */
    private List<PrintItem>       mData;
    private LayoutInflater        mLayoutInflater;

    /**
     * Receives the decoded positions from onClick. It must be assigned before any row button is
     * tapped, because onClick calls it directly.
     */
    public PrintInterface         mPrintInterface;

    public PrintAdapter(Context context, int textViewResourceId, List<PrintItem> itemDataArrayList) {
        super(context, textViewResourceId, itemDataArrayList);
        this.mContext = context;
        this.mData = itemDataArrayList;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // ListView only hands back recycled views of the same type, so this value must stay in
        // 0..4 to match getViewTypeCount, even though getView's else branch would accept any other
        // number as a cover.
        return mData.get(position).mType;
    }
    @Override
    public int getViewTypeCount() { return 5; }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public PrintItem getItem(int position) {

        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolderAddress holderAddress = null;
        ViewHolderPrintList holderPrintList = null;
        ViewHolderCourier holderCourier = null;
        ViewHolderCover holderCover = null;
        PrintItem itemData = mData.get(position);
        int type = getItemViewType(position);

        // A null view means there is nothing to recycle: inflate this type's layout, look up its
        // children once, then bind. Otherwise the view came from this type's pool, so its cached
        // holder is reused.
        if (view == null) {
            if (type == 0) {
                holderAddress = new ViewHolderAddress();
                view = mLayoutInflater.inflate(R.layout.print_address, null);
                holderAddress.mTextViewEdit = view.findViewById(R.id.print_address_text_edit);
                holderAddress.mAddressBG = view.findViewById(R.id.print_address_bg);
                holderAddress.mTextViewName = view.findViewById(R.id.print_address_text_name);
                holderAddress.mTextViewPhone = view.findViewById(R.id.print_address_text_phone);
                holderAddress.mTextViewAddress = view.findViewById(R.id.print_address_text_address);
                setData(holderAddress, itemData);
                // Holders are stored under per-type keys rather than setTag(Object), so the getTag
                // call in the recycled branch must use the same key as here.
                view.setTag(R.id.print_item_address, holderAddress);
            } else if (type == 1) {
                holderCourier = new ViewHolderCourier();
                view = mLayoutInflater.inflate(R.layout.print_courier, null);
                holderCourier.mImgViewFree = view.findViewById(R.id.print_courier_free_image_view);
                holderCourier.mTextViewFreeName = view.findViewById(R.id.print_courier_free_name);
                holderCourier.mTextViewFreeDesc = view.findViewById(R.id.print_courier_free_desc);
                holderCourier.mBtnFree = view.findViewById(R.id.print_courier_free_button);
                holderCourier.mImgViewUrgent = view.findViewById(R.id.print_courier_urgent_image_view);
                holderCourier.mTextViewUrgentName = view.findViewById(R.id.print_courier_urgent_name);
                holderCourier.mTextViewUrgentDesc = view.findViewById(R.id.print_courier_urgent_desc);
                holderCourier.mBtnUrgent = view.findViewById(R.id.print_courier_urgent_button);
                // Tags encode the position with a per-button offset. At position 1, free gets
                // "1001" and urgent gets "2001", and onClick subtracts the matching offset to get
                // 1 back.
                holderCourier.mBtnFree.setTag("" + (1000 + position));
                holderCourier.mBtnUrgent.setTag("" + (2000 + position));
                // Listeners are attached only at inflation. Recycled views keep them and only need
                // fresh tags.
                holderCourier.mBtnFree.setOnClickListener(this);
                holderCourier.mBtnUrgent.setOnClickListener(this);
                setData(holderCourier, itemData);
                view.setTag(R.id.print_item_courier, holderCourier);
            } else if (type == 2) {
                holderPrintList = new ViewHolderPrintList();
                // Types 2 and 3 fill the same holder class and differ only in layout and id names,
                // which is why onClick checks both sets of ids.
                view = mLayoutInflater.inflate(R.layout.print_list0, null);
                holderPrintList.mViewBG = view.findViewById(R.id.print_list0_bg);
                holderPrintList.mTextViewTitle = view.findViewById(R.id.print_list0_title);
                holderPrintList.mTextViewSubTitle = view.findViewById(R.id.print_list0_sub_title);
                holderPrintList.mTextViewDesc = view.findViewById(R.id.print_list0_desc);
                holderPrintList.mTextViewNum = view.findViewById(R.id.print_list0_num);
                holderPrintList.mImgBtnSubtract = view.findViewById(R.id.print_list0_subtract);
                holderPrintList.mImgBtnAdd = view.findViewById(R.id.print_list0_add);
                holderPrintList.mImgBtnSubtract.setTag("" + (1000 + position));
                holderPrintList.mImgBtnAdd.setTag("" + (2000 + position));
                holderPrintList.mImgBtnSubtract.setOnClickListener(this);
                holderPrintList.mImgBtnAdd.setOnClickListener(this);
                setData(holderPrintList, itemData);
                view.setTag(R.id.print_item_list0, holderPrintList);
            } else if (type == 3) {
                holderPrintList = new ViewHolderPrintList();
                view = mLayoutInflater.inflate(R.layout.print_list1, null);
                holderPrintList.mViewBG = view.findViewById(R.id.print_list1_bg);
                holderPrintList.mTextViewTitle = view.findViewById(R.id.print_list1_title);
                holderPrintList.mTextViewSubTitle = view.findViewById(R.id.print_list1_sub_title);
                holderPrintList.mTextViewDesc = view.findViewById(R.id.print_list1_desc);
                holderPrintList.mTextViewNum = view.findViewById(R.id.print_list1_num);
                holderPrintList.mImgBtnSubtract = view.findViewById(R.id.print_list1_subtract);
                holderPrintList.mImgBtnAdd = view.findViewById(R.id.print_list1_add);
                holderPrintList.mImgBtnSubtract.setTag("" + (1000 + position));
                holderPrintList.mImgBtnAdd.setTag("" + (2000 + position));
                holderPrintList.mImgBtnSubtract.setOnClickListener(this);
                holderPrintList.mImgBtnAdd.setOnClickListener(this);
                setData(holderPrintList, itemData);
                view.setTag(R.id.print_item_list1, holderPrintList);
            } else {
                holderCover = new ViewHolderCover();
                view = mLayoutInflater.inflate(R.layout.print_cover, null);
                holderCover.mImgViewCover = view.findViewById(R.id.print_cover_image_view);
                holderCover.mImgViewCover.setImageResource(itemData.mPrintItemCover.mImageID);
                view.setTag(R.id.print_item_cover, holderCover);
            }
        } else {
            if (type == 0) {
                holderAddress = (ViewHolderAddress) view.getTag(R.id.print_item_address);
                // Address rows have no handled button and so carry no position tag; rebinding is
                // all they need.
                setData(holderAddress, itemData);
            } else if (type == 1) {
                holderCourier = (ViewHolderCourier) view.getTag(R.id.print_item_courier);
                // a recycled row must point its buttons at the current position
                holderCourier.mBtnFree.setTag("" + (1000 + position));
                holderCourier.mBtnUrgent.setTag("" + (2000 + position));
                setData(holderCourier, itemData);
            } else if (type == 2) {
                // Same tag refresh as courier rows, so the copies buttons report the row's current
                // position and not the one it was inflated for.
                holderPrintList = (ViewHolderPrintList) view.getTag(R.id.print_item_list0);
                holderPrintList.mImgBtnSubtract.setTag("" + (1000 + position));
                holderPrintList.mImgBtnAdd.setTag("" + (2000 + position));
                setData(holderPrintList, itemData);
            } else if (type == 3) {
                holderPrintList = (ViewHolderPrintList) view.getTag(R.id.print_item_list1);
                holderPrintList.mImgBtnSubtract.setTag("" + (1000 + position));
                holderPrintList.mImgBtnAdd.setTag("" + (2000 + position));
                setData(holderPrintList, itemData);
            } else {
                holderCover = (ViewHolderCover) view.getTag(R.id.print_item_cover);
                holderCover.mImgViewCover.setImageResource(itemData.mPrintItemCover.mImageID);
            }
        }

        return view;
    }

    /**
     * Shows either the filled address card or the empty edit prompt by toggling their visibility
     * in opposite directions. INVISIBLE keeps the hidden view's space in the layout.
     */
    private void setData(ViewHolderAddress holderAddress, PrintItem itemData) {
        PrintItemAddress printItemAddress = itemData.mPrintItemAddress;
        if (printItemAddress.mAddressFlag) {
            holderAddress.mAddressBG.setVisibility(View.VISIBLE);
            holderAddress.mTextViewEdit.setVisibility(View.INVISIBLE);
            holderAddress.mTextViewName.setText(printItemAddress.mName);
            holderAddress.mTextViewPhone.setText(printItemAddress.mPhone);
            holderAddress.mTextViewAddress.setText(printItemAddress.mAddress);

        } else {
            holderAddress.mAddressBG.setVisibility(View.INVISIBLE);
            holderAddress.mTextViewEdit.setVisibility(View.VISIBLE);
            // Clearing the text stops a recycled row from showing the previous item's address
            // behind the prompt.
            holderAddress.mTextViewName.setText("");
            holderAddress.mTextViewPhone.setText("");
            holderAddress.mTextViewAddress.setText("");
        }
    }

    /**
     * Highlights exactly one of the two options. mFreeFlag true gives free the click background
     * and accent colour and gives urgent the unclick look; false swaps them. Both branches set all
     * four texts.
     */
    private void setData(ViewHolderCourier holderCourier, PrintItem itemData) {
        PrintItemCourier printItemCourier = itemData.mPrintItemCourier;
        if (printItemCourier.mFreeFlag) {
            // A new bitmap is decoded from the drawable on every bind, including each time a view
            // is recycled.
            holderCourier.mImgViewFree.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.print_courier_free_bg_click));
            holderCourier.mTextViewFreeName.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            holderCourier.mTextViewFreeName.setText(printItemCourier.mFreeName);
            holderCourier.mTextViewFreeDesc.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            holderCourier.mTextViewFreeDesc.setText(printItemCourier.mFreeDesc);

            holderCourier.mImgViewUrgent.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.print_courier_free_bg_unclick));
            holderCourier.mTextViewUrgentName.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrintCourierUnclick));
            holderCourier.mTextViewUrgentName.setText(printItemCourier.mUrgentName);
            holderCourier.mTextViewUrgentDesc.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrintCourierUnclick));
            holderCourier.mTextViewUrgentDesc.setText(printItemCourier.mUrgentDesc);
        } else {
            holderCourier.mImgViewFree.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.print_courier_free_bg_unclick));
            holderCourier.mTextViewFreeName.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrintCourierUnclick));
            holderCourier.mTextViewFreeName.setText(printItemCourier.mFreeName);
            holderCourier.mTextViewFreeDesc.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrintCourierUnclick));
            holderCourier.mTextViewFreeDesc.setText(printItemCourier.mFreeDesc);

            holderCourier.mImgViewUrgent.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.print_courier_free_bg_click));
            holderCourier.mTextViewUrgentName.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            holderCourier.mTextViewUrgentName.setText(printItemCourier.mUrgentName);
            holderCourier.mTextViewUrgentDesc.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            holderCourier.mTextViewUrgentDesc.setText(printItemCourier.mUrgentDesc);
        }

        // Runs after the plain texts are set and replaces all four strings with their Traditional
        // Chinese conversion; the colours chosen above stay.
        if (DTUtils.isTraditionalChineseCharacters()) {
            holderCourier.mTextViewFreeName.setText(ChineseHelper.convertToTraditionalChinese(printItemCourier.mFreeName));
            holderCourier.mTextViewFreeDesc.setText(ChineseHelper.convertToTraditionalChinese(printItemCourier.mFreeDesc));
            holderCourier.mTextViewUrgentName.setText(ChineseHelper.convertToTraditionalChinese(printItemCourier.mUrgentName));
            holderCourier.mTextViewUrgentDesc.setText(ChineseHelper.convertToTraditionalChinese(printItemCourier.mUrgentDesc));
        }
    }

    /**
     * mNum is a String, so setText shows it as text and does not treat it as a resource id.
     */
    private void setData(ViewHolderPrintList holderPrintList, PrintItem itemData) {
        PrintItemList printItemList = itemData.mPrintItemList;
        holderPrintList.mTextViewTitle.setText(printItemList.mTitle);
        holderPrintList.mTextViewSubTitle.setText(printItemList.mSubTitle);
        holderPrintList.mTextViewDesc.setText(printItemList.mDesc);
        holderPrintList.mTextViewNum.setText(printItemList.mNum);
        // mImgIndex picks the background: 1, 2 and 3 use print_list_bg1 to bg3, and 0 or any other
        // value falls back to print_list_bg0.
        if (itemData.mPrintItemList.mImgIndex == 1) {
            holderPrintList.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg1));
        } else if (itemData.mPrintItemList.mImgIndex == 2) {
            holderPrintList.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg2));
        } else if (itemData.mPrintItemList.mImgIndex == 3) {
            holderPrintList.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg3));
            // The cast holds only while mViewBG's parent is a LinearLayout in both list layouts;
            // any other parent throws ClassCastException. Only index 3 and the fallback set this
            // 16 pt bottom margin, which pt2Px converts to pixels.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holderPrintList.mViewBG.getLayoutParams();
            layoutParams.bottomMargin = DMAdaptScreenUtils.pt2Px(16);
            holderPrintList.mViewBG.setLayoutParams(layoutParams);
        } else {
            holderPrintList.mViewBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_bg0));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holderPrintList.mViewBG.getLayoutParams();
            layoutParams.bottomMargin = DMAdaptScreenUtils.pt2Px(16);
            holderPrintList.mViewBG.setLayoutParams(layoutParams);
        }

        // mSubtractFlag only picks the black or gray icon. The button stays clickable, so taps
        // reach printListSubtract either way.
        if (printItemList.mSubtractFlag) {
            holderPrintList.mImgBtnSubtract.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_subtract_black));
        } else {
            holderPrintList.mImgBtnSubtract.setBackground(ContextCompat.getDrawable(mContext, R.drawable.print_list_subtract_gray));
        }

        // Converts title, subtitle and description to Traditional Chinese after the plain texts
        // are set; the copy count in mNum is left as is.
        if (DTUtils.isTraditionalChineseCharacters()) {
            holderPrintList.mTextViewTitle.setText(ChineseHelper.convertToTraditionalChinese(printItemList.mTitle));
            holderPrintList.mTextViewSubTitle.setText(ChineseHelper.convertToTraditionalChinese(printItemList.mSubTitle));
            holderPrintList.mTextViewDesc.setText(ChineseHelper.convertToTraditionalChinese(printItemList.mDesc));
        }
    }

    /**
     * Caches the address row's children so that rebinding a recycled row skips findViewById.
     */
    static class ViewHolderAddress {
        LinearLayout    mAddressBG;
        TextView        mTextViewEdit;

        TextView        mTextViewName;
        TextView        mTextViewPhone;
        TextView        mTextViewAddress;
    }

    /**
     * Shared by types 2 and 3; its fields point into whichever of print_list0 or print_list1 was
     * inflated.
     */
    static class ViewHolderPrintList {
        LinearLayout    mViewBG;
        TextView        mTextViewTitle;
        TextView        mTextViewSubTitle;
        TextView        mTextViewDesc;
        TextView        mTextViewNum;
        ImageButton     mImgBtnSubtract;
        ImageButton     mImgBtnAdd;
    }

    /**
     * Holds two parallel option groups, free and urgent, each with an image, a name, a description
     * and a button.
     */
    static class ViewHolderCourier {
        ImageView       mImgViewFree;

        TextView        mTextViewFreeName;
        TextView        mTextViewFreeDesc;
        Button          mBtnFree;

        ImageView       mImgViewUrgent;
        TextView        mTextViewUrgentName;
        TextView        mTextViewUrgentDesc;
        Button          mBtnUrgent;
    }

    static class ViewHolderCover {
        ImageView   mImgViewCover;
    }

    /**
     * pos is the adapter position decoded from the button tag. isFree is true for the free
     * button and false for the urgent one.
     */
    public interface PrintInterface {
        void printListSubtract(int pos);
        void printListAdd(int pos);
        void courierBtnAction(int pos, boolean isFree);
    }

    @Override
    public void onClick(View v) {
        // The view id picks both the action and the offset to subtract, so the tag ranges may
        // overlap. At position 1500 the free tag "2500" still decodes to 1500 because the id says
        // free. A tag that is missing or not a numeric String throws here; getView gives every
        // handled button one.
        if (v.getId() == R.id.print_courier_free_button) {
            Log.d("print", "free");
            int pos = Integer.parseInt((String) v.getTag());
            pos -= 1000;
            mPrintInterface.courierBtnAction(pos, true);
        } else if (v.getId() == R.id.print_courier_urgent_button) {
            Log.d("print", "urgent");
            int pos = Integer.parseInt((String) v.getTag());
            pos -= 2000;
            mPrintInterface.courierBtnAction(pos, false);
        } else if (v.getId() == R.id.print_list0_subtract) {
            Log.d("print", "first subtract");
            int pos = Integer.parseInt((String) v.getTag());
            pos -= 1000;
            mPrintInterface.printListSubtract(pos);
        } else if (v.getId() == R.id.print_list0_add) {
            Log.d("print", "first add");
            int pos = Integer.parseInt((String) v.getTag());
            pos -= 2000;
            mPrintInterface.printListAdd(pos);
        } else if (v.getId() == R.id.print_list1_subtract) {
            // Logs the raw tag, so position 4 prints "subtract - 1004".
            Log.d("print", "subtract - " + v.getTag());
            int pos = Integer.parseInt((String) v.getTag());
            pos -= 1000;
            mPrintInterface.printListSubtract(pos);
        } else if (v.getId() == R.id.print_list1_add) {
            Log.d("print", "add - " + v.getTag());
            int pos = Integer.parseInt((String) v.getTag());
            pos -= 2000;
            mPrintInterface.printListAdd(pos);
        }
    }
}
