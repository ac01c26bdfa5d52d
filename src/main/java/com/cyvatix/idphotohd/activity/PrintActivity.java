/*
 * Runs the print-order checkout screen: it builds a list of rows (address, courier choice, the
 * chosen photo size, extra sizes that fit it, cover images), keeps the price labels in step with
 * each change, and drives payment. Pay flows from payAction() through an optional email temp-user
 * step and paySheet() to payAction(int). That saves four bitmaps on a worker thread, uploads them
 * one after another with a cached upload sign, places the order and opens the pay page. On return,
 * payCheck() polls the order status through mHandler, which moves every result back to the main
 * looper. Row 0 of mDataList is the address row throughout.
 */
package com.cyvatix.idphotohd.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cyvatix.dmadvertisement.DMAdDefine;
import com.cyvatix.dmadvertisement.DMAdvertiseManager;
import com.cyvatix.dmadvertisement.model.DMAdUnit;
import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.MainActivity;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.OrderPrintListModel;
import com.cyvatix.idphotohd.activity.model.PrintAdapter;
import com.cyvatix.idphotohd.activity.model.PrintItem;
import com.cyvatix.idphotohd.activity.model.PrintItemAddress;
import com.cyvatix.idphotohd.activity.model.PrintItemCourier;
import com.cyvatix.idphotohd.activity.model.PrintItemCover;
import com.cyvatix.idphotohd.activity.model.PrintItemList;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.activity.view.DMAlertDialog;
import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.util.COSManager;
import com.cyvatix.idphotohd.util.DMEncryptUtils;
import com.cyvatix.idphotohd.util.DMGsonUtils;
import com.cyvatix.idphotohd.util.DMImageUtils;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.ProjectManager;
import com.cyvatix.idphotohd.util.ReqManager;
import com.cyvatix.idphotohd.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYGoodsItem;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYPlaceOrderModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Handles the back, done and pay buttons through onClick and taps on list rows through
 * onItemClick; both listeners are registered in initEvent().
 */
public class PrintActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageButton mBtnBack;
    private Button mBtnDone;
    private PrintAdapter mPrintAdapter;
    private ListView mListView;
    private Button mBtnPay;
    private TextView mTextViewTip;
    private TextView mTextViewPrice;

    private TextView mTextViewFirstPrice;
    private TextView mTextViewReprintPrice;
    private TextView mTextViewCourierPrice;

    /**
     * Ordered rows shared with the adapter; mType 0 is the address, 1 the courier choice, 2 the
     * chosen size, 3 an extra size and 4 a cover image, and price, product and order code all walk
     * this list by type.
     */
    private List<PrintItem> mDataList;

    /**
     * Set only when an order is placed successfully; payCheck() reads its orderID, so polling must
     * not start before placeOrder has succeeded.
     */
    private PYPlaceOrderModel mOrderModel;
    /**
     * Spinner shown while images upload and the order is placed; the 256 handler and a successful
     * placeOrder dismiss it.
     */
    private KProgressHUD mPlaceHUD;
    /**
     * Spinner shown while the payment result is polled; created on request code 1000 and dismissed
     * by the 1110 and 1929 handlers.
     */
    private KProgressHUD mCheckHUD;
    /**
     * Number of poll retries used so far; placeOrder resets it to 0, and payCheck stops retrying
     * once it reaches 5.
     */
    private int mPayCheckIndex = 0;
    /**
     * Time in milliseconds at which mSign was requested; uploadImageSign reuses the sign for 5000
     * ms after this.
     */
    private long mSignTime = 0;
    private String mSign = "";

    /**
     * On success url is the remote path built in uploadImage (mImgDir plus generated name), which
     * is what placeOrderDataStr sends; on failure it is null.
     */
    public interface UploadPrintImageCallbackListener {
        void callback(boolean ret, String url);
    }

    /**
     * Reports only whether a usable upload sign is now held in mSign.
     */
    public interface UploadImageSignCallbackListener {
        void callback(boolean ret);
    }

    /**************************************************************
     * 监听器
     **************************************************************/
    PrintAdapter.PrintInterface mPrintInterface = new PrintAdapter.PrintInterface() {
        // Reads the count from its string, adds one and writes it back as a string. The minus
        // button is enabled above 1 for the first-size row and above 0 for extra rows; for example
        // an extra row going from 0 to 1 enables its minus button. Totals are then recomputed.
        @Override
        public void printListAdd(int index) {
            PrintItemList printItemList = mDataList.get(index).mPrintItemList;
            int num = Integer.parseInt(printItemList.mNum);
            num++;
            printItemList.mNum = "" + num;
            if (printItemList.mFirstFlag) {
                printItemList.mSubtractFlag = (num > 1);
            } else {
                printItemList.mSubtractFlag = (num > 0);
            }
            mPrintAdapter.notifyDataSetChanged();
            calculatePrice();
        }

        // Never lets a count fall below its floor: 1 for the first-size row, 0 for extra rows. For
        // example an extra row at "0" computes -1, keeps "0" and disables minus; a first-size row
        // at "2" becomes "1" and disables minus.
        @Override
        public void printListSubtract(int index) {
            PrintItemList printItemList = mDataList.get(index).mPrintItemList;
            int num = Integer.parseInt(printItemList.mNum);
            num--;
            if (printItemList.mFirstFlag) {
                if (num >= 1) {
                    printItemList.mNum = "" + num;
                }
                printItemList.mSubtractFlag = (num > 1);
            } else {
                if (num >= 0) {
                    printItemList.mNum = "" + num;
                }
                printItemList.mSubtractFlag = (num > 0);
            }

            mPrintAdapter.notifyDataSetChanged();
            calculatePrice();
        }

        // Only flips the free/urgent flag; calculatePrice, productIDStr and placeOrderDataStr read
        // it to pick the free or urgent courier goods item.
        @Override
        public void courierBtnAction(int index, boolean free) {
            mDataList.get(index).mPrintItemCourier.mFreeFlag = free;
            mPrintAdapter.notifyDataSetChanged();
            calculatePrice();
        }
    };

    /**************************************************************
     * 消息回调
     **************************************************************/
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so worker threads and network callbacks post message codes here
        // instead of touching views directly.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shared failure path used by every upload, order and pay-page error; the null
                // check covers failures reported before the place-order spinner exists, such as
                // the email user-ID step.
                case 256: {
                    if (mPlaceHUD != null) {
                        mPlaceHUD.dismiss();
                    }
                    Toast.makeText(PrintActivity.this, getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                }
                break;

                // Posted by placeOrder with a map holding the placed order model under "model" and
                // a pay type code under "type"; a missing code is treated as a failure.
                case 39321: {
                    HashMap map = (HashMap) msg.obj;
                    PYPlaceOrderModel placeOrderModel = (PYPlaceOrderModel) map.get("model");
                    String typeCode = (String) map.get("type");
                    if (typeCode != null) {
                        // Any type other than "1001" opens the pay page with pay type 1.
                        int payType = typeCode.equals("1001") ? 0 : 1;
                        loadRequest(placeOrderModel, payType);
                    } else {
                        mHandler.sendEmptyMessage(256);
                    }
                }
                break;

                // One poll step; first sent from onActivityResult for request code 1000, then
                // re-sent with a 3 second delay by payCheck while retries remain.
                case 291: {
                    payCheck();
                }
                break;

                // Order reported paid; the dialog cannot be dismissed by tapping outside, and only
                // the positive button leaves for the main screen.
                case 1110: {
                    Log.d("result", "已支付");
                    mCheckHUD.dismiss();
                    new DMAlertDialog(PrintActivity.this).builder()
                            .setTitle(getString(R.string.id_go_main_title))
                            .setMsg(getString(R.string.id_go_main_pay_desc))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.id_cancle), v -> {
                            })
                            .setPositiveButton(getString(R.string.id_ok), v -> {
                                goMain();
                            }).show();
                }
                break;

                // Polling gave up without seeing a paid status; the try block keeps a failure in
                // showing the dialog from crashing the handler.
                case 1929: {
                    Log.d("result", "未支付");
                    try {
                        mCheckHUD.dismiss();
                        new DMAlertDialog(PrintActivity.this).builder()
                                .setTitle(getString(R.string.id_pay_failure_title))
                                .setMsg(getString(R.string.id_pay_failure_desc2))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.id_ok), v -> {
                                }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    };

    /**************************************************************
     * 初始化
     **************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initUI must run before initData because initData writes to the text views and attaches
        // the adapter to the list view; initEvent then registers listeners on the same views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        //UI初始化
        initUI();
        //初始化数据
        initData();
        //初始化事件
        initEvent();

        initAd();
    }

    //UI初始化与设置
    private void initUI() {
        // Only looks up views; the three numbered text views hold the first-copy, reprint and
        // courier price labels filled by calculatePrice.
        mBtnBack = findViewById(R.id.print_button_back);
        mBtnDone = findViewById(R.id.print_button_done);
        mListView = findViewById(R.id.print_list_view);
        mBtnPay = findViewById(R.id.print_button_pay);
        mTextViewTip = findViewById(R.id.print_text_view_tip);
        mTextViewPrice = findViewById(R.id.print_text_view_price);
        mTextViewFirstPrice = findViewById(R.id.print_text_view0);
        mTextViewReprintPrice = findViewById(R.id.print_text_view1);
        mTextViewCourierPrice = findViewById(R.id.print_text_view2);
    }

    //数据初始化
    private void initData() {
        // Sets the configured tip, then overwrites it with a traditional-script conversion when
        // the device uses traditional characters.
        mTextViewTip.setText(IDConfig.getInstance().mConfigData.tipPlaceOrder);
        if (DTUtils.isTraditionalChineseCharacters()) {
            mTextViewTip.setText(ChineseHelper.convertToTraditionalChinese(IDConfig.getInstance().mConfigData.tipPlaceOrder));
        }

        // The size chosen earlier; every row built below is derived from it, so it must be set
        // before this screen opens.
        SizeItem sizeItem = ImageManager.getInstance().mSizeItem;
        List<PrintItem> dataList = new ArrayList<>();
        //地址
        PrintItemAddress printItemAddress = new PrintItemAddress();
        // Placeholder row; with the flag false, payAction refuses to pay until lastAddress or the
        // address editor supplies a real address.
        printItemAddress.mAddressFlag = false;
        dataList.add(new PrintItem(0, printItemAddress));

        //快递
        ProjectManager projectManager = ProjectManager.getInstance();
        String freeID = IDConfig.getInstance().mConfigData.goodsFreeID;
        PYGoodsItem freeItem = projectManager.mGoodsMap.get(freeID);
        String urgentID = IDConfig.getInstance().mConfigData.goodsUrgentID;
        PYGoodsItem urgentItem = projectManager.mGoodsMap.get(urgentID);
        PrintItemCourier printItemCourier = new PrintItemCourier();

        // Labels come from the goods items only when both exist, as name, two spaces, then ppdtype
        // and ppd; otherwise fixed Chinese labels are used. Free courier is preselected either
        // way.
        if (freeItem != null && urgentItem != null) {
            printItemCourier.mFreeFlag = true;
            printItemCourier.mFreeName = freeItem.name_cn + "  " + freeItem.ppdtype + freeItem.ppd;
            printItemCourier.mFreeDesc = freeItem.desc_cn;
            printItemCourier.mUrgentName = urgentItem.name_cn + "  " + urgentItem.ppdtype + urgentItem.ppd;
            printItemCourier.mUrgentDesc = urgentItem.desc_cn;
        } else {
            printItemCourier.mFreeFlag = true;
            printItemCourier.mFreeName = "免费快递";
            printItemCourier.mFreeDesc = "预计3-7天送达";

            printItemCourier.mUrgentName = "加急快递";
            printItemCourier.mUrgentDesc = "预计1-3天送达";
        }


        dataList.add(new PrintItem(1, printItemCourier));

        //selected sizeItem
        PrintItemList printItemList0 = new PrintItemList();
        // The chosen size starts at one copy with minus disabled, since this row's count cannot
        // drop below 1.
        printItemList0.mFirstFlag = true;
        printItemList0.mTitle = sizeItem.name;
        printItemList0.mSubTitle = "(" + sizeItem.getSizeStr() + ")";
        printItemList0.mDesc = "一版" + sizeItem.num + "张";
        printItemList0.mSubtractFlag = false;
        printItemList0.mNum = "1";
        printItemList0.mSizeItem = sizeItem;
        dataList.add(new PrintItem(2, printItemList0));

        //list sizeItem
        boolean canBuyFlag = false;

        // Extra sizes are offered only when the chosen size's name appears in mSizeList0 or
        // mSizeList1; otherwise only the first-size row is added.
        for (SizeItem sizeItem0 : projectManager.mSizeList0) {
            if (sizeItem0.name.equals(sizeItem.name)) {
                canBuyFlag = true;
                break;
            }
        }
        for (SizeItem sizeItem0 : projectManager.mSizeList1) {
            if (sizeItem0.name.equals(sizeItem.name)) {
                canBuyFlag = true;
                break;
            }
        }

        if (canBuyFlag) {
            // Only mSizeList0 sizes other than the chosen one whose width/height ratio is not
            // larger are listed. For example with a chosen ratio of 33/48 ≈ 0.688, a 35/53 ≈ 0.660
            // size is listed and a 25/35 ≈ 0.714 size is not.
            float ratio = Float.parseFloat(sizeItem.width) / Float.parseFloat(sizeItem.height);
            List<PrintItem> printSizeList = new ArrayList<>();
            for (SizeItem sizeItem0 : projectManager.mSizeList0) {
                if (!sizeItem0.name.equals(sizeItem.name)) {
                    float sizeRatio = Float.parseFloat(sizeItem0.width) / Float.parseFloat(sizeItem0.height);
                    if (ratio >= sizeRatio) {
                        PrintItemList printItemList1 = new PrintItemList();
                        printItemList1.mTitle = sizeItem0.name;
                        printItemList1.mSubTitle = "(" + sizeItem0.getSizeStr() + ")";
                        printItemList1.mDesc = "一版" + sizeItem0.num + "张";
                        printItemList1.mSubtractFlag = false;
                        // When isPrintAll is "1", every extra size starts at one copy with minus
                        // enabled; otherwise extra sizes start at zero.
                        if (IDConfig.getInstance().mConfigData.isPrintAll.equals("1")) {
                            printItemList1.mNum = "1";
                            printItemList1.mSubtractFlag = true;
                        } else {
                            printItemList1.mNum = "0";
                        }

                        printItemList1.mSizeItem = sizeItem0;
                        printSizeList.add(new PrintItem(3, printItemList1));
                    }
                }
            }

            // Marks position within the group: 1 for the first row, 3 for the last and 2 between,
            // so three rows get 1, 2, 3. A lone extra row is left with whatever mImgIndex it was
            // created with.
            if (printSizeList.size() > 1) {
                for (int i = 0; i < printSizeList.size(); i++) {
                    PrintItem printItem3 = printSizeList.get(i);
                    if (i == 0) {
                        printItem3.mPrintItemList.mImgIndex = 1;
                    } else if (i == printSizeList.size() - 1) {
                        printItem3.mPrintItemList.mImgIndex = 3;
                    } else {
                        printItem3.mPrintItemList.mImgIndex = 2;
                    }
                }
            }
            dataList.addAll(printSizeList);
        }
        //封面
        int[] coverDrawables = new int[]{R.drawable.print_cover0,
                R.drawable.print_cover1,
                R.drawable.print_cover2,
                R.drawable.print_cover3
        };

        // Cover rows carry only an image id; no price, product or order code reads type 4 rows.
        for (int i = 0; i < coverDrawables.length; i++) {
            PrintItemCover printItemCover = new PrintItemCover();
            printItemCover.mImageID = coverDrawables[i];
            dataList.add(new PrintItem(4, printItemCover));
        }

        mDataList = dataList;
        // The adapter gets mPrintInterface after setAdapter; the plus, minus and courier callbacks
        // above edit mDataList in place and then refresh the adapter.
        mPrintAdapter = new PrintAdapter(this, 0, mDataList);
        mListView.setAdapter(mPrintAdapter);
        mPrintAdapter.mPrintInterface = mPrintInterface;

        // Replaces the placeholder at row 0 with the last saved address when one is returned; the
        // price below is computed without waiting for this request.
        ReqManager.getInstance().lastAddress((ret, model) -> {
            if (ret) {
                mDataList.remove(0);
                PrintItemAddress newAddress = new PrintItemAddress();
                newAddress.mAddressFlag = true;
                newAddress.mName = model.userName;
                newAddress.mPhone = model.phone;
                newAddress.mAddress = model.province + model.city + model.district + model.address;
                newAddress.mAddressID = model.addressID;
                mDataList.add(0, new PrintItem(0, newAddress));
                mPrintAdapter.notifyDataSetChanged();
            }
        });

        // First totals for the default state: one copy of the chosen size, free courier and any
        // extra sizes preselected by isPrintAll.
        calculatePrice();
    }

    //事件初始化与设置
    private void initEvent() {
        //返回
        mBtnBack.setOnClickListener(this);
        // This activity handles clicks for all three buttons and dispatches on the view id in
        // onClick.
        mBtnDone.setOnClickListener(this);
        mBtnPay.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Requests the "print_banner" banner placed at the top centre of print_ad_bg; both outcomes
     * are only logged, so the screen works the same without an ad.
     */
    private void initAd() {
        RelativeLayout rl_bg = findViewById(R.id.print_ad_bg);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        DMAdvertiseManager.sharedInstance().presentBannerAd("print_banner", this, rl_bg, params, -1, -1, 2, new DMAdDefine.AdvertiseListener() {
            @Override
            public void successBlock(DMAdUnit unit) {
                Log.i("DMAdvertisement", "successBlock: banner 01 yes");

            }
            @Override
            public void failureBlock(String errorMsg) {
                Log.i("DMAdvertisement", "failureBlock: 01 - " + errorMsg);
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the address row (position 0) reacts; request code 500 makes onActivityResult reload
        // the last saved address afterwards.
        if (position == 0) {
            startActivityForResult(new Intent(this, EditAddressActivity.class), 500);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Ids other than the three buttons are ignored.
        if (id == R.id.print_button_back) {
            backAction();
        } else if (id == R.id.print_button_pay) {
            payAction();
        } else if (id == R.id.print_button_done) {
            doneAction();
        }
    }

    /**************************************************************
     * 按钮单击事件
     **************************************************************/
    private void backAction() {
        Log.d("action", "back");
        // Leaves without confirmation, discarding any row counts chosen here.
        finish();
    }

    /**
     * Asks before leaving for the main screen; cancel only closes the dialog.
     */
    private void doneAction() {
        Log.d("action", "done");
        new DMAlertDialog(this).builder()
                .setTitle(getString(R.string.id_go_main_title))
                .setMsg(getString(R.string.id_go_main_desc))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.id_cancle), v -> {
                })
                .setPositiveButton(getString(R.string.id_ok), v -> {
                    goMain();
                }).show();
    }

    /**
     * NEW_TASK with CLEAR_TASK starts the main screen as the root of a fresh task, removing this
     * screen and those below it; if starting it throws, this screen just finishes.
     */
    private void goMain() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Payment needs a loaded address first. A user with mUserIDType 0 and no temp ID must have a
     * cached email, which is exchanged for a temp user ID stored on UserIDManager before the pay
     * sheet opens; an empty email only shows a tip. Everyone else goes straight to paySheet.
     */
    private void payAction() {
        Log.d("action", "pay");
        if (!mDataList.get(0).mPrintItemAddress.mAddressFlag) {
            Toast.makeText(this, getString(R.string.id_please_fill_address_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        UserIDManager userIDManager = UserIDManager.getInstance();
        if (userIDManager.mUserIDType == 0 && userIDManager.mTempUserIDFlag == 0) {
            String email = userIDManager.getEmailCacheInfo();
            if (email.equals("")) {
                Toast.makeText(this, getString(R.string.id_please_fill_email), Toast.LENGTH_SHORT).show();
            } else {
                userIDManager.emailUserID(email, new UserIDManager.EmailUserIDInterface() {
                    @Override
                    public void callback(boolean ret, String tempUserID) {
                        if (ret) {
                            UserIDManager.getInstance().mTempUserIDFlag = 1;
                            UserIDManager.getInstance().mTempUserID = tempUserID;
                            paySheet();
                        } else {
                            mHandler.sendEmptyMessage(256);
                        }
                    }
                });
            }
        } else {
            paySheet();
        }
    }

    /**
     * The installed-WeChat check only changes which option is listed first; in both orders the
     * id_pay_wx option leads to payAction(0) and id_pay_ali to payAction(1), and cancel does
     * nothing.
     */
    private void paySheet() {
        Log.d("print", "payAction: productID - " + productIDStr());
        if (DTUtils.checkWeChatInstalled()) {
            new AlertView.Builder().setContext(this)
                    .setStyle(AlertView.Style.ActionSheet)
                    .setTitle(getString(R.string.id_pay_method))
                    .setMessage(null)
                    .setCancelText(getString(R.string.id_pay_cancle))
                    .setOthers(new String[]{getString(R.string.id_pay_wx), getString(R.string.id_pay_ali)})
                    .setOnItemClickListener((o, position) -> {
                        if (position == 0) {
                            payAction(0);
                        } else if (position == 1) {
                            payAction(1);
                        }
                    }).build().show();
        } else {
            new AlertView.Builder().setContext(this)
                    .setStyle(AlertView.Style.ActionSheet)
                    .setTitle(getString(R.string.id_pay_method))
                    .setMessage(null)
                    .setCancelText(getString(R.string.id_pay_cancle))
                    .setOthers(new String[]{getString(R.string.id_pay_ali), getString(R.string.id_pay_wx)})
                    .setOnItemClickListener((o, position) -> {
                        if (position == 0) {
                            payAction(1);
                        } else if (position == 1) {
                            payAction(0);
                        }
                    }).build().show();
        }
    }

    //商品ID与数量，格式 "goodsID:num,goodsID:num"
    private String productIDStr() {
        // Starts with the basic goods item at quantity 1, then walks the rows in list order: the
        // courier row (index 1) adds the free or urgent item, the first-size row adds its count,
        // and extra rows add theirs only when above zero. For example basic B, free courier F,
        // first size S at 2 and extra E at 1 give "B:1,F:1,S:2,E:1".
        StringBuilder stringBuilder = new StringBuilder();

        //获取product
        HashMap<String, PYGoodsItem> goodsMap = ProjectManager.getInstance().mGoodsMap;
        PYGoodsItem basicGoodsItem = goodsMap.get(IDConfig.getInstance().mConfigData.goodsBasicID);
        PYGoodsItem freeGoodsItem = goodsMap.get(IDConfig.getInstance().mConfigData.goodsFreeID);
        PYGoodsItem urgentGoodsItem = goodsMap.get(IDConfig.getInstance().mConfigData.goodsUrgentID);

        if (basicGoodsItem != null) {
            stringBuilder.append(basicGoodsItem.goodsID);
            stringBuilder.append(":1,");
        }

        for (PrintItem printItem : mDataList) {
            if (printItem.mType == 1) {
                if (printItem.mPrintItemCourier.mFreeFlag) {
                    if (freeGoodsItem != null) {
                        stringBuilder.append(freeGoodsItem.goodsID);
                        stringBuilder.append(":1,");
                    }
                } else {
                    if (urgentGoodsItem != null) {
                        stringBuilder.append(urgentGoodsItem.goodsID);
                        stringBuilder.append(":1,");
                    }
                }
            }
            if (printItem.mType == 2) {
                PrintItemList printItemList = printItem.mPrintItemList;
                int num = Integer.parseInt(printItemList.mNum);
                stringBuilder.append(printItemList.mSizeItem.goodsID);
                stringBuilder.append(":");
                stringBuilder.append(num);
                stringBuilder.append(",");
            }
            if (printItem.mType == 3) {
                PrintItemList printItemList = printItem.mPrintItemList;
                int num = Integer.parseInt(printItemList.mNum);
                if (num > 0) {
                    stringBuilder.append(printItemList.mSizeItem.goodsID);
                    stringBuilder.append(":");
                    stringBuilder.append(num);
                    stringBuilder.append(",");
                }
            }
        }

        // Drops the trailing comma left by the last appended item.
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * Type 0 pays through WeChat and 1 through Alipay; the matching app must be installed before
     * the spinner is shown and work starts.
     */
    private void payAction(int type) {
        if (type == 0) {
            //校验微信是否安装
            if (!DTUtils.checkWeChatInstalled()) {
                Toast.makeText(this, getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (type == 1) {
            //校验支付宝是否安装
            if (!DTUtils.checkAliPayInstalled()) {
                Toast.makeText(this, getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        mPlaceHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.id_pay_place_order))
                .setDimAmount(0.5f);
        mPlaceHUD.show();

        // Saving and uploading run off the main thread; results come back to the UI only through
        // mHandler or placeOrder's callback.
        new Thread(() -> {
            ImageManager imageManager = ImageManager.getInstance();
            // Four files are written: the result at full size as JPEG, the result scaled to half
            // width and height as JPEG, the camera bitmap as JPEG and the edit bitmap as PNG. Any
            // failed save ends in the 256 failure message.
            boolean ret0 = DTUtils.imageSave(".idPhoto_print_original_result", imageManager.mBitmapResult, Bitmap.CompressFormat.JPEG);
            boolean ret1 = DTUtils.imageSave(".idPhoto_print_small_result", DMImageUtils.scale(imageManager.mBitmapResult, 0.5f, 0.5f), Bitmap.CompressFormat.JPEG);
            boolean ret2 = DTUtils.imageSave(".idPhoto_print_original_JPG", imageManager.mBitmapCamera, Bitmap.CompressFormat.JPEG);
            boolean ret3 = DTUtils.imageSave(".idPhoto_print_original_PNG", imageManager.mBitmapEdit, Bitmap.CompressFormat.PNG);

            if (ret0 && ret1 && ret2 && ret3) {
                // Uploads run strictly one after another, each starting only after the previous
                // one succeeds. The list order A to D is what placeOrderDataStr reads by index 0
                // to 3 as imgUrlBig, imgUrlSmall, imgUrlJpg and imgUrlPng, and type 1 on the last
                // upload gives it a .png name.
                uploadImage(".idPhoto_print_original_result", 0, (retA, urlA) -> {
                    if (retA) {
                        uploadImage(".idPhoto_print_small_result", 0, (retB, urlB) -> {
                            if (retB) {
                                uploadImage(".idPhoto_print_original_JPG", 0, (retC, urlC) -> {
                                    if (retC) {
                                        uploadImage(".idPhoto_print_original_PNG", 1, (retD, urlD) -> {
                                            if (retD) {
                                                ArrayList<String> list = new ArrayList<>();
                                                list.add(urlA);
                                                list.add(urlB);
                                                list.add(urlC);
                                                list.add(urlD);
                                                placeOrder(list, type);
                                            } else {
                                                mHandler.sendEmptyMessage(256);
                                            }
                                        });
                                    } else {
                                        mHandler.sendEmptyMessage(256);
                                    }
                                });
                            } else {
                                mHandler.sendEmptyMessage(256);
                            }
                        });
                    } else {
                        mHandler.sendEmptyMessage(256);
                    }
                });
            } else {
                mHandler.sendEmptyMessage(256);
            }
        }).start();
    }

    /**
     * The remote path is mImgDir plus a fresh name from imageName, while the local path is looked
     * up by the same file name the image was saved under. A sign is ensured before the upload, and
     * success reports the remote path, not a full URL.
     */
    private void uploadImage(String name, int type, UploadPrintImageCallbackListener listener) {
        String imageName = imageName(name, type);
        String imagePath = COSManager.getInstance().mImgDir + imageName;
        String localPath = DTUtils.imageReadFilePath(name);
        Log.e("print", "payAction: " + localPath);

        uploadImageSign(imagePath, retA -> {
            if (retA) {
                COSManager.getInstance().uploadImage(this, mSign, imagePath, localPath, retB -> {
                    if (retB) {
                        listener.callback(true, imagePath);
                    } else {
                        listener.callback(false, null);
                    }
                });
            } else {
                listener.callback(false, null);
            }
        });
    }

    /**
     * Each random part lies in 100 to 998 because nextInt(899) returns 0 to 898. For example time
     * 1000, 150 and 200 hash the text "1350" plus the file name, so different triples with the
     * same sum give the same input.
     */
    private String imageName(String name, int type) {
        long time = System.currentTimeMillis();
        Random random = new Random();
        int number0 = 100 + random.nextInt(899);
        int number1 = 100 + random.nextInt(899);

        // 时间戳与两个随机数先相加，再拼接文件名
        String imageName = DMEncryptUtils.encryptMD5ToString(time + number0 + number1 + name).toLowerCase();
        if (type == 0) {
            imageName = imageName + ".jpg";
        } else {
            imageName = imageName + ".png";
        }
        return imageName;
    }

    /**
     * A sign fetched in the last 5000 ms is reused without a request. For example a sign fetched
     * at t=10000 is reused for an upload at 13000 and refetched at 15001. The stored time is the
     * one captured before the request was sent.
     */
    private void uploadImageSign(String imagePath, UploadImageSignCallbackListener listener) {
        long time = System.currentTimeMillis();
        if (mSign.equals("") || time > (mSignTime + 5000)) {
            ReqManager.getInstance().idUploadSign(imagePath, (ret, model) -> {
                if (ret) {
                    mSignTime = time;
                    mSign = model.data;
                    listener.callback(true);
                } else {
                    listener.callback(false);
                }
            });
        } else {
            listener.callback(true);
        }
    }

    /**
     * Builds the order JSON and recomputes the product string from the rows as they are now; the
     * address id comes from row 0. On success the model and a reset poll counter are stored before
     * the handler opens the pay page.
     */
    private void placeOrder(ArrayList<String> list, int type) {
        String data = placeOrderDataStr(list);
        String addressID = mDataList.get(0).mPrintItemAddress.mAddressID;
        PYManager.getInstance().pyPlaceOrder(type, productIDStr(), true, addressID, data, (ret, model) -> {
            if (ret) {
                mOrderModel = model;
                mPayCheckIndex = 0;
                mPlaceHUD.dismiss();

                HashMap map = new HashMap();
                map.put("model", model);
                // "1001" marks WeChat. The handler maps it back to pay type 0 and anything else to
                // pay type 1.
                if (type == 0) {
                    map.put("type", "1001");
                } else {
                    map.put("type", "1002");
                }

                Message msg = new Message();
                msg.what = 39321;
                msg.obj = map;
                mHandler.sendMessage(msg);
            } else {
                mHandler.sendEmptyMessage(256);
            }
        });
    }

    /**
     * The four image paths go in by list index; isWhiteBG is "1" only when mResultColor is 0, and
     * the print size comes from config.
     */
    private String placeOrderDataStr(ArrayList<String> list) {
        Map orderData = new HashMap();
        orderData.put("version", "1");
        orderData.put("imgUrlBig", list.get(0));
        orderData.put("imgUrlSmall", list.get(1));
        orderData.put("imgUrlJpg", list.get(2));
        orderData.put("imgUrlPng", list.get(3));
        orderData.put("printWidth", IDConfig.getInstance().mConfigData.printSizeWidth);
        orderData.put("printHeight", IDConfig.getInstance().mConfigData.printSizeHeight);
        orderData.put("isWhiteBG", ImageManager.getInstance().mResultColor == 0 ? "1" : "0");

        List<Map> lists = new ArrayList<>();
        //获取product
        HashMap<String, PYGoodsItem> goodsMap = ProjectManager.getInstance().mGoodsMap;
        PYGoodsItem basicGoodsItem = goodsMap.get(IDConfig.getInstance().mConfigData.goodsBasicID);
        PYGoodsItem freeGoodsItem = goodsMap.get(IDConfig.getInstance().mConfigData.goodsFreeID);
        PYGoodsItem urgentGoodsItem = goodsMap.get(IDConfig.getInstance().mConfigData.goodsUrgentID);

        // The first-size line price includes the basic item once, extra lines do not. For example
        // basic ppd 10, size ppd 5 and count 2 give "20.00"; an extra size with ppd 8 and count 3
        // gives "24.00". A first-size line is skipped when either goods item is missing.
        for (PrintItem printItem : mDataList) {
            if (printItem.mType == 2) {
                PrintItemList printItemList = printItem.mPrintItemList;
                PYGoodsItem checkedGoodsItem = goodsMap.get(printItemList.mSizeItem.goodsID);
                if (checkedGoodsItem != null && basicGoodsItem != null) {
                    OrderPrintListModel model = new OrderPrintListModel();
                    model.isUrgent = "0";
                    model.title = checkedGoodsItem.name_cn + "排版照";
                    model.number = printItemList.mNum;
                    model.imgUrlBig = "";
                    model.imgUrlSmall = "";
                    float price = Float.parseFloat(checkedGoodsItem.ppd) * Integer.parseInt(printItemList.mNum) + Float.parseFloat(basicGoodsItem.ppd);
                    model.priceType = "¥";
                    model.priceNum = String.format("%.2f", price);
                    model.goodsID = printItemList.mSizeItem.goodsID;
                    model.printNum = String.valueOf(printItemList.mSizeItem.num);
                    model.sizeWidth = printItemList.mSizeItem.width;
                    model.sizeHeight = printItemList.mSizeItem.height;
                    lists.add(model.getMap());
                }
            }
            if (printItem.mType == 3) {
                PrintItemList printItemList = printItem.mPrintItemList;
                int value = Integer.parseInt(printItemList.mNum);
                if (value > 0) {
                    PYGoodsItem checkedGoodsItem = goodsMap.get(printItemList.mSizeItem.goodsID);
                    if (checkedGoodsItem != null) {
                        OrderPrintListModel model = new OrderPrintListModel();
                        model.isUrgent = "0";
                        model.title = checkedGoodsItem.name_cn + "排版照";
                        model.number = printItemList.mNum;
                        model.imgUrlBig = "";
                        model.imgUrlSmall = "";
                        float price = Float.parseFloat(checkedGoodsItem.ppd) * value;
                        model.priceType = "¥";
                        model.priceNum = String.format("%.2f", price);
                        model.goodsID = printItemList.mSizeItem.goodsID;
                        model.printNum = String.valueOf(printItemList.mSizeItem.num);
                        model.sizeWidth = printItemList.mSizeItem.width;
                        model.sizeHeight = printItemList.mSizeItem.height;
                        lists.add(model.getMap());
                    }
                }
            }
        }

        // Courier lines are added in a second pass, so in the order data they follow every print
        // line, whereas productIDStr lists the courier before the sizes.
        for (PrintItem printItem : mDataList) {
            if (printItem.mType == 1) {
                if (printItem.mPrintItemCourier.mFreeFlag) {
                    if (freeGoodsItem != null) {
                        OrderPrintListModel model = new OrderPrintListModel();
                        model.isUrgent = "1";
                        model.goodsID = freeGoodsItem.goodsID;
                        model.title = freeGoodsItem.name_cn;
                        float price = Float.parseFloat(freeGoodsItem.ppd);
                        model.priceType = "¥";
                        model.priceNum = String.format("%.2f", price);
                        lists.add(model.getMap());
                    }
                } else {
                    if (urgentGoodsItem != null) {
                        OrderPrintListModel model = new OrderPrintListModel();
                        model.isUrgent = "1";
                        model.goodsID = urgentGoodsItem.goodsID;
                        model.title = urgentGoodsItem.name_cn;
                        float price = Float.parseFloat(urgentGoodsItem.ppd);
                        model.priceType = "¥";
                        model.priceNum = String.format("%.2f", price);
                        lists.add(model.getMap());
                    }
                }
            }
        }

        orderData.put("data", lists);

        String json = DMGsonUtils.toJson(orderData);
        Log.e("print", "placeOrder: json - " + json);
        return json;
    }

    //加载H5
    private void loadRequest(PYPlaceOrderModel model, int payType) {
        try {
            PYManager.getInstance().pyLoadRequest(PrintActivity.this, 1000, payType, model.jumpurl, ret -> {
                if (!ret) {
                    mHandler.sendEmptyMessage(256);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(256);
        }
    }

    //查询支付结果
    private void payCheck() {
        // Status 2 counts as paid. Any other status and a failed query are treated alike: up to 5
        // retries 3 seconds apart, so at most six queries in about 15 seconds before the 1929
        // message.
        PYManager.getInstance().pyQueryOrderDetailBuy(mOrderModel.orderID + "", false, (ret, model) -> {
            if (ret) {
                Log.d("pyQueryOrderDetailBuy", "YES");
                if (model.status == 2) {
                    Log.d("pyQueryOrderDetail", "已支付");
                    mHandler.sendEmptyMessage(1110);
                } else {
                    Log.d("pyQueryOrderDetailBuy", "未支付");
                    if (mPayCheckIndex < 5) {
                        mPayCheckIndex++;
                        mHandler.sendEmptyMessageDelayed(291, 3000);
                    } else {
                        mHandler.sendEmptyMessage(1929);
                    }
                }
            } else {
                Log.d("pyQueryOrderDetailBuy", "NO");
                if (mPayCheckIndex < 5) {
                    mPayCheckIndex++;
                    mHandler.sendEmptyMessageDelayed(291, 3000);
                } else {
                    mHandler.sendEmptyMessage(1929);
                }
            }
        });
    }

    //计算价格
    private void calculatePrice() {
        // The total is basic ppd plus courier ppd plus first-size ppd times its count plus each
        // extra's ppd times its count. For example basic 10, free courier 0, size 5 at count 2 and
        // one extra at 8 give "¥ 28.00". The labels show first copy 15 (basic plus one size) and
        // reprints 13 over 2 sheets (5 for the second first-size copy plus 8).
        HashMap<String, PYGoodsItem> goodsMap = ProjectManager.getInstance().mGoodsMap;
        PYGoodsItem basicGoodsItem = goodsMap.get(IDConfig.getInstance().mConfigData.goodsBasicID);
        PYGoodsItem freeGoodsItem = goodsMap.get(IDConfig.getInstance().mConfigData.goodsFreeID);
        PYGoodsItem urgentGoodsItem = goodsMap.get(IDConfig.getInstance().mConfigData.goodsUrgentID);
        float price = 0.f;
        if (basicGoodsItem != null) {
            price += Float.parseFloat(basicGoodsItem.ppd);
        }

        int reprintCount = 0;
        float reprintPrice = 0.f;
        for (PrintItem printItem : mDataList) {
            if (printItem.mType == 1) {
                if (printItem.mPrintItemCourier.mFreeFlag) {
                    if (freeGoodsItem != null) {
                        float tempPrice = Float.parseFloat(freeGoodsItem.ppd);
                        price += tempPrice;
                        // Labels use %.0f and are rounded to whole yuan, while the total below
                        // keeps two decimals. mTextViewCourierPrice is set only when the matching goods item
                        // exists.
                        mTextViewCourierPrice.setText(String.format("快递: ¥ %.0f", tempPrice));
                    }
                } else {
                    if (urgentGoodsItem != null) {
                        float tempPrice = Float.parseFloat(urgentGoodsItem.ppd);
                        price += tempPrice;
                        mTextViewCourierPrice.setText(String.format("快递: ¥ %.0f", tempPrice));
                    }
                }
            }
            if (printItem.mType == 2) {
                PrintItemList printItemList = printItem.mPrintItemList;
                PYGoodsItem checkedGoodsItem = goodsMap.get(printItemList.mSizeItem.goodsID);
                if (checkedGoodsItem != null && basicGoodsItem != null) {
                    float sizePrice = Float.parseFloat(checkedGoodsItem.ppd);
                    int num = Integer.parseInt(printItemList.mNum);

                    float tempPrice = (sizePrice * num);
                    price += tempPrice;
                    float displayPrice = (Float.parseFloat(basicGoodsItem.ppd) + Float.parseFloat(checkedGoodsItem.ppd));
                    mTextViewFirstPrice.setText(String.format("首版: ¥ %.0f", displayPrice));

                    if (num > 1) {
                        reprintCount += (num - 1);
                        // tempPrice minus sizePrice equals sizePrice times (num - 1), the cost of
                        // copies beyond the first.
                        reprintPrice += (tempPrice - sizePrice);
                    }
                }
            }
            if (printItem.mType == 3) {
                PrintItemList printItemList = printItem.mPrintItemList;
                int value = Integer.parseInt(printItemList.mNum);
                if (value > 0) {
                    // The sheet count grows even when the goods item is missing, but only a found
                    // item adds to the reprint price and the total.
                    reprintCount += value;
                    PYGoodsItem checkedGoodsItem = goodsMap.get(printItemList.mSizeItem.goodsID);
                    if (checkedGoodsItem != null) {
                        float tempPrice = (Float.parseFloat(checkedGoodsItem.ppd) * value);
                        price += tempPrice;
                        reprintPrice += tempPrice;
                    }
                }
            }
        }

        // The reprint label is rewritten on every call, so it shows 0 with 0 sheets when nothing
        // extra is chosen.
        mTextViewReprintPrice.setText(String.format("加印: ¥ %.0f(%d版)", reprintPrice, reprintCount));

        mTextViewPrice.setText(String.format("¥ %.2f", price));

        // Converts the three labels after they are set; the total holds only a symbol and digits,
        // so it is left as is.
        if (DTUtils.isTraditionalChineseCharacters()) {
            mTextViewFirstPrice.setText(ChineseHelper.convertToTraditionalChinese(mTextViewFirstPrice.getText().toString()));
            mTextViewReprintPrice.setText(ChineseHelper.convertToTraditionalChinese(mTextViewReprintPrice.getText().toString()));
            mTextViewCourierPrice.setText(ChineseHelper.convertToTraditionalChinese(mTextViewCourierPrice.getText().toString()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 500 reloads the last address whatever the result code, replacing row 0 only when
        // the request succeeds. Request 1000 shows the check spinner and starts polling with
        // message 291.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 500) {
            ReqManager.getInstance().lastAddress((ret, model) -> {
                if (ret) {
                    mDataList.remove(0);

                    PrintItemAddress printItemAddress = new PrintItemAddress();
                    printItemAddress.mAddressFlag = true;
                    printItemAddress.mName = model.userName;
                    printItemAddress.mPhone = model.phone;
                    printItemAddress.mAddress = model.province + model.city + model.district + model.address;
                    printItemAddress.mAddressID = model.addressID;
                    mDataList.add(0, new PrintItem(0, printItemAddress));
                    mPrintAdapter.notifyDataSetChanged();
                }
            });
        } else if (requestCode == 1000) {
            try {
                mCheckHUD = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.id_pay_check))
                        .setDimAmount(0.5f);
                mCheckHUD.show();
                mHandler.sendEmptyMessage(291);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
