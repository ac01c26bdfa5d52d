/*
 * "Mine" tab: a settings list with a header row and five action rows, a version label and a banner
 * ad. Row clicks pass through a two-second gate: a click clears mClickEnable and a delayed message
 * on the main-thread handler sets it again. The feedback row runs a chain: request four
 * permissions, then MyApplication.initProData, then feedback1, which packs device, user and local
 * order details into JSON for the feedback page. The handler is shared by the click gate and the
 * network-failure toast posted from the feedback callback.
 */
package com.cyvatix.idphotohd.activity.tabbar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.cyvatix.dmadvertisement.DMAdDefine;
import com.cyvatix.dmadvertisement.DMAdvertiseManager;
import com.cyvatix.dmadvertisement.model.DMAdUnit;
import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.WebActivity;
import com.cyvatix.idphotohd.activity.model.MineAdapter;
import com.cyvatix.idphotohd.activity.model.MineItem;
import com.cyvatix.idphotohd.activity.model.OrderLocalItem;
import com.cyvatix.idphotohd.activity.view.DMAlertDialog;
import com.cyvatix.idphotohd.util.DMScreenUtils;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.LocalOrderUtil;
import com.cyvatix.idphotohd.util.userid.UserIDManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MinePageFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Indexed by ListView position in onItemClick, so its order must match the rows the adapter
     * shows.
     */
    private List<MineItem> mDataList;
    private ListView mListView;
    private boolean mClickEnable = true;

    /**
     * Bound to the main looper, so the flag write and the Toast run on the UI thread even when the
     * message is sent from the feedback callback thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // 256 is the 0x100 message that onItemClick sends two seconds after a click.
            if (msg.what == 256) {
                mClickEnable = true;
            }
            // Sent by the feedback page's failure callback in feedback1.
            if (msg.what == 39320) {
                Toast.makeText(getContext(),
                        getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI must run first because initData sets the adapter on mListView and initEvent
        // attaches its listener.
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        this.initUI(view);
        this.initData();
        this.initEvent();
        this.initAd(view);
        return view;
    }

    private void initUI(View view) {
        mListView = view.findViewById(R.id.mine_list_view);
        TextView version = view.findViewById(R.id.mine_version);
        version.setText("v" + DTUtils.getAppVersionName());
    }

    /**
     * Row 0 is a type-0 item that clicks ignore. Each row of itemRows is {flag, icon, title
     * string id, num}, and the flag picks the branch in onItemClick.
     */
    private void initData() {
        // ListView
        mDataList = new ArrayList<>();
        // The header sits at position 0, so each itemRows entry shows one position lower than its
        // index; position 3 is itemRows[2], flag 4, the feedback row.
        MineItem item0 = new MineItem();
        item0.mType = 0;
        mDataList.add(item0);
        int[][] itemRows = {
                {2, R.drawable.mine_list_comments, R.string.id_mine_comments, 0},
                {3, R.drawable.mine_list_share, R.string.id_mine_share, 0},
                {4, R.drawable.mine_list_message, R.string.id_mine_message, 0},
                {5, R.drawable.mine_list_privacy, R.string.id_mine_privacy, 0},
                {6, R.drawable.mine_list_privacy, R.string.id_mine_user, 0}
        };
        for (int[] subItem : itemRows) {
            MineItem item = new MineItem();
            item.mType = 1;
            item.mFlag = subItem[0];
            item.mImageIcon = subItem[1];
            item.mTitle = getString(subItem[2]);
            item.mNum = subItem[3];
            mDataList.add(item);
        }
        // The adapter gets the same list instance, so the lookup by position in onItemClick sees
        // the displayed rows.
        MineAdapter adapter = new MineAdapter(getContext(), 0, mDataList);
        mListView.setAdapter(adapter);
    }

    private void initEvent() {
        // ListView
        mListView.setOnItemClickListener(this);
    }

    private void initAd(View view) {
        RelativeLayout adLayout = view.findViewById(R.id.mine_ad_bg);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        Activity activity = getActivity();
        // Requests the "mine_banner" banner into adLayout at top centre; both callbacks only log.
        DMAdvertiseManager.sharedInstance().presentBannerAd(
                "mine_banner",
                activity,
                adLayout,
                adParams,
                -1,
                -1,
                2,
                new DMAdDefine.AdvertiseListener() {
                    @Override
                    public void successBlock(DMAdUnit adUnit) {
                        Log.i("DMAdvertisement", "successBlock: " + "banner 01" + " " + "yes");
                    }

                    @Override
                    public void failureBlock(String desc) {
                        Log.i("DMAdvertisement", "failureBlock: " + "01" + " - " + desc);
                    }
                }
        );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any click while the gate is closed is ignored; a click on the header or on an unmatched
        // flag still closes the gate and starts the two-second timer.
        if (mClickEnable) {
            mClickEnable = false;
            MineItem item = mDataList.get(position);
            // Skips the type-0 header and the flags 0 and 1; flags 2 to 6 each start one action
            // below.
            if (item != null && item.mType == 1 && item.mFlag != 0 &&
                    item.mFlag != 1) {
                if (item.mFlag == 2) {
                    // 前往应用商店好评
                    this.comments();
                } else if (item.mFlag == 3) {
                    // 分享
                    this.share();
                } else if (item.mFlag == 4) {
                    // 消息反馈
                    this.feedback0();
                } else if (item.mFlag == 5) {
                    // 隐私协议
                    Intent privacyIntent = new Intent(getActivity(), WebActivity.class);
                    // The "type" extra tells WebActivity which page to open; this row passes
                    // "privacy" and the next one passes "agreement".
                    privacyIntent.putExtra("type", "privacy");
                    startActivity(privacyIntent);
                } else if (item.mFlag == 6) {
                    // 用户协议
                    Intent userIntent = new Intent(getActivity(), WebActivity.class);
                    userIntent.putExtra("type", "agreement");
                    startActivity(userIntent);
                }
            }
            // 0x100 equals 256, which handleMessage reads as the signal to reopen the gate.
            mHandler.sendEmptyMessageDelayed(0x100, 2000);
        }
    }

    private void comments() {
        Activity activity = getActivity();
        startMarket(activity);
    }

    private void share() {
        String shareContent = "高清证件照(专业的证件照制作APP，支持签证/身份证照片等多尺寸照片打印)";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
        startActivity(Intent.createChooser(intent, "share"));
    }

    private void startMarket(Activity activity) {
        // Opens the market URI only when DTUtils reports a market app is installed; otherwise a
        // toast says the market can't be opened.
        if (DTUtils.checkMarketInstalled()) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, DTUtils.marketUri()));
        } else {
            Toast.makeText(getContext(), getString(R.string.id_unable_open_app_market), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * requestEach emits one result per permission, so the lambda sees four emissions. The atomic
     * holders are mutable state the lambda can change while the locals stay effectively final.
     */
    private void feedback0() {
        AtomicBoolean granted = new AtomicBoolean(true);
        AtomicInteger count = new AtomicInteger(0);
        RxPermissions permissions = new RxPermissions(this);
        permissions.requestEach(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(permission -> {
                    // Counts only the four requested names; any other name falls through the
                    // switch without touching count or granted.
                    switch (permission.name) {
                        case Manifest.permission.READ_PHONE_STATE:
                        case Manifest.permission.CAMERA:
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            if (!permission.granted) {
                                granted.set(false);
                            }
                            count.set(count.get() + 1);
                    }
                    // Runs on every emission but acts only once count reaches 4. Example: if
                    // CAMERA is denied, granted becomes false and the fourth result shows the
                    // settings dialog instead of opening feedback.
                    if (count.get() >= 4) {
                        if (granted.get()) {
                            MyApplication.getInstance().initProData(new MyApplication.MyApplicationInitProInterface() {
                                @Override
                                public void callBack() {
                                    feedback1();
                                }
                            });
                        } else {
                            // requireNonNull throws if the fragment has been detached by the time
                            // the last result arrives.
                            new DMAlertDialog(Objects.requireNonNull(getContext())).builder()
                                    .setTitle(getString(R.string.id_permission_title))
                                    .setMsg(getString(R.string.id_permission_desc)).setCancelable(true)
                                    .setNegativeButton(getString(R.string.id_cancle), view -> {
                                    })
                                    .setPositiveButton(getString(R.string.id_ok), view -> {
                                        // The positive button opens this app's system settings
                                        // page; the negative button only closes the dialog.
                                        DTUtils.jumpAppDetailSettingIntent();
                                    }).show();
                        }
                    }
                });
    }

    final void feedback1() {
        // 如不需要传递参数，可以不设置
        int screenW = DMScreenUtils.getScreenWidth();
        int screenH = DMScreenUtils.getScreenHeight();
        String screenStr = screenW + "x" + screenH;
        String tabletStr = DMScreenUtils.isTablet() ? "yes" : "no";
        String writeFlag;
        // Before API 23 there are no runtime permission checks, so the write permission is
        // reported as "yes".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeFlag = Objects.requireNonNull(getContext()).checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED ? "yes" : "no";
        } else {
            writeFlag = "yes";
        }
        String wxInstall = DTUtils.checkWeChatInstalled() ? "yes" : "no";
        String zfbInstall = DTUtils.checkAliPayInstalled() ? "yes" : "no";

        // Every local order is summarised by orderInfo and joined into a single string for the
        // "order_info" key.
        List<OrderLocalItem> localList = LocalOrderUtil.getInstance().selectAllLocalOrder();
        StringBuilder orderInfoText = new StringBuilder();
        for (OrderLocalItem localItem : localList) {
            orderInfoText.append(orderInfo(localItem));
        }

        JSONObject extInfo = new JSONObject();
        // On a JSONException, the keys added before the failure stay in extInfo and it is still
        // sent.
        try {
            extInfo.put("user_type", String.valueOf(UserIDManager.getInstance().mUserIDType));
            extInfo.put("user_id_current", UserIDManager.getInstance().mCurrentUserID);
            extInfo.put("user_id_temp", UserIDManager.getInstance().mTempUserID);
            extInfo.put("app_name", DTUtils.getAppName());
            extInfo.put("app_version_name", DTUtils.getAppVersionName());
            extInfo.put("app_version_code", DTUtils.getAppVersionCode());
            extInfo.put("screen_size", screenStr);
            extInfo.put("is_tablet", tabletStr);
            extInfo.put("write_external_storage", writeFlag);
            extInfo.put("wx_installed", wxInstall);
            extInfo.put("ali_installed", zfbInstall);
            extInfo.put("order_info", orderInfoText.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 此处传入要扩展的自定义信息
        FeedbackAPI.setAppExtInfo(extInfo);

        // 打开反馈页面，有两个参数，第一个成功回调，第二个失败回调。这两个回调均可为null，注意会在非UI线程中调用
        FeedbackAPI.openFeedbackActivity(
                () -> {
                    Log.e("feedback", "call yes");
                    return null;
                },
                () -> {
                    Log.e("feedback", "call no");
                    // Toasts can't be shown from this callback thread, so the failure is passed to
                    // mHandler, which shows the network-failure toast on the main thread.
                    mHandler.sendEmptyMessage(39320);
                    return null;
                });
    }

    /**
     * Each order becomes one chunk like " ----- orderID = …, payType = …, pay = …, time = …, title
     * = a, b, colorFlag = …; ", with ", " after every goods name including the last.
     */
    private String orderInfo(OrderLocalItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append(" ----- ")
                .append("orderID = ").append(item.getMOrderID()).append(", ")
                .append("payType = ").append(item.getMPayType()).append(", ")
                .append("pay = ").append(item.getMPay()).append(", ")
                .append("time = ").append(item.getMTime()).append(", ")
                .append("title = ");
        for (String name : item.getMGoodsNameArr()) {
            sb.append(name).append(", ");
        }
        return sb.append("colorFlag = ").append(item.getMColorFlag())
                .append("; ")
                .toString();
    }

}
