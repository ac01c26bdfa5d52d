/*
 * Binds a mixed list of orders to a ListView: type 0 rows are locally saved orders using the save
 * layout, and every other type uses the print layout for orders returned by the server. getView
 * inflates a layout only for a fresh row, caches its child views in a holder stored as a view tag,
 * then calls the matching setData overload on every call to refill the row. Each setData writes
 * the row position as a String tag on the row's buttons and points them at this adapter's onClick.
 * onClick parses that tag back and forwards the position to the single
 * OrderListButtonOnClickListener, so setListener must be called before any button can be tapped.
 */
package com.cyvatix.idphotohd.activity.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.IDListView;
import com.cyvatix.idphotohd.util.ReqManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderAdapter extends ArrayAdapter<OrderItem> implements View.OnClickListener {
    /**
     * Called directly by onClick with no null check, so it must be set before rows are shown.
     */
    private OrderListButtonOnClickListener listener;

    /**
     * Each callback receives the row position taken from the tapped button's tag, which is an
     * index into the adapter's list.
     */
    public interface OrderListButtonOnClickListener {
        void btnDeleteClick(int position);

        void btnPrintClick(int position);

        void btnPayClick(int position);

        void btnCopyClick(int position);

        void btnCustomerServiceClick(int position);

        void btnSaveClick(int position);
    }

    public void setListener(OrderListButtonOnClickListener listener) {
        this.listener = listener;
    }

    private Context mContext;
    /**
     * The same list passed to super; count, items and view types are all read from it.
     */
    private List<OrderItem> mData;
    private LayoutInflater mLayoutInflater;

    public OrderAdapter(Context context, int resource, List<OrderItem> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.mData = objects;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        OrderItem item = mData.get(position);
        // Type 0 picks the save layout; any other value picks the print layout.
        return item.mType;
    }

    @Override
    public int getViewTypeCount() {
        // ListView hands back a recycled view only from a row of the same type, which is what lets
        // the recycled branch cast the tag to that type's holder.
        return 3;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public OrderItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not stay with an order if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderItem item = mData.get(position);
        int type = getItemViewType(position);
        View resView = convertView;
        if (resView == null) {
            if (type == 0) {
                resView = mLayoutInflater.inflate(R.layout.order_list_save, null);
                ViewHolderOrderSave holder = new ViewHolderOrderSave();
                // The holder is stored under the layout's id key, and the recycled branch reads it
                // back with the same key.
                resView.setTag(R.id.order_list_save, holder);

                holder.mTextViewState = resView.findViewById(R.id.order_list_save_text_view_state);
                holder.mImgView = resView.findViewById(R.id.order_list_save_image_view);
                holder.mTextViewID = resView.findViewById(R.id.order_list_save_text_view_id);
                holder.mBtnCopy = resView.findViewById(R.id.order_list_save_button_copy);
                holder.mTextViewTime = resView.findViewById(R.id.order_list_save_text_view_time);
                holder.mListView = resView.findViewById(R.id.order_list_save_list_view);
                holder.mBtnDelete = resView.findViewById(R.id.order_list_save_button_delete);
                holder.mBtnPrintBG = resView.findViewById(R.id.order_list_save_button_print_bg);
                holder.mBtnPrint = resView.findViewById(R.id.order_list_save_button_print);
                holder.mBtnPayBG = resView.findViewById(R.id.order_list_save_button_pay_bg);
                holder.mBtnPay = resView.findViewById(R.id.order_list_save_button_pay);
                holder.mBtnSaveBG = resView.findViewById(R.id.order_list_save_button_save_bg);
                holder.mBtnSave = resView.findViewById(R.id.order_list_save_button_save);


                // A freshly inflated row is filled at once, so each row is bound on every getView
                // call.
                this.setData(holder, item, position);
            } else {
                resView = mLayoutInflater.inflate(R.layout.order_list_print, null);
                ViewHolderOrderPrint holder = new ViewHolderOrderPrint();
                resView.setTag(R.id.order_list_print, holder);

                holder.mImgViewWarning = resView.findViewById(R.id.order_list_print_image_view_warning);
                holder.mTextViewState = resView.findViewById(R.id.order_list_print_text_view_state);
                holder.mImgView = resView.findViewById(R.id.order_list_print_image_view);
                holder.mTextViewID = resView.findViewById(R.id.order_list_print_text_view_id);
                holder.mBtnCopy = resView.findViewById(R.id.order_list_print_button_copy);
                holder.mTextViewTime = resView.findViewById(R.id.order_list_print_text_view_time);
                holder.mTextViewInfo = resView.findViewById(R.id.order_list_print_text_view_info);
                holder.mListView = resView.findViewById(R.id.order_list_print_list_view);
                holder.mTextViewPrice = resView.findViewById(R.id.order_list_print_text_view_price);
                holder.mBtnCustomerService = resView.findViewById(R.id.order_list_print_button_customer_service);
                holder.mBtnPayBG = resView.findViewById(R.id.order_list_print_button_pay_bg);
                holder.mBtnPay = resView.findViewById(R.id.order_list_print_button_pay);
                holder.mBtnSaveBG = resView.findViewById(R.id.order_list_print_button_save_bg);
                holder.mBtnSave = resView.findViewById(R.id.order_list_print_button_save);

                this.setData(holder, item, position);
            }
        } else {
            // Recycled rows keep their cached views but must be refilled, since they last showed a
            // different order.
            if (type == 0) {
                ViewHolderOrderSave holder = (ViewHolderOrderSave) resView.getTag(R.id.order_list_save);
                this.setData(holder, item, position);
            } else {
                ViewHolderOrderPrint holder = (ViewHolderOrderPrint) resView.getTag(R.id.order_list_print);
                this.setData(holder, item, position);
            }
        }
        return resView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the position string written in setData; for example "3" gives position 3.
        String tag = (String) v.getTag();
        int position = Integer.parseInt(tag);
        int viewId = v.getId();
        // Copy, pay and save exist in both layouts; delete and print exist only in the save
        // layout, and customer service only in the print layout.
        if ((viewId == R.id.order_list_save_button_copy) || (viewId == R.id.order_list_print_button_copy)) {
            listener.btnCopyClick(position);
        } else if (viewId == R.id.order_list_save_button_delete) {
            listener.btnDeleteClick(position);
        } else if (viewId == R.id.order_list_save_button_print) {
            listener.btnPrintClick(position);
        }else if (( viewId == R.id.order_list_save_button_pay)||(viewId == R.id.order_list_print_button_pay)) {
            listener.btnPayClick(position);
        }else if (( viewId == R.id.order_list_save_button_save)||(viewId == R.id.order_list_print_button_save)) {
            listener.btnSaveClick(position);
        }else if (viewId == R.id.order_list_print_button_customer_service) {
            listener.btnCustomerServiceClick(position);
        }
    }

    /**
     * Caches the save layout's child views so rebinding skips findViewById.
     */
    class ViewHolderOrderSave {
        TextView mTextViewState;
        ImageView mImgView;
        TextView mTextViewID;
        Button mBtnCopy;
        TextView mTextViewTime;
        IDListView mListView;
        Button mBtnDelete;
        RelativeLayout mBtnPrintBG;
        Button mBtnPrint;
        RelativeLayout mBtnPayBG;
        Button mBtnPay;
        RelativeLayout mBtnSaveBG;
        Button mBtnSave;
    }

    /**
     * Caches the print layout's child views, including the warning icon, info line and price that
     * the save layout lacks.
     */
    class ViewHolderOrderPrint {
        ImageView mImgViewWarning;
        TextView mTextViewState;
        ImageView mImgView;
        TextView mTextViewID;
        Button mBtnCopy;
        TextView mTextViewTime;
        TextView mTextViewInfo;
        IDListView mListView;
        TextView mTextViewPrice;
        Button mBtnCustomerService;
        RelativeLayout mBtnPayBG;
        Button mBtnPay;
        RelativeLayout mBtnSaveBG;
        Button mBtnSave;
    }

    /**
     * Fills a local-order row: thumbnail from a locally stored image, order number, time, paid
     * state and button wiring.
     */
    private void setData(ViewHolderOrderSave holder, OrderItem item, int position) {
        OrderLocalItem localOrder = item.mOrderItemLocal;
        // A new nested adapter is built on every bind from the title/info pairs that OrderItem
        // prepared.
        OrderSaveListAdapter orderSaveListAdapter = new OrderSaveListAdapter(this.getContext(), R.layout.order_list_save_item, item.mOrderItemLocalList);
        holder.mListView.setAdapter(orderSaveListAdapter);
        // The image is read through DTUtils by the stored file name, not downloaded.
        Bitmap bitmap = DTUtils.imageRead(localOrder.getMImgName());
        holder.mImgView.setImageBitmap(bitmap);
        holder.mTextViewID.setText(this.getContext().getString(R.string.id_order_num) + ": " + localOrder.getMOrderID());
        // The stored time is used as epoch milliseconds as is, while print rows convert seconds
        // first.
        Long tsLong = localOrder.getMTime();
        Date date = new Date(tsLong);
        // Formatted in the device's default time zone as year/month/day hours:minutes:seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String timeText = format.format(date);
        holder.mTextViewTime.setText(timeText);

        // Paid orders swap the pay button for the save button, and unpaid ones the reverse;
        // INVISIBLE keeps both slots' space.
        if (localOrder.getMPay()) {
            holder.mTextViewState.setText(this.getContext().getString(R.string.id_has_been_pay));
            holder.mBtnPayBG.setVisibility(View.INVISIBLE);
            holder.mBtnSaveBG.setVisibility(View.VISIBLE);
        } else {
            holder.mTextViewState.setText(this.getContext().getString(R.string.id_wait_pay));
            holder.mBtnPayBG.setVisibility(View.VISIBLE);
            holder.mBtnSaveBG.setVisibility(View.INVISIBLE);
        }
        // Tags are rewritten on every bind because a recycled row's buttons may still carry an
        // older position.
        holder.mBtnCopy.setTag(String.valueOf(position));
        holder.mBtnDelete.setTag(String.valueOf(position));
        holder.mBtnPrint.setTag(String.valueOf(position));
        holder.mBtnPay.setTag(String.valueOf(position));
        holder.mBtnSave.setTag(String.valueOf(position));

        holder.mBtnCopy.setOnClickListener(this);
        holder.mBtnDelete.setOnClickListener(this);
        holder.mBtnPrint.setOnClickListener(this);
        holder.mBtnPay.setOnClickListener(this);
        holder.mBtnSave.setOnClickListener(this);

    }

    private void setData(ViewHolderOrderPrint holder, OrderItem item, int position) {
        // Print rows depend on mOtherData, which holds both the nested item list and the image
        // path.
        OrderItemPrint printOrder = item.mOrderItemPrint;
        OrderPrintListAdapter orderPrintListAdapter = new OrderPrintListAdapter(this.getContext(), R.layout.order_list_print_item, printOrder.mOtherData.data);
        holder.mListView.setAdapter(orderPrintListAdapter);
        // The full URL is the request host joined with the relative small-image path; Glide loads
        // it asynchronously into the row.
        String imgUrl = ReqManager.getInstance().imgHost() + printOrder.mOtherData.imgUrlSmall;
        Glide.with(this.getContext()).load(imgUrl).into(holder.mImgView);

        holder.mTextViewID.setText(this.getContext().getString(R.string.id_order_num) + ": " + printOrder.mOrderID);
        // The pay time is a string of epoch seconds, so it is multiplied by 1000 for Date; for
        // example "1000" becomes 1000000 ms. A null or non-numeric value throws
        // NumberFormatException.
        Long tsLong = Long.parseLong(printOrder.mPayTime) * 1000;
        Date date = new Date(tsLong);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String timeText = format.format(date);
        holder.mTextViewTime.setText(timeText);
        // The amount is stored in hundredths, so "1250" becomes 12.5 and prints as "12.50", while
        // "5" prints as "0.05". The currency prefix comes from mMoneyType.
        double money = Double.parseDouble(printOrder.mMoney) / 100;//元
        DecimalFormat df = new DecimalFormat("#0.00");
        String priceStr = df.format(money);
        holder.mTextViewPrice.setText(printOrder.mMoneyType + priceStr);
        // A non-numeric status throws here. Each case sets every status-dependent view, because a
        // recycled row may carry any earlier state.
        int status = Integer.parseInt(printOrder.mStatus);
        switch (status) {
            // Statuses 1 and 3 both show as waiting for payment, with only the pay button shown.
            case 1:
            case 3:
                holder.mImgViewWarning.setVisibility(View.INVISIBLE);
                holder.mTextViewState.setText(this.getContext().getString(R.string.id_wait_pay));
                holder.mTextViewInfo.setVisibility(View.INVISIBLE);
                holder.mBtnCustomerService.setVisibility(View.INVISIBLE);
                holder.mBtnPayBG.setVisibility(View.VISIBLE);
                holder.mBtnSaveBG.setVisibility(View.INVISIBLE);
                break;
            // Status 2 is awaiting delivery: the info line shows the ready message, and save
            // replaces pay.
            case 2:
                holder.mImgViewWarning.setVisibility(View.INVISIBLE);
                holder.mTextViewState.setText(this.getContext().getString(R.string.id_wait_delivery));
                holder.mTextViewInfo.setVisibility(View.VISIBLE);
                holder.mTextViewInfo.setText(this.getContext().getString(R.string.id_ready_delivery));
                holder.mBtnCustomerService.setVisibility(View.INVISIBLE);
                holder.mBtnPayBG.setVisibility(View.INVISIBLE);
                holder.mBtnSaveBG.setVisibility(View.VISIBLE);
                break;
            // Status 4 is abnormal: the warning icon shows, and the info line shows the server
            // remark after a fixed prefix.
            case 4:
                holder.mImgViewWarning.setVisibility(View.VISIBLE);
                holder.mTextViewState.setText(this.getContext().getString(R.string.id_abnormal_orders));
                holder.mTextViewInfo.setVisibility(View.VISIBLE);
                String abnormalInfo = "异常: " + printOrder.mRemark;
                holder.mTextViewInfo.setText(abnormalInfo);
                // When DTUtils reports Traditional Chinese, the info text is replaced by its
                // converted form.
                if (DTUtils.isTraditionalChineseCharacters()) {
                    holder.mTextViewInfo.setText(ChineseHelper.convertToTraditionalChinese(abnormalInfo));
                }
                holder.mBtnCustomerService.setVisibility(View.VISIBLE);
                holder.mBtnPayBG.setVisibility(View.INVISIBLE);
                holder.mBtnSaveBG.setVisibility(View.VISIBLE);
                break;
            // Status 6 is delivered: the info line joins the logistics label, courier company and
            // tracking number, separated by spaces.
            case 6:
                holder.mImgViewWarning.setVisibility(View.INVISIBLE);
                holder.mTextViewState.setText(this.getContext().getString(R.string.id_already_delivery));
                holder.mTextViewInfo.setVisibility(View.VISIBLE);
                String info = this.getContext().getString(R.string.id_logistics_information) + " " + printOrder.mExpressCompany + "  " + printOrder.mExpressNum;
                holder.mTextViewInfo.setText(info);
                holder.mBtnCustomerService.setVisibility(View.VISIBLE);
                holder.mBtnPayBG.setVisibility(View.INVISIBLE);
                holder.mBtnSaveBG.setVisibility(View.VISIBLE);
                break;
            // Any other status blanks the state text and hides the icon, info line and all action
            // buttons.
            default:
                holder.mImgViewWarning.setVisibility(View.INVISIBLE);
                holder.mTextViewState.setText("");
                holder.mTextViewInfo.setVisibility(View.INVISIBLE);
                holder.mBtnCustomerService.setVisibility(View.INVISIBLE);
                holder.mBtnPayBG.setVisibility(View.INVISIBLE);
                holder.mBtnSaveBG.setVisibility(View.INVISIBLE);
                break;
        }

        // Runs after the switch, so the button is hidden for every status, including 4 and 6 which
        // made it visible.
        holder.mBtnCustomerService.setVisibility(View.INVISIBLE); // 屏蔽客服
        // Print rows tag four buttons; they have no delete or print button.
        holder.mBtnCopy.setTag(String.valueOf(position));
        holder.mBtnCustomerService.setTag(String.valueOf(position));
        holder.mBtnPay.setTag(String.valueOf(position));
        holder.mBtnSave.setTag(String.valueOf(position));
        holder.mBtnCopy.setOnClickListener(this);
        holder.mBtnCustomerService.setOnClickListener(this);
        holder.mBtnPay.setOnClickListener(this);
        holder.mBtnSave.setOnClickListener(this);
    }
}
