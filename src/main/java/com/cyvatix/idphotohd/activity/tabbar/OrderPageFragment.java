/*
 * Shows the user's photo orders in a pull-to-refresh list and runs the actions on each row: copy,
 * delete, print, pay, save and contact support. A refresh goes through three steps. It asks for
 * the phone-state permission, then makes sure an email-based user ID exists, then fetches every
 * server print order and adds the locally stored orders, sorting them newest first. Payment places
 * or repays an order, opens the chosen payment app, and can poll the order status up to six times.
 * Every callback that changes the UI goes through the main-looper mHandler and its integer message
 * codes. Rows carry either a local order (mType 0) or a server print order, and each action
 * branches on that type.
 */
package com.cyvatix.idphotohd.activity.tabbar;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bigkoo.alertview.AlertView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.cyvatix.dmadvertisement.DMAdDefine;
import com.cyvatix.dmadvertisement.DMAdvertiseManager;
import com.cyvatix.dmadvertisement.model.DMAdUnit;
import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.PrintActivity;
import com.cyvatix.idphotohd.activity.model.OrderAdapter;
import com.cyvatix.idphotohd.activity.model.OrderItem;
import com.cyvatix.idphotohd.activity.model.OrderItemPrint;
import com.cyvatix.idphotohd.activity.model.OrderLocalItem;
import com.cyvatix.idphotohd.activity.model.OrderPrintListModel;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.activity.view.DMAlertDialog;
import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.util.DMAlertFillDialog;
import com.cyvatix.idphotohd.util.DMImageUtils;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.LocalOrderUtil;
import com.cyvatix.idphotohd.util.ProjectManager;
import com.cyvatix.idphotohd.util.ReqManager;
import com.cyvatix.idphotohd.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYOrderListModel;
import com.cyvatix.pymanager.PYPlaceOrderModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Acts as the adapter's button listener, so each row action arrives here with a position index
 * into mDataList. Every handler first reads the OrderItem at that position and then branches on
 * mType.
 */
public class OrderPageFragment extends Fragment implements OrderAdapter.OrderListButtonOnClickListener {
    private RelativeLayout mNoOrderTipBG;
    /**
     * Backing list handed to mOrderAdapter. refreshData2 replaces its contents in place with clear
     * and addAll, so the adapter keeps the same list reference.
     */
    private List<OrderItem> mDataList = new ArrayList<>();
    private OrderAdapter mOrderAdapter;

    /**
     * HUD shown while an order is placed or repaid. Each pay action creates a new one, and
     * messages 153 and 2184 dismiss it.
     */
    private KProgressHUD mPlaceHUD;
    /**
     * Last order returned by a successful placement, or by a repay that produced a new ID.
     * payLocalCheck and payPrintCheck query its orderID, so it must be set before either runs.
     */
    private PYPlaceOrderModel mOrderModel;
    /**
     * This class only dismisses it, in messages 69, 1110 and 1929. It therefore has to be assigned
     * before any of those messages is handled.
     */
    public KProgressHUD mCheckHUD;
    /**
     * Starts at 0 for each new order and is raised by one per retry. The checks stop retrying once
     * it reaches 5.
     */
    private int mPayCheckIndex = 0; // 检查次数
    /**
     * Local order chosen by the last pay tap. payLocalAction writes the new order ID into it, and
     * message 1110 marks it as paid.
     */
    private OrderLocalItem mLocalOrderItem;
    private RefreshLayout mRefreshLayout;
    /**
     * Server print order chosen by the last pay tap. Its order ID is passed to the repay request
     * and compared with the ID that comes back.
     */
    private OrderItemPrint mPrintOrderItem;
    /**
     * Created in saveImage and dismissed by message 39316 or 39317.
     */
    private KProgressHUD mSaveHUD;

    private ListView mListView;
    /**
     * Running total of visible-row spans added on each scroll-state change. Once it reaches 3
     * while mAdFlag is still false, one interstitial is requested. mAdFlag is never cleared, so
     * each fragment instance requests at most one ad.
     */
    private int mAdIndex = 0;
    private boolean mAdFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order, container, false);

        // initUI sets up the list, the scroll listener and the refresh layout. initData and
        // initEvent have empty bodies.
        initUI(view);
        initData();
        initEvent();
        return view;
    }

    private void initData() {

    }

    private void initEvent() {

    }

    private void initUI(View view) {

        // Empty-list tip, made visible or invisible by message 257.
        mNoOrderTipBG = view.findViewById(R.id.order_no_order_tip_bg);

        // Order List
        mOrderAdapter = new OrderAdapter(getContext(), 0, mDataList);
        // Registers the fragment so row buttons call btnCopyClick, btnPayClick and the other
        // handlers here.
        mOrderAdapter.setListener(this);
        mListView = view.findViewById(R.id.order_list_view);
        mListView.setAdapter(mOrderAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Adds the number of rows between the last and first visible positions. Example:
                // with rows 2 to 4 visible it adds 2, so a second state change with the same view
                // brings the total to 4, which passes the threshold. A single drag can pass
                // through several states, and each one counts.
                mAdIndex = mAdIndex + Math.abs(absListView.getLastVisiblePosition() - absListView.getFirstVisiblePosition());
                if (mAdIndex >= 3) {
                    if (!mAdFlag) {
                        mAdFlag = true;
                        // The flag is set before the asynchronous load, so later scroll changes
                        // cannot queue a second request. The full-screen ad is presented only when
                        // the load succeeds, and its outcome is only logged.
                        DMAdvertiseManager.sharedInstance().loadTencentInterstitialAD("orderList", getActivity(), new DMAdDefine.AdvertiseLoadListener() {
                            @Override
                            public void successBlock() {
                                DMAdvertiseManager.sharedInstance().presentFullScreenAD("orderList", getActivity(), new DMAdDefine.AdvertiseListener() {
                                    @Override
                                    public void successBlock(DMAdUnit unit) {
                                        Log.i("DMAdvertisement", "success");
                                    }

                                    @Override
                                    public void failureBlock(String error) {
                                        Log.i("DMAdvertisement", "failureBlock: " + error);
                                    }
                                });
                            }
                        });
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.i("xxx", "onScroll: " + firstVisibleItem + " xxxx " + visibleItemCount + " xxxx " + totalItemCount);
            }
        });

        mRefreshLayout = view.findViewById(R.id.order_list_view_refresh);
        // requireNonNull makes setup fail at once if the fragment has no context.
        ClassicsHeader classicsHeader = new ClassicsHeader(Objects.requireNonNull(getContext()));
        mRefreshLayout.setRefreshHeader(classicsHeader);
        mRefreshLayout.autoRefresh();
        // Each refresh clears the footer's no-more-data state and starts the chain refreshData0,
        // refreshData1, refreshData2. Every path through that chain ends with finishRefresh,
        // either true or false.
        mRefreshLayout.setOnRefreshListener(refreshLayout -> {
            mRefreshLayout.resetNoMoreData();
            refreshData0();
        });
    }

    /**
     * Passes the bitmap loaded by downloadBitmap to saveImage. Only the success path calls it.
     */
    private interface  GlideLoadBitmapCallback {
        void getBitmapCallback(Bitmap bitmap);
    }

    /**
     * First refresh step. It requests READ_PHONE_STATE; requestEach emits once for this single
     * permission. When granted, it waits for MyApplication.initProData before calling
     * refreshData1. When denied, it offers the app settings screen and sends message 512, so the
     * header does not stay spinning.
     */
    private void refreshData0() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .requestEach(Manifest.permission.READ_PHONE_STATE)
                .subscribe(permission -> {
                    if (permission.granted) {
                        MyApplication.getInstance().initProData(new MyApplication.MyApplicationInitProInterface() {
                            @Override
                            public void callBack() {
                                refreshData1();
                            }
                        });
                    } else {
                        // 无权限操作
                        new DMAlertDialog(Objects.requireNonNull(getContext())).builder()
                                .setTitle(getString(R.string.id_permission_title))
                                .setMsg(getString(R.string.id_permission_desc))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.id_cancle), view -> {
                                })
                                .setPositiveButton(getString(R.string.id_ok), view -> DTUtils.jumpAppDetailSettingIntent()).show();
                        mHandler.sendEmptyMessage(512);
                    }
                });
    }

    /**
     * 刷新数据1
     */
    private void refreshData1() {
        // Only user-ID type 0 with mTempUserIDFlag 0 needs an email-bound ID. Every other
        // combination goes straight to the order fetch.
        if (UserIDManager.getInstance().mUserIDType == 0) {
            if (UserIDManager.getInstance().mTempUserIDFlag == 0) {
                // 获取邮箱缓存
                String cachedEmail = UserIDManager.getInstance().getEmailCacheInfo();
                // If the cached email equals "", a dialog asks the user to type one; a cached
                // email is bound again without asking. The dialog cannot be dismissed without one
                // of its two buttons.
                if (cachedEmail.equals("")) {
                    // 弹窗提示用户填写邮箱
                    new DMAlertFillDialog(getContext()).builder()
                            .setTitle(getString(R.string.id_fill_email_title))
                            .setDesc(getString(R.string.id_fill_email_desc))
                            .setEditTextFillHint(getString(R.string.id_fill_email_tip))
                            .setEditTextFillText("")
                            .setCancelable(false)
                            .setCancelButton(getString(R.string.id_cancle), new DMAlertFillDialog.DialogClickButtonListener() {
                                @Override
                                public void callback(View view, String s) {
                                    // Cancelling ends the refresh as failed and leaves the current
                                    // list unchanged.
                                    mRefreshLayout.finishRefresh(false);
                                }
                            })
                            .setDoneButton(getString(R.string.id_done), new DMAlertFillDialog.DialogClickButtonListener() {
                                @Override
                                public void callback(View view, String email) {
                                    // 输入的邮箱校验正确性
                                    if (!DTUtils.checkEmailString(email)) {
                                        // An invalid address ends this refresh as failed. The user
                                        // must pull again to retry.
                                        Toast.makeText(getContext(), getString(R.string.id_wrong_email), Toast.LENGTH_SHORT).show();
                                        mRefreshLayout.finishRefresh(false);
                                        return;
                                    }
                                    emailUserID(email);
                                }
                            }).show();
                } else {
                    // 绑定邮箱
                    emailUserID(cachedEmail);
                }
            } else {
                refreshData2();
            }
        } else {
            refreshData2();
        }
    }

    /**
     * On success, sets mTempUserIDFlag to 1 and stores the returned ID and the email, so later
     * refreshes skip the email step in refreshData1. On failure it only ends the refresh as
     * failed.
     */
    private void emailUserID(String email) {
        UserIDManager.getInstance().emailUserID(email, new UserIDManager.EmailUserIDInterface() {
            @Override
            public void callback(boolean success, String userID) {
                if (success) {
                    UserIDManager.getInstance().mTempUserIDFlag = 1;
                    UserIDManager.getInstance().mTempUserID = userID;
                    UserIDManager.getInstance().setEmailInfo(email);
                    refreshData2();
                } else {
                    mRefreshLayout.finishRefresh(false);
                }
            }
        });
    }

    /**
     * 刷新数据2
     */
    private void refreshData2() {
        int status = 0;
        int pageIndex = 0;
        // Page 0 with a page size of 10000 fetches the whole list in one request. There is no
        // paging, and finishLoadMore is only called to end the footer state.
        int pageSize = 10000;
        PYManager.getInstance().pyOrderList(status, true, true, pageIndex, pageSize, (success, model) -> {
            if (success) {
                // The merged list is built in this local list and swapped into mDataList on the
                // main thread later. The adapter therefore never reads a half-built list.
                List<OrderItem> dataList = new ArrayList<>();
                // 查找满足条件的订单
                List<PYOrderListModel> dataArr = model.data;
                for (PYOrderListModel m : dataArr) {
                    OrderItemPrint printItem = new OrderItemPrint(m);
                    // Only server orders whose OrderItemPrint data is version "1" are listed.
                    if (printItem.isVersion1()) {
                        dataList.add(new OrderItem(printItem));
                    }
                }
                // 本地订单追加进去
                try {
                    // Local orders with version "1.0" are added after the server orders. The
                    // reverse walk fixes their insertion order, which only matters for equal
                    // times, because the stable sort below orders by time.
                    List<OrderLocalItem> localOrderArr = LocalOrderUtil.getInstance().selectAllLocalOrder();
                    for (int i = localOrderArr.size() - 1; i >= 0; i--) {
                        OrderLocalItem e = localOrderArr.get(i);
                        if (e.getMVersion().equals("1.0")) {
                            dataList.add(new OrderItem(e));
                        }
                    }
                } catch (Exception e) {
                    // If the local read fails, the error is logged and the list continues with the
                    // server orders alone.
                    e.printStackTrace();
                }

                // Sort
                dataList.sort(new Comparator<OrderItem>() {
                    // Compares two rows by a time in milliseconds. Local rows use getMTime; print
                    // rows use mPayTime, which is parsed as seconds and multiplied by 1000. A
                    // non-numeric mPayTime throws NumberFormatException here.
                    @Override
                    public int compare(OrderItem o1, OrderItem o2) {
                        long time1;
                        if (o1.mType == 0) {
                            time1 = o1.mOrderItemLocal.getMTime();
                        } else {
                            time1 = Long.parseLong(o1.mOrderItemPrint.mPayTime) * 1000;
                        }
                        long time2;
                        if (o2.mType == 0) {
                            time2 = o2.mOrderItemLocal.getMTime();
                        } else {
                            time2 = Long.parseLong(o2.mOrderItemPrint.mPayTime) * 1000;
                        }
                        // The arguments are swapped, so later times sort first. Example: a local
                        // row at 5000 ms and a print row with mPayTime "3" (3000 ms) give
                        // Long.compare(3000, 5000) = -1, so the local row comes first.
                        return Long.compare(time2, time1);
                    }
                });

                // Set, on the main thread as the adapter reads the list there
                mHandler.post(() -> {
                    mDataList.clear();
                    mDataList.addAll(dataList);
                });

                // These messages go to the same main looper after the posted swap, so they run
                // after it. 257 sees the new size for the empty tip, then 256 redraws the list and
                // ends refresh and load-more as successful.
                mHandler.sendEmptyMessage(257);
                mHandler.sendEmptyMessage(256);

                // 修改状态
                for (OrderItem o : dataList) {
                    // Local orders not yet marked paid are checked against the server, and status
                    // 2 counts as paid. temp is the same object held in mDataList, so saving the
                    // flag and notifying the adapter shows the change without rebuilding the list.
                    // Each query finishes on its own, possibly after the refresh has ended.
                    if (o.mType == 0) {
                        OrderLocalItem temp = o.mOrderItemLocal;
                        if (!temp.getMPay()) { // 若本地无支付信息
                            PYManager.getInstance().pyQueryOrderDetailCBuy(temp.getMOrderID(), false, (f, m) -> {
                                if (f && m.status == 2) {
                                    temp.setMPay(true);
                                    mHandler.post(mOrderAdapter::notifyDataSetChanged);
                                    LocalOrderUtil.getInstance().updateLocalOrder(temp);
                                }
                            });
                        }
                    }
                }
            } else {
                // A failed fetch keeps the old list and ends the refresh as failed.
                mHandler.sendEmptyMessage(512);
            }
        });
    }

    /**
     * Bound to the main looper, so callbacks from the network, permission requests and worker
     * threads reach the views only through these message codes. Codes that are not listed are
     * ignored.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 18 and 291 are the delayed retries posted by the two payment checks. Each one
                // runs the matching check again.
                case 18:
                    payPrintCheck();
                    break;
                // Print order confirmed as paid. The reload shows the server's new state.
                case 69:
                    Log.d("result", "已支付");
                    mCheckHUD.dismiss();
                    mRefreshLayout.autoRefresh();
                    Toast.makeText(getContext(), getString(R.string.id_pay_success), Toast.LENGTH_SHORT).show();
                    break;
                // Dismisses the placing HUD after the payment app launch or after a failed
                // placement.
                case 153:
                    mPlaceHUD.dismiss();
                    break;
                // Redraws the list and ends both header and footer as successful.
                case 256:
                    mOrderAdapter.notifyDataSetChanged();
                    mRefreshLayout.finishRefresh(true);
                    mRefreshLayout.finishLoadMore(true);
                    break;
                // Reads mDataList, so it must run after the swap posted in refreshData2.
                case 257:
                    if (mDataList.size() == 0) {
                        mNoOrderTipBG.setVisibility(View.VISIBLE);
                    } else {
                        mNoOrderTipBG.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 291:
                    payLocalCheck();
                    break;
                // Ends both header and footer as failed.
                case 512:
                    mRefreshLayout.finishRefresh(false);
                    mRefreshLayout.finishLoadMore(false);
                    break;
                // Local counterpart of 69. It also writes the paid flag into the stored local
                // order before reloading, because local orders keep their own pay flag.
                case 1110:
                    Log.d("result", "已支付");
                    mLocalOrderItem.setMPay(true);
                    LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);
                    mCheckHUD.dismiss();
                    mRefreshLayout.autoRefresh();
                    Toast.makeText(getContext(), getString(R.string.id_pay_success), Toast.LENGTH_SHORT).show();
                    break;
                // Sent once a check has retried five times without seeing status 2. It reloads the
                // list and shows a dialog whose only button closes it.
                case 1929:
                    Log.d("result", "未支付");
                    mCheckHUD.dismiss();
                    mRefreshLayout.autoRefresh();
                    new DMAlertDialog(Objects.requireNonNull(getContext())).builder()
                            .setTitle(getString(R.string.id_pay_failure_title))
                            .setMsg(getString(R.string.id_pay_failure_desc0))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.id_ok), view -> {
                            }).show();
                    break;
                // Dismisses the placing HUD and shows the network-failure toast.
                case 2184:
                    mPlaceHUD.dismiss();
                    Toast.makeText(getContext(), getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                    break;
                // 39316 and 39317 end every save path, failed or successful, and dismiss mSaveHUD.
                case 39316:
                    mSaveHUD.dismiss();
                    Toast.makeText(getContext(), getString(R.string.id_save_failure), Toast.LENGTH_SHORT).show();
                    break;
                case 39317:
                    mSaveHUD.dismiss();
                    Toast.makeText(getContext(), getString(R.string.id_save_success), Toast.LENGTH_SHORT).show();
                    break;
                // Sent when the storage permissions are refused.
                case 39318:
                    Toast.makeText(getContext(), getString(R.string.id_no_permissions_image), Toast.LENGTH_SHORT).show();
                    break;
                // Sent when a repay finds that the print order is already paid.
                case 39319:
                    Toast.makeText(getContext(), getString(R.string.id_pay_print_order_ispay), Toast.LENGTH_SHORT).show();
                    break;
                // Launches payment for a print order. Type "1001" maps to infoType 0 and any other
                // type maps to 1. The call passes 1001 as its first code, while the local branch
                // below passes 1000. When the request finishes, message 153 dismisses the HUD, and
                // a false result adds the network toast.
                case 39320:
                    HashMap<String, String> printPayInfo = (HashMap<String, String>) msg.obj;
                    String printPayType = printPayInfo.get("type");
                    String printJumpUrl = printPayInfo.get("jumpurl");
                    // With no type in the map, no launch is made and the case is reported as a
                    // network failure.
                    if (printPayType != null) {
                        int infoType = 1;
                        if (printPayType.equals("1001")) {
                            infoType = 0;
                        }
                        PYManager.getInstance().pyLoadRequest(getActivity(), 1001, infoType, printJumpUrl, b -> {
                            mHandler.sendEmptyMessage(153);
                            if (!b) {
                                mHandler.sendEmptyMessage(2184);
                            }
                        });
                    } else {
                        mHandler.sendEmptyMessage(2184);
                    }
                    break;
                // Same steps as 39320 for a local order, using the map built in payLocalAction.
                case 39321:
                    HashMap<String, String> localPayInfo = (HashMap<String, String>) msg.obj;
                    String localPayType = localPayInfo.get("type");
                    String localJumpUrl = localPayInfo.get("jumpurl");
                    if (localPayType != null) {
                        int infoType = 1;
                        if (localPayType.equals("1001")) {
                            infoType = 0;
                        }
                        PYManager.getInstance().pyLoadRequest(getActivity(), 1000, infoType, localJumpUrl, b -> {
                            mHandler.sendEmptyMessage(153);
                            if (!b) {
                                mHandler.sendEmptyMessage(2184);
                            }
                        });
                    } else {
                        mHandler.sendEmptyMessage(2184);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void btnCopyClick(int position) {
        OrderItem orderItem = mDataList.get(position);
        ClipboardManager manager = (ClipboardManager) MyApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (orderItem.mType == 0) {
            ClipData myClip = ClipData.newPlainText("Label", orderItem.mOrderItemLocal.getMOrderID());
            if (manager != null) {
                manager.setPrimaryClip(myClip);
                Toast.makeText(getContext(), getString(R.string.id_copy_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.id_copy_fail), Toast.LENGTH_SHORT).show();
            }
        } else {
            ClipData myClip = ClipData.newPlainText("Label", orderItem.mOrderItemPrint.mOrderID);
            if (manager != null) {
                manager.setPrimaryClip(myClip);
                Toast.makeText(getContext(), getString(R.string.id_copy_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.id_copy_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void btnDeleteClick(int position) {
        new DMAlertDialog(Objects.requireNonNull(getContext())).builder()
                .setTitle(getString(R.string.id_delete_order_title))
                .setMsg(getString(R.string.id_delete_order_desc))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.id_cancle), view -> {
                })
                .setPositiveButton(getString(R.string.id_ok), view -> deleteLocalOrder(position)).show();
    }

    /**
     * Only local orders are removed from storage; a print-order row is left unchanged. The
     * autoRefresh then rebuilds mDataList from storage and the server.
     */
    private void deleteLocalOrder(int position) {
        OrderItem orderItem = mDataList.get(position);
        if (orderItem.mType == 0) {
            OrderLocalItem item = orderItem.mOrderItemLocal;
            LocalOrderUtil.getInstance().deleteLocalOrder(item);
            mRefreshLayout.autoRefresh();
        }
    }

    @Override
    public void btnPrintClick(int position) {
        OrderItem orderItem = mDataList.get(position);
        if (orderItem.mType == 0) {
            OrderLocalItem item = orderItem.mOrderItemLocal;
            String imgName = item.getMImgName();
            String imgNameJpg = item.getMImgNameJpg();
            String imgNamePng = item.getMImgNamePng();

            Bitmap bitmapResult = DTUtils.imageRead(imgName);
            if (bitmapResult == null) {
                Toast.makeText(getContext(), getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            // Colour flag 0 becomes true for processPrintImage. The first width and height entries
            // are parsed as integers and must hold numbers.
            boolean printColorFlag = item.getMColorFlag() == 0;
            Bitmap bitmapPrint = DTUtils.processPrintImage(bitmapResult,
                    Integer.parseInt(item.getMWidthArr().get(0)),
                    Integer.parseInt(item.getMHeightArr().get(0)),
                    item.getMPrintWidth(),
                    item.getMPrintHeight(),
                    printColorFlag);
            if (bitmapPrint == null) {
                Toast.makeText(getContext(), getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            Bitmap bitmapEdit = DTUtils.imageRead(imgNamePng);
            Bitmap bitmapCamera = DTUtils.imageRead(imgNameJpg);
            // All three bitmaps are checked before any ImageManager field changes, so a failed
            // read leaves the previous images in place.
            if (bitmapEdit == null || bitmapCamera == null) {
                Toast.makeText(getContext(), getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            ImageManager manager = ImageManager.getInstance();
            // The old bitmaps are recycled before being replaced, so they must no longer be drawn
            // anywhere once this runs.
            if (manager.mBitmapCamera != null) {
                manager.mBitmapCamera.recycle();
            }
            if (manager.mBitmapEdit != null) {
                manager.mBitmapEdit.recycle();
            }
            if (manager.mBitmapResult != null) {
                manager.mBitmapResult.recycle();
            }
            if (manager.mBitmapPrint != null) {
                manager.mBitmapPrint.recycle();
            }
            manager.mBitmapCamera = bitmapCamera;
            manager.mBitmapEdit = bitmapEdit;
            manager.mBitmapResult = bitmapResult;
            manager.mBitmapPrint = bitmapPrint;
            manager.mResultColor = item.getMColorFlag();

            // 查找指定sizeItem
            String goodsName = item.getMGoodsNameArr().get(0);
            SizeItem sizeItem = null;
            // All three size lists are scanned without a break, so the last match wins. Example: a
            // name found in both mSizeList0 and mSizeList2 uses the mSizeList2 entry.
            for (SizeItem e : ProjectManager.getInstance().mSizeList0) {
                if (goodsName.equals(e.name)) {
                    sizeItem = e;
                }
            }
            for (SizeItem e : ProjectManager.getInstance().mSizeList1) {
                if (goodsName.equals(e.name)) {
                    sizeItem = e;
                }
            }
            for (SizeItem e : ProjectManager.getInstance().mSizeList2) {
                if (goodsName.equals(e.name)) {
                    sizeItem = e;
                }
            }
            // With no match, the new images stay in ImageManager but the print screen is not
            // opened.
            if (sizeItem != null) {
                manager.mSizeItem = sizeItem;
                // 进入打印页面
                Intent intent = new Intent(getContext(), PrintActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getContext(), getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void btnPayClick(int position) {
        // 判断哪种支付方式
        OrderItem orderItem = mDataList.get(position);
        if (orderItem.mType == 0) {
            mLocalOrderItem = orderItem.mOrderItemLocal;
            // 判断微信安装与否
            if (DTUtils.checkWeChatInstalled()) {
                new AlertView.Builder()
                        .setContext(getContext())
                        .setStyle(AlertView.Style.ActionSheet)
                        .setTitle(getString(R.string.id_pay_method))
                        .setMessage(null)
                        .setCancelText(getString(R.string.id_pay_cancle))
                        .setOthers(new String[]{getString(R.string.id_pay_wx), getString(R.string.id_pay_ali)})
                        .setOnItemClickListener((o, itemPosition) -> {
                            if (itemPosition == 0) {
                                payLocalAction(0);
                            } else if (itemPosition == 1) {
                                payLocalAction(1);
                            }
                        })
                        .build()
                        .show();
            } else {
                new AlertView.Builder()
                        .setContext(getContext())
                        .setStyle(AlertView.Style.ActionSheet)
                        .setTitle(getString(R.string.id_pay_method))
                        .setMessage(null)
                        .setCancelText(getString(R.string.id_pay_cancle))
                        .setOthers(new String[]{getString(R.string.id_pay_ali), getString(R.string.id_pay_wx)})
                        .setOnItemClickListener((o, itemPosition) -> {
                            // Alipay is listed first here, so sheet index 0 maps to method 1 and
                            // index 1 maps to method 0.
                            if (itemPosition == 0) {
                                payLocalAction(1);
                            } else if (itemPosition == 1) {
                                payLocalAction(0);
                            }
                        })
                        .build()
                        .show();
            }
        } else {
            mPrintOrderItem = orderItem.mOrderItemPrint;
            // 判断微信安装与否
            if (DTUtils.checkWeChatInstalled()) {
                new AlertView.Builder()
                        .setContext(getContext())
                        .setStyle(AlertView.Style.ActionSheet)
                        .setTitle(getString(R.string.id_pay_method))
                        .setMessage(null)
                        .setCancelText(getString(R.string.id_pay_cancle))
                        .setOthers(new String[]{getString(R.string.id_pay_wx), getString(R.string.id_pay_ali)})
                        .setOnItemClickListener((o, itemPosition) -> {
                            if (itemPosition == 0) {
                                payPrintAction(0);
                            } else if (itemPosition == 1) {
                                payPrintAction(1);
                            }
                        })
                        .build()
                        .show();
            } else {
                new AlertView.Builder()
                        .setContext(getContext())
                        .setStyle(AlertView.Style.ActionSheet)
                        .setTitle(getString(R.string.id_pay_method))
                        .setMessage(null)
                        .setCancelText(getString(R.string.id_pay_cancle))
                        .setOthers(new String[]{getString(R.string.id_pay_ali), getString(R.string.id_pay_wx)})
                        .setOnItemClickListener((o, itemPosition) -> {
                            if (itemPosition == 0) {
                                payPrintAction(1);
                            } else if (itemPosition == 1) {
                                payPrintAction(0);
                            }
                        })
                        .build()
                        .show();
            }
        }
    }

    /**
     * 本地订单支付
     */
    private void payLocalAction(int index) { // 0微信；1支付宝
        // 检测是否有支付环境
        if (index == 0) { // 微信
            // Each method needs its app installed. The WeChat check repeats here because this
            // sheet still offers WeChat when it is missing.
            if (!DTUtils.checkWeChatInstalled()) {
                Toast.makeText(getContext(), getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (index == 1) { // 支付宝
            if (!DTUtils.checkAliPayInstalled()) {
                Toast.makeText(getContext(), getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // HUD 提示
        mPlaceHUD = KProgressHUD.create(Objects.requireNonNull(getContext()))
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.id_pay_place_order))
                .setDimAmount(0.5f);
        // The HUD stays up until message 153, which follows the payment launch or a failed
        // placement.
        mPlaceHUD.show();
        // 建立订单
        String goodsPayID = IDConfig.getInstance().mConfigData.goodsPayID;
        int titleCount = mLocalOrderItem.getMTitleArr().size();
        // Joins the configured goods ID and the number of titles in the order. Example: goods ID
        // "P" with 3 titles gives "P:3".
        String productID = goodsPayID + ":" + titleCount;
        PYManager.getInstance().pyPlaceOrder(index, productID, (b, model) -> {
            // On success, the retry counter is reset and the new order ID is stored in the local
            // order before the launch message. A later reload or payLocalCheck can then find it.
            // Type "1001" is sent for WeChat and "1002" for Alipay, and message 39321 turns that
            // back into infoType.
            if (b) {
                mOrderModel = model;
                mPayCheckIndex = 0;
                mLocalOrderItem.setMOrderID(model.orderID);// 设置orderid
                LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);// 更新orderid
                Message message = new Message();
                message.what = 39321;
                HashMap<String, String> payInfo = new HashMap<>();
                if (index == 0) {
                    payInfo.put("type", "1001");
                } else {
                    payInfo.put("type", "1002");
                }
                payInfo.put("jumpurl", model.jumpurl);
                message.obj = payInfo;
                mHandler.sendMessage(message);
            } else {
                // The HUD is dismissed first, then the network-failure toast is shown.
                mHandler.sendEmptyMessage(153);
                mHandler.sendEmptyMessage(2184);
            }
        });
    }

    /**
     * 打印订单支付
     */
    private void payPrintAction(int index) {
        // 检测是否有支付环境
        if (index == 0) { // 微信
            if (!DTUtils.checkWeChatInstalled()) {
                Toast.makeText(getContext(), getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (index == 1) { // 支付宝
            if (!DTUtils.checkAliPayInstalled()) {
                Toast.makeText(getContext(), getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // HUD 提示
        mPlaceHUD = KProgressHUD.create(Objects.requireNonNull(getContext()))
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.id_pay_place_order))
                .setDimAmount(0.5f);
        mPlaceHUD.show();
        // Repay sends the print order's existing ID. If the same ID comes back, no new payment was
        // made: status 2 means the order is already paid, and any other status is reported as a
        // network failure. A different ID starts a new payment through message 39320.
        PYManager.getInstance().pyRepay(index, mPrintOrderItem.mOrderID, (b, model) -> {
            if (b) {
                if (mPrintOrderItem.mOrderID.equals(model.orderID)) { // 订单ID未变动，应该判断状态
                    if (model.status == 2) {
                        mHandler.sendEmptyMessage(153);
                        mHandler.sendEmptyMessage(39319);
                        // The order ID came back unchanged and its status is already 2, so the
                        // placing HUD is dismissed, the order reported as paid and the list reloaded.
                        mRefreshLayout.autoRefresh();
                    } else {
                        mHandler.sendEmptyMessage(2184);
                    }
                } else {
                    mOrderModel = model;
                    mPayCheckIndex = 0;
                    Message message = new Message();
                    message.what = 39320;
                    HashMap<String, String> payInfo = new HashMap<>();
                    if (index == 0) {
                        payInfo.put("type", "1001");
                    } else {
                        payInfo.put("type", "1002");
                    }
                    payInfo.put("jumpurl", model.jumpurl);
                    message.obj = payInfo;
                    mHandler.sendMessage(message);
                }
            } else {
                // A failed request shows the network-failure toast, which also dismisses the HUD.
                Log.d("pyRepay", "NO");
                mHandler.sendEmptyMessage(2184);
            }
        });
    }

    /**
     * 检测本地订单支付成功
     */
    private void payLocalCheck() {
        // Runs on message 291. Status 2 sends 1110. Any other status, or a failed query, posts 291
        // again after 3000 ms while mPayCheckIndex is below 5. Starting from 0, that allows at
        // most six queries over about 15 s before 1929 reports the order unpaid.
        PYManager.getInstance().pyQueryOrderDetailCBuy(mOrderModel.orderID + "", false, (b, model) -> {
            if (b) {
                if (model.status == 2) {
                    mHandler.sendEmptyMessage(1110);
                } else {
                    if (mPayCheckIndex < 5) {
                        mPayCheckIndex = mPayCheckIndex + 1;
                        mHandler.sendEmptyMessageDelayed(291, 3000);
                    } else {
                        mHandler.sendEmptyMessage(1929);
                    }
                }
            } else {
                if (mPayCheckIndex < 5) {
                    mPayCheckIndex = mPayCheckIndex + 1;
                    mHandler.sendEmptyMessageDelayed(291, 3000);
                } else {
                    mHandler.sendEmptyMessage(1929);
                }
            }
        });
    }

    /**
     * 检测打印订单支付成功
     */
    private void payPrintCheck() {
        // Same schedule as payLocalCheck, but for print orders. It uses pyQueryOrderDetailBuy,
        // message 18 for retries and message 69 on success.
        PYManager.getInstance().pyQueryOrderDetailBuy(mOrderModel.orderID + "", false, (b, model) -> {
            if (b) {
                if (model.status == 2) {
                    mHandler.sendEmptyMessage(69);
                } else {
                    if (mPayCheckIndex < 5) {
                        mPayCheckIndex = mPayCheckIndex + 1;
                        mHandler.sendEmptyMessageDelayed(18, 3000);
                    } else {
                        mHandler.sendEmptyMessage(1929);
                    }
                }
            } else {
                if (mPayCheckIndex < 5) {
                    mPayCheckIndex = mPayCheckIndex + 1;
                    mHandler.sendEmptyMessageDelayed(18, 3000);
                } else {
                    mHandler.sendEmptyMessage(1929);
                }
            }
        });
    }

    @Override
    public void btnSaveClick(int position) {
        // Both storage permissions must be granted; request emits a single combined boolean. A
        // refusal only shows the no-permission toast, and no HUD is created.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(aBoolean -> {
                    if (aBoolean) {
                        saveImage(position);
                    } else {
                        mHandler.sendEmptyMessage(39318);
                    }
                });
    }

    private void saveImage(int position) {
        // Every path below ends with message 39316 or 39317, including a failed download, so this
        // HUD is always dismissed.
        mSaveHUD = KProgressHUD.create(Objects.requireNonNull(getContext()))
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.id_order_save_tip))
                .setDimAmount(0.5f);
        mSaveHUD.show();

        OrderItem orderItem = mDataList.get(position);
        if (orderItem.mType == 0) {
            // Reading, clipping and saving run on a worker thread, and results come back through
            // mHandler. Any exception is logged and reported as a save failure.
            Thread saveImageThread = new Thread(() -> {
                try {
                    OrderLocalItem item = orderItem.mOrderItemLocal;
                    Bitmap bitmapResult = DTUtils.imageRead(item.getMImgName());

                    if (bitmapResult == null) {
                        mHandler.sendEmptyMessage(39316);
                        return;
                    }

                    boolean allSaved = true;
                    // Each size index saves the result image and one print sheet. All sizes are
                    // attempted even after a failure, and allSaved records whether every save
                    // worked.
                    for (int i = 0; i < item.getMWidthArr().size(); i++) {
                        // Size Data
                        int imageWidth = Integer.parseInt(item.getMWidthArr().get(i));
                        int imageHeight = Integer.parseInt(item.getMHeightArr().get(i));
                        // Result Image
                        Bitmap sizeBitmap;
                        // Index 0 saves the full result image. Other sizes cut a centred strip at
                        // full height whose width keeps that size's ratio. Example: a 600x800
                        // result and a 250x350 size give cWidth = 800/350*250 = 571 and an x
                        // offset of (600-571)/2 = 14.
                        if (i == 0) {
                            sizeBitmap = bitmapResult;
                        } else { // 裁剪
                            int cHeight = bitmapResult.getHeight();
                            int cWidth = (int) (cHeight * 1D / imageHeight * imageWidth);
                            sizeBitmap = DMImageUtils.clip(bitmapResult, (bitmapResult.getWidth() - cWidth) / 2, 0, cWidth, cHeight);
                        }
                        boolean resultSaved = DTUtils.saveImagePngToGallery(sizeBitmap);
                        // Only clipped copies are recycled. At index 0 the bitmap is bitmapResult
                        // itself, which later iterations still need.
                        if (i != 0) {
                            sizeBitmap.recycle();
                        }

                        // Print Image
                        boolean printColorFlag = item.getMColorFlag() == 0;
                        // Each print sheet is built from the full result image using this size's
                        // dimensions, not from the clipped strip.
                        Bitmap bitmapPrint = DTUtils.processPrintImage(bitmapResult, imageWidth, imageHeight, item.getMPrintWidth(), item.getMPrintHeight(), printColorFlag);
                        boolean printSaved = DTUtils.saveImagePngToGallery(bitmapPrint);

                        bitmapPrint.recycle();

                        if (!(resultSaved && printSaved)) {
                            allSaved = false;
                        }
                    }

                    if (allSaved) {
                        mHandler.sendEmptyMessage(39317);
                    } else {
                        mHandler.sendEmptyMessage(39316);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(39316);
                }
            });
            saveImageThread.start();
        } else { // 打印
            // Server orders first download the large image. Glide delivers it on the main thread,
            // so clipping and saving start a new thread inside the callback.
            String imgUrl = ReqManager.getInstance().imgHost() + orderItem.mOrderItemPrint.mOtherData.imgUrlBig;
            downloadBitmap(getContext(), imgUrl, bitmap -> {
                Thread saveImageThread = new Thread(() -> {
                    try {
                        OrderItemPrint item = orderItem.mOrderItemPrint;
                        ArrayList<Bitmap> bitmapArr = new ArrayList<>();
                        bitmapArr.add(bitmap);
                        // Only entries with isUrgent "0" get a print sheet, while the downloaded
                        // image is always saved first. isWhiteBG "1" sets the colour flag. The
                        // strip width follows the same centred-crop formula as the local branch.
                        for (OrderPrintListModel model : item.mOtherData.data) {
                            if (model.isUrgent.equals("0")) {
                                // Global Data
                                int printWidth = Integer.parseInt(item.mOtherData.printWidth);
                                int printHeight = Integer.parseInt(item.mOtherData.printHeight);
                                // Size Data
                                int imageWidth = Integer.parseInt(model.sizeWidth);
                                int imageHeight = Integer.parseInt(model.sizeHeight);
                                boolean printColorFlag = item.mOtherData.isWhiteBG.equals("1");
                                int cHeight = bitmap.getHeight();
                                int cWidth = (int) (cHeight * 1D / imageHeight * imageWidth);
                                Bitmap cBitmap = DMImageUtils.clip(bitmap, (bitmap.getWidth() - cWidth) / 2, 0, cWidth, cHeight);
                                Bitmap bitmapPrint = DTUtils.processPrintImage(cBitmap, imageWidth, imageHeight, printWidth, printHeight, printColorFlag);
                                bitmapArr.add(bitmapPrint);
                            }
                        }

                        boolean allSaved = true;
                        for (Bitmap e : bitmapArr) {
                            // Server-order images are saved as JPEG, whereas the local branch
                            // saves PNG.
                            boolean saved = DTUtils.saveImageJpgToGallery(e);
                            // The print images are recycled after they are saved; the downloaded
                            // one stays, as the image loader keeps it for later loads.
                            if (e != bitmap) {
                                e.recycle();
                            }
                            if (!saved) {
                                allSaved = false;
                            }
                        }

                        if (allSaved) {
                            mHandler.sendEmptyMessage(39317);
                        } else {
                            mHandler.sendEmptyMessage(39316);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(39316);
                    }
                });
                saveImageThread.start();
            });
        }
    }

    /**
     * Loads the URL as a bitmap through Glide, tied to the given context. Success passes the
     * bitmap to the callback. Failure never calls the callback and goes straight to message 39316.
     */
    private void downloadBitmap(Context context, String url, GlideLoadBitmapCallback callback) {
        Glide.with(context).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                callback.getBitmapCallback(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // No image, nothing saved: the save HUD ends with the failure toast.
                mHandler.sendEmptyMessage(39316);
            }
        });
    }

    @Override
    public void btnCustomerServiceClick(int position) {
        // Opens a QQ chat through an mqq view intent built with a fixed number. This happens only
        // when QQ is installed and the intent resolves; otherwise a toast shows which of those two
        // checks failed.
        if (DTUtils.checkQQInstalled()) {
            String groupNum = "123456789";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqq://im/chat?chat_type=wpa&uin=" + groupNum + "&version=1&src_type=web"));
            if (DTUtils.isValidIntent(getContext(), intent)) {
                startActivity(intent);
            } else {
                Toast.makeText(getContext(), "客服QQ异常", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "请先安装QQ客户端", Toast.LENGTH_SHORT).show();
        }
    }
}
