/*
 * Shows the finished ID photo beside a print-sheet preview and lets the user go home, rate the
 * app, open printing or save the images, where saving may first require a paid order. onCreate
 * builds the two preview views, loads a copy of the shared result bitmap from ImageManager,
 * renders the print layout, wires the buttons and requests a banner ad. Saving branches on the
 * stored "getApp" preference into a direct local save, SaveActivity, or an email-registration and
 * payment flow. Worker threads and asynchronous callbacks report back only by posting numeric
 * codes to mHandler, which runs on the main looper and drives the progress HUDs, order placement,
 * payment polling and the final gallery save. The current order is carried between these steps in
 * mLocalOrderItem and mOrderModel.
 */
package com.cyvatix.idphotohd.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.cyvatix.idphotohd.activity.model.OrderLocalItem;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.activity.view.DMAlertDialog;
import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.util.DMAdaptScreenUtils;
import com.cyvatix.idphotohd.util.DMAlertFillDialog;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.LocalOrderUtil;
import com.cyvatix.idphotohd.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYPlaceOrderModel;

import java.util.HashMap;

/**
 * Takes its input from the ImageManager, IDConfig, UserIDManager and LocalOrderUtil singletons
 * rather than from its Intent, and routes the clicks of its five buttons through onClick.
 */
public class ResultActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton mBtnBack;
    private Button mBtnDone;
    private RelativeLayout mBtnGoodBG;
    private Button mBtnGood;
    private Button mBtnSave;
    private Button mBtnPrint;

    private LinearLayout mBGBtnSave;
    private RelativeLayout mBGSaveTip;
    private LinearLayout mResultPreviewBG;
    private ImageView mImgViewSmall;
    private ImageView mImgViewPrint;

    /**
     * Separate HUDs for saving, placing an order and checking payment, so each handler code
     * dismisses only the HUD its own step created; each must be created before its dismiss code is
     * handled.
     */
    private KProgressHUD mSaveHUD;
    private KProgressHUD mPlaceHUD;
    private KProgressHUD mCheckHUD;

    /**
     * Immutable ARGB_8888 copy of ImageManager's result, shown in the small preview and used as
     * the source for the print layout.
     */
    private Bitmap mBitmapResult;

    private TextView mTextViewSaveTitle;
    private TextView mTextViewSaveDesc;
    private TextView mTextViewPrintTitle;
    private TextView mTextViewPrintDesc;

    /**
     * Set only when pyPlaceOrder succeeds (code 39320); payCheck reads its orderID, so polling
     * must not start before an order has been placed.
     */
    private PYPlaceOrderModel mOrderModel;
    /**
     * Time of the last rating-button press; 0 means no press yet, and onActivityResult then treats
     * the return from the market as not rated.
     */
    private long mGoodMills = 0;
    /**
     * Number of payment re-queries made for the current order; reset to 0 when an order is placed
     * and limited to 5 retries in payCheck.
     */
    private int mPayCheckIndex = 0;

    /**
     * Order record from the latest successful localOrderSave; later steps update its order ID and
     * paid flag, so they rely on a save having succeeded first.
     */
    private OrderLocalItem mLocalOrderItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // initUI must run before initData, because initData puts bitmaps into the preview image
        // views that initUI creates.
        initUI();
        initData();
        initEvent();
        initAd();
    }

    //region  init
    private void initUI() {
        mBtnBack = findViewById(R.id.result_button_back);
        mBtnDone = findViewById(R.id.result_button_done);
        mBtnGoodBG = findViewById(R.id.result_good_bg);
        mBtnGood = findViewById(R.id.result_button_good);
        mBtnSave = findViewById(R.id.result_button_save);
        mBtnPrint = findViewById(R.id.result_button_print);

        mBGBtnSave = findViewById(R.id.result_btn_save_bg);
        mBGSaveTip = findViewById(R.id.result_tip_save_success);

        mResultPreviewBG = findViewById(R.id.result_preview_bg);

        SizeItem sizeItem = ImageManager.getInstance().mSizeItem;
        int imgHeight = DMAdaptScreenUtils.pt2Px(207.0f);
        // The small preview is a fixed 207pt tall and its width keeps the ID size's width:height
        // ratio; e.g. if 207pt maps to 621px and the size is 35x45, width = 621 / 45 * 35 = 483px.
        // The size strings must parse as integers or parseInt throws.
        int imgWidth = (int)((((float)imgHeight) / Integer.parseInt(sizeItem.height)) * Integer.parseInt(sizeItem.width));
        mImgViewSmall = new ImageView(this);
        mImgViewSmall.setLayoutParams(new LinearLayout.LayoutParams(imgWidth, imgHeight));
        mResultPreviewBG.addView(mImgViewSmall);

        // The print preview reuses the same height with a fixed 102:152 ratio; with a 621px height
        // this gives (621 / 152) * 102 = 416.7, truncated to 416px.
        imgWidth = (int)((imgHeight / 152.0f) * 102.0f);
        mImgViewPrint = new ImageView(this);
        LinearLayout.LayoutParams paramsIMG = new LinearLayout.LayoutParams(imgWidth, imgHeight);
        // Start margin separates the print preview from the small preview inside the same
        // container.
        paramsIMG.setMarginStart(DMAdaptScreenUtils.pt2Px(22.0f));
        mImgViewPrint.setLayoutParams(paramsIMG);
        mResultPreviewBG.addView(mImgViewPrint);

        SharedPreferences preferencesGetApp = getSharedPreferences("getApp", Activity.MODE_PRIVATE);
        // The "getApp" mode defaults to 3 when unset; only modes 2 and 4 can show the rating
        // button, and only until handler code 769 has stored the "freeGood" flag.
        int getSelect = preferencesGetApp.getInt("getApp", 3);
        if (getSelect == 2 || getSelect == 4) {
            SharedPreferences preferencesFreeGood = getSharedPreferences("freeGood", Activity.MODE_PRIVATE);
            boolean freeGood = preferencesFreeGood.getBoolean("freeGood", false);
            if (!freeGood) {
                mBtnGoodBG.setVisibility(View.VISIBLE);
            } else {
                mBtnGoodBG.setVisibility(View.INVISIBLE);
            }
        } else {
            mBtnGoodBG.setVisibility(View.INVISIBLE);
        }

        // config
        mTextViewSaveTitle = findViewById(R.id.result_text_view_save_title);
        mTextViewSaveDesc = findViewById(R.id.result_text_view_save_desc);
        mTextViewPrintTitle = findViewById(R.id.result_text_view_print_title);
        mTextViewPrintDesc = findViewById(R.id.result_text_view_print_desc);

        // The four tip texts come from IDConfig's config data rather than from string resources.
        mTextViewSaveTitle.setText(IDConfig.getInstance().mConfigData.resultTip0);
        mTextViewSaveDesc.setText(IDConfig.getInstance().mConfigData.resultTip1);
        mTextViewPrintTitle.setText(IDConfig.getInstance().mConfigData.resultTip2);
        mTextViewPrintDesc.setText(IDConfig.getInstance().mConfigData.resultTip3);

        if (DTUtils.isTraditionalChineseCharacters()) {
            // The texts set just above are read back and converted in place, so this block must
            // stay after those setText calls.
            mTextViewSaveTitle.setText(ChineseHelper.convertToTraditionalChinese(mTextViewSaveTitle.getText().toString()));
            mTextViewSaveDesc.setText(ChineseHelper.convertToTraditionalChinese(mTextViewSaveDesc.getText().toString()));
            mTextViewPrintTitle.setText(ChineseHelper.convertToTraditionalChinese(mTextViewPrintTitle.getText().toString()));
            mTextViewPrintDesc.setText(ChineseHelper.convertToTraditionalChinese(mTextViewPrintDesc.getText().toString()));
        }

    }

    private void initData() {
        // Copying means later changes to ImageManager.mBitmapResult do not alter this screen;
        // Bitmap.copy returns null when the copy cannot be made, and that case closes the activity
        // with a message.
        mBitmapResult = ImageManager.getInstance().mBitmapResult.copy(Bitmap.Config.ARGB_8888, false);
        if (mBitmapResult == null) {
            Toast.makeText(this, getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mImgViewSmall.setImageBitmap(mBitmapResult);
            // processPrintImage reads mBitmapResult, so it runs only after the copy succeeded.
            processPrintImage();
        }
    }

    private void initEvent() {
        mBtnBack.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);
        mBtnGood.setOnClickListener(this);
        mBtnPrint.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
    }

    private void initAd() {
        RelativeLayout adBG = findViewById(R.id.result_ad_bg);
        RelativeLayout.LayoutParams adParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        adParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Requests the "result_banner" unit into result_ad_bg, aligned to the top and centered
        // horizontally; both callbacks only log.
        DMAdvertiseManager.sharedInstance().presentBannerAd("result_banner", this, adBG, adParam, -1, -1, 2, new DMAdDefine.AdvertiseListener() {
            @Override
            public void successBlock(DMAdUnit dmAdUnit) {
                Log.i("DMAdvertisement", "successBlock: banner 01 yes");
            }

            @Override
            public void failureBlock(String errorMsg) {
                Log.i("DMAdvertisement", "failureBlock: 01 - " + errorMsg);
            }
        });
    }
    //endregion

    //region  action
    @Override
    public void onClick(View view) {
        // Dispatches by view ID; a click from any other view does nothing.
        int id = view.getId();
        if (id == R.id.result_button_back) {
            backAction();
        } else if (id == R.id.result_button_done) {
            doneAction();
        } else if (id == R.id.result_button_good) {
            goodAction();
        } else if (id == R.id.result_button_print) {
            printAction();
        } else if (id == R.id.result_button_save) {
            saveAction();
        }
    }

    private void backAction() {
        finish();
    }

    private void doneAction() {
        Log.d("action", "done");
        // Only the positive button leads to goMain; the negative button's listener is empty, so
        // the user stays on this screen.
        new DMAlertDialog(this).builder().setTitle(getString(R.string.id_go_main_title)).setMsg(getString(R.string.id_go_main_desc)).setCancelable(false).setNegativeButton(getString(R.string.id_cancle), view -> {}).setPositiveButton(getString(R.string.id_ok), view -> goMain()).show();
    }

    private void goMain() {
        try {
            Intent homeIntent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh task, removing
            // this and the other activities of the current task; if starting fails, this screen
            // just closes.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(homeIntent);
        } catch (Exception e) {
            finish();
        }
    }

    private void goodAction() {
        // Stored before leaving for the market so onActivityResult can measure how long the user
        // was away.
        mGoodMills = System.currentTimeMillis();
        if (DTUtils.checkMarketInstalled()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, DTUtils.marketUri());
            // Request code 2000 is matched in onActivityResult, which ignores the result code and
            // judges only by elapsed time.
            startActivityForResult(intent, 2000);
        } else {
            Toast.makeText(this, getString(R.string.id_unable_open_app_market), Toast.LENGTH_SHORT).show();
        }
    }

    private void printAction() {
        Intent intent = new Intent(this, PrintActivity.class);
        startActivity(intent);
    }

    private void saveAction() {
        SharedPreferences preferencesGetApp = getSharedPreferences("getApp", Activity.MODE_PRIVATE);
        int getSelect = preferencesGetApp.getInt("getApp", 3);
        // Mode 1 saves at once through handler code 768 with type "save", so the rating flag is
        // never set on this path.
        if (getSelect == 1) {
            Message msg = new Message();
            msg.what = 768;
            msg.obj = "save";
            mHandler.sendMessage(msg);
        } else if (getSelect == 2 || getSelect == 3) {
            Intent intent = new Intent(this, SaveActivity.class);
            startActivity(intent);
        } else {
            // Any other mode needs payment: the payment sheet opens via 39319 when the user ID
            // type is non-zero or a temporary ID already exists; otherwise an email must be
            // registered first.
            UserIDManager manager = UserIDManager.getInstance();
            if (manager.mUserIDType == 0) {
                if (manager.mTempUserIDFlag == 0) {
                    String saveEmail = manager.getEmailCacheInfo();
                    // With no cached email a dialog collects one; the done callback validates the
                    // text and an invalid address only shows a toast, so nothing proceeds, and
                    // cancel does nothing.
                    if (saveEmail.equals("")) {
                        new DMAlertFillDialog(this).builder().setTitle(getString(R.string.id_fill_email_title)).setDesc(getString(R.string.id_fill_email_desc)).setEditTextFillHint(getString(R.string.id_fill_email_tip)).setEditTextFillText("").setCancelable(false).setCancelButton(getString(R.string.id_cancle), new DMAlertFillDialog.DialogClickButtonListener() {
                            @Override
                            public void callback(View v, String text) {

                            }
                        }).setDoneButton(getString(R.string.id_done), new DMAlertFillDialog.DialogClickButtonListener() {
                            @Override
                            public void callback(View v, String text) {
                                if (!DTUtils.checkEmailString(text)) {
                                    Toast.makeText(ResultActivity.this, getString(R.string.id_wrong_email), Toast.LENGTH_SHORT).show();
                                } else {
                                    emailUserID(text);
                                }
                            }
                        }).show();
                    } else {
                        // A cached email skips the dialog and registers directly.
                        emailUserID(saveEmail);
                    }
                } else {
                    mHandler.sendEmptyMessage(39319);
                }
            } else {
                mHandler.sendEmptyMessage(39319);
            }
        }
    }

    private void emailUserID(String email) {
        // On success the temporary ID, flag 1 and email are stored on UserIDManager so the next
        // save goes straight to the payment sheet via 39319; on failure code 256 shows the network
        // error.
        UserIDManager.getInstance().emailUserID(email, new UserIDManager.EmailUserIDInterface() {
            @Override
            public void callback(boolean success, String tempUserID) {
                if (success) {
                    UserIDManager.getInstance().mTempUserIDFlag = 1;
                    UserIDManager.getInstance().mTempUserID = tempUserID;
                    UserIDManager.getInstance().setEmailInfo(email);

                    mHandler.sendEmptyMessage(39319);
                } else {
                    mHandler.sendEmptyMessage(256);
                }
            }
        });
    }

    private void paySheet() {
        // The installed-app check decides which option is listed first; each listener maps
        // positions to match its own array order, so changing one array means changing its
        // listener too.
        if (DTUtils.checkWeChatInstalled()) {
            new AlertView.Builder().setContext(this).setStyle(AlertView.Style.ActionSheet).setTitle(getString(R.string.id_pay_method)).setMessage(null).setCancelText(getString(R.string.id_pay_cancle)).setOthers(new String[]{getString(R.string.id_pay_wx), getString(R.string.id_pay_ali)}).setOnItemClickListener((o, position) -> {
                if (position == 0) {
                    payWXAction();
                } else if (position == 1) {
                    payAliAction();
                }
            }).build().show();
        } else {
            new AlertView.Builder().setContext(this).setStyle(AlertView.Style.ActionSheet).setTitle(getString(R.string.id_pay_method)).setMessage(null).setCancelText(getString(R.string.id_pay_cancle)).setOthers(new String[]{getString(R.string.id_pay_ali), getString(R.string.id_pay_wx)}).setOnItemClickListener((o, position) -> {
                if (position == 0) {
                    payAliAction();
                } else if (position == 1) {
                    payWXAction();
                }
            }).build().show();
        }
    }

    private void payWXAction() {
        Log.d("pay", "wx");
        // Checked again here because the sheet lists this option even when it is not installed;
        // the place-order HUD created next stays up until code 153 arrives.
        if (!DTUtils.checkWeChatInstalled()) {
            Toast.makeText(this, getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
            return;
        }

        mPlaceHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.id_pay_place_order)).setDimAmount(0.5f);
        mPlaceHUD.show();

        // Saving three image files runs off the main thread and reports only through mHandler:
        // success posts 39320 with the type code and product ID to place the order; failure or an
        // exception posts 153 then 256, which the looper handles in that order, closing the HUD
        // before the toast.
        new Thread(() -> {
            try {
                // Local pay type 2 is what the order record stores; pyPlaceOrder later receives 0
                // for this path.
                if (localOrderSave(2)) {
                    Log.i("save", "payAction: save yes");
                    HashMap<String, String> map = new HashMap<>();
                    map.put("type", "1001");
                    map.put("productID", productIDStr());
                    Message msg = new Message();
                    msg.what = 39320;
                    msg.obj = map;
                    mHandler.sendMessage(msg);
                } else {
                    Log.i("save", "payAction: save no");
                    mHandler.sendEmptyMessage(153);
                    mHandler.sendEmptyMessage(256);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(153);
                mHandler.sendEmptyMessage(256);
            }
        }).start();
    }

    /**
     * Same flow as payWXAction, but with local pay type 3 and type code "1002", which maps to
     * pyPlaceOrder pay type 1.
     */
    private void payAliAction() {
        Log.d("pay", "ali");
        if (!DTUtils.checkAliPayInstalled()) {
            Toast.makeText(this, getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
            return;
        }

        mPlaceHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.id_pay_place_order)).setDimAmount(0.5f);
        mPlaceHUD.show();

        new Thread(() -> {
            try {
                if (localOrderSave(3)) {
                    Log.i("save", "payAction: save yes");
                    HashMap<String, String> map = new HashMap<>();
                    map.put("type", "1002");
                    map.put("productID", productIDStr());
                    Message msg = new Message();
                    msg.what = 39320;
                    msg.obj = map;
                    mHandler.sendMessage(msg);
                } else {
                    Log.i("save", "payAction: save no");
                    mHandler.sendEmptyMessage(153);
                    mHandler.sendEmptyMessage(256);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(153);
                mHandler.sendEmptyMessage(256);
            }
        }).start();
    }

    private void loadRequest(PYPlaceOrderModel model, int payType) {
        try {
            // Request code 1000 is what onActivityResult matches to start payment polling. The
            // callback always dismisses the place-order HUD and adds the network toast only when
            // the request failed.
            PYManager.getInstance().pyLoadRequest(this, 1000, payType, model.jumpurl, success -> {
                mHandler.sendEmptyMessage(153);
                if (!success) {
                    mHandler.sendEmptyMessage(256);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(153);
            mHandler.sendEmptyMessage(256);
        }
    }

    private void payCheck() {
        // Status 2 leads to code 1110; any other status or a failed query retries via 291 after 3
        // s while mPayCheckIndex < 5. With the index reset to 0, this allows at most six queries
        // over about 15 s before code 1929 shows the failure dialog.
        PYManager.getInstance().pyQueryOrderDetailCBuy("" + mOrderModel.orderID, false, (success, detailModel) -> {
            if (success) {
                Log.d("pyQueryOrderDetailCBuy", "YES");
                if (detailModel.status == 2) {
                    Log.d("pyQueryOrderDetailCBuy", "已支付");
                    mHandler.sendEmptyMessage(1110);
                } else {
                    Log.d("pyQueryOrderDetailCBuy", "未支付");
                    if (mPayCheckIndex < 5) {
                        mPayCheckIndex++;
                        mHandler.sendEmptyMessageDelayed(291, 3000);
                    } else {
                        mHandler.sendEmptyMessage(1929);
                    }
                }
            } else {
                Log.d("pyQueryOrderDetailCBuy", "NO");
                if (mPayCheckIndex < 5) {
                    mPayCheckIndex++;
                    mHandler.sendEmptyMessageDelayed(291, 3000);
                } else {
                    mHandler.sendEmptyMessage(1929);
                }
            }
        });
    }

    private String productIDStr() {
        // Appends ":1" to the configured goods ID; e.g. "abc" gives "abc:1".
        return IDConfig.getInstance().mConfigData.goodsPayID + ":1";
    }
    //endregion

    //region  common
    public void processPrintImage() {
        ImageManager manager = ImageManager.getInstance();
        SizeItem size = manager.mSizeItem;
        // mResultColor 0 is passed as whiteBackground = true.
        boolean whiteBackground = manager.mResultColor == 0;

        int sizeW = Integer.parseInt(size.width);
        int sizeH = Integer.parseInt(size.height);
        int printSizeW = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeWidth);
        int printSizeH = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeHeight);
        // The ID size and the configured print size are parsed as integers and passed with the
        // source bitmap, and DTUtils builds the print-sheet image from them.
        Bitmap printBitmap = DTUtils.processPrintImage(mBitmapResult, sizeW, sizeH, printSizeW, printSizeH, whiteBackground);

        mImgViewPrint.setImageBitmap(printBitmap);
        // Stored on ImageManager because handler codes 768 and 1110 read mBitmapPrint when saving
        // to the gallery.
        ImageManager.getInstance().mBitmapPrint = printBitmap;
    }

    private boolean localOrderSave(int payType) {
        ImageManager imageManager = ImageManager.getInstance();
        SizeItem sizeItem = imageManager.mSizeItem;
        OrderLocalItem orderItem = new OrderLocalItem();
        orderItem.initData();

        // The pay type is stored as given: 0 for the local save path, 2 and 3 for the two payment
        // paths.
        orderItem.setMPayType(payType);
        orderItem.setMColorFlag(imageManager.mResultColor);

        orderItem.getMGoodsNameArr().add(sizeItem.name);
        orderItem.getMWidthArr().add(sizeItem.width);
        orderItem.getMHeightArr().add(sizeItem.height);

        // Two title/info pairs are added, one for the single photo and one for the layout sheet,
        // whose info text includes sizeItem.num.
        orderItem.getMTitleArr().add(sizeItem.name + "单张照");
        orderItem.getMInfoArr().add("(" + sizeItem.width + "x" + sizeItem.height + "mm)");

        orderItem.getMTitleArr().add(sizeItem.name + "排版照");
        orderItem.getMInfoArr().add("(每版" + sizeItem.num + "张)");

        // One timestamp is shared by the three file names, so indexes 0, 1 and 2 with the same
        // suffix identify the result, camera and edit images of one order.
        long timeNow = System.currentTimeMillis();
        // result
        String imgName = ".idPhoto_0_" + timeNow;
        // These save ImageManager's shared bitmaps, not this activity's copy; result and edit
        // images are PNG, the camera image JPEG.
        boolean result = DTUtils.imageSave(imgName, imageManager.mBitmapResult, Bitmap.CompressFormat.PNG);
        // camera
        String imgNameCamera = ".idPhoto_1_" + timeNow;
        boolean resultCamera = DTUtils.imageSave(imgNameCamera, imageManager.mBitmapCamera, Bitmap.CompressFormat.JPEG);
        // edit
        String imgNameEdit = ".idPhoto_2_" + timeNow;
        boolean resultEdit = DTUtils.imageSave(imgNameEdit, imageManager.mBitmapEdit, Bitmap.CompressFormat.PNG);

        // The order is registered and kept in mLocalOrderItem only when all three saves succeeded;
        // otherwise the caller gets false and mLocalOrderItem keeps its previous value.
        if (result && resultCamera && resultEdit) {
            orderItem.setMImgName(imgName);
            orderItem.setMImgNameJpg(imgNameCamera);
            orderItem.setMImgNamePng(imgNameEdit);
            // The order is added before any payment, so it exists locally even if payment is never
            // completed; later steps update this same record.
            LocalOrderUtil.getInstance().addLocalOrder(orderItem);
            mLocalOrderItem = orderItem;

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000) {
            long mills = System.currentTimeMillis();
            // goodTime is configured in seconds; e.g. "15" gives 15000 ms, and since the check
            // below is strictly greater, returning after exactly 15 s or less does not count.
            long goodTime = Integer.parseInt(IDConfig.getInstance().mConfigData.goodTime) * 1000L;
            // mGoodMills > 0 rejects a return that was not preceded by a rating-button press.
            if ((mGoodMills > 0) && (mills - mGoodMills > goodTime)) {
                // 符合好评
                Log.e("ResultActivity", "好评 yes");
                Message msg = new Message();
                msg.what = 768;
                msg.obj = "good";
                // Type "good" makes the save thread also post 769, which stores the freeGood flag.
                mHandler.sendMessage(msg);
            } else {
                // 未达到好评
                Log.e("ResultActivity", "好评 no");
                new AlertView.Builder().setContext(this).setStyle(AlertView.Style.Alert).setTitle(getString(R.string.id_free_no_good_title)).setMessage(getString(R.string.id_free_no_good_desc)).setOthers(new String[]{getString(R.string.id_ok)}).build().show();
            }
        }

        // Returning from the payment request, whatever its result code, shows the check HUD and
        // starts polling at once via 291.
        if (requestCode == 1000) {
            mCheckHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.id_pay_check)).setDimAmount(0.5f);
            mCheckHUD.show();
            mHandler.sendEmptyMessage(291);
        }
    }
    //endregion

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 152 closes the save HUD, 153 the place-order HUD, and 256 shows the network
                // error.
                case 152:
                    mSaveHUD.dismiss();
                    break;

                case 153:
                    mPlaceHUD.dismiss();
                    break;

                case 256:
                    Toast.makeText(ResultActivity.this, getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                    break;

                case 291:
                    payCheck();
                    break;

                case 768:
                    // Local save path: shows the save HUD, then on a worker thread records an
                    // order with local pay type 0, marks it paid with a time-based order ID, and
                    // writes the result PNG and print JPEG to the gallery.
                    mSaveHUD = KProgressHUD.create(ResultActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.id_order_save_tip)).setDimAmount(0.5f);
                    mSaveHUD.show();

                    // Read before the thread starts because the Looper recycles the Message once
                    // handleMessage returns, so msg.obj must not be touched later.
                    String type = (String) msg.obj;
                    new Thread(() -> {
                        try {
                            if (localOrderSave(0)) {
                                long timeNow = System.currentTimeMillis();
                                mLocalOrderItem.setMOrderID("" + timeNow);
                                mLocalOrderItem.setMPay(true);
                                LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);

                                DTUtils.saveImagePngToGallery(ImageManager.getInstance().mBitmapResult);
                                DTUtils.saveImageJpgToGallery(ImageManager.getInstance().mBitmapPrint);

                                // Only the rating path stores freeGood; 152 and 1092 follow in
                                // either case to close the HUD and show the saved state.
                                if (type.equals("good")) {
                                    mHandler.sendEmptyMessage(769);
                                }
                                mHandler.sendEmptyMessage(152);
                                mHandler.sendEmptyMessage(1092);
                            } else {
                                mHandler.sendEmptyMessage(152);
                                mHandler.sendEmptyMessage(256);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(152);
                            mHandler.sendEmptyMessage(256);
                        }
                    }).start();
                    break;

                case 769:
                    // Once stored, initUI keeps the rating button hidden on later visits.
                    SharedPreferences preferences = getSharedPreferences("freeGood", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("freeGood", true);
                    editor.apply();
                    break;

                case 1092:
                    // Final success state: hides the rating and save buttons and shows the saved
                    // tip.
                    mBtnGoodBG.setVisibility(View.INVISIBLE);
                    mBGBtnSave.setVisibility(View.INVISIBLE);
                    mBGSaveTip.setVisibility(View.VISIBLE);
                    break;

                case 1110:
                    // Payment confirmed: marks the stored order paid, swaps the check HUD for the
                    // save HUD, then saves the images on a worker thread and posts 152 and 1092
                    // after both gallery calls return.
                    mLocalOrderItem.setMPay(true);
                    LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);

                    mCheckHUD.dismiss();
                    mSaveHUD = KProgressHUD.create(ResultActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.id_order_save_tip)).setDimAmount(0.5f);
                    mSaveHUD.show();

                    new Thread(() -> {
                        DTUtils.saveImagePngToGallery(ImageManager.getInstance().mBitmapResult);
                        DTUtils.saveImageJpgToGallery(ImageManager.getInstance().mBitmapPrint);
                        mHandler.sendEmptyMessage(152);
                        mHandler.sendEmptyMessage(1092);
                    }).start();
                    break;

                case 1929:
                    // Polling gave up: closes the check HUD and shows a failure dialog whose only
                    // button just closes it; the local order keeps its unpaid state.
                    mCheckHUD.dismiss();
                    new DMAlertDialog(ResultActivity.this).builder().setTitle(getString(R.string.id_pay_failure_title)).setMsg(getString(R.string.id_pay_failure_desc1)).setCancelable(false).setPositiveButton(getString(R.string.id_ok), view -> {}).show();
                    break;

                case 39319:
                    paySheet();
                    break;

                case 39320: {
                    // Places the order on the main thread: type "1001" maps to pay type 0 and any
                    // other code to 1. On success the model is kept, the retry counter reset, the
                    // order ID written to the local record, and 39321 posted with the model and
                    // type code; on failure 153 and 256 follow.
                    HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    String typeCode = map.get("type");
                    String productID = map.get("productID");
                    if (typeCode != null && productID != null) {
                        int payType = 1;
                        if (typeCode.equals("1001")) {
                            payType = 0;
                        }
                        int finalPayType = payType;
                        PYManager.getInstance().pyPlaceOrder(payType, productID, (success, orderModel) -> {
                            if (success) {
                                mOrderModel = orderModel;
                                mPayCheckIndex = 0;
                                mLocalOrderItem.setMOrderID(orderModel.orderID);
                                LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);
                                HashMap<String, Object> orderMap = new HashMap<>();
                                orderMap.put("model", orderModel);
                                if (finalPayType == 0) {
                                    orderMap.put("type", "1001");
                                } else {
                                    orderMap.put("type", "1002");
                                }
                                Message orderMsg = new Message();
                                orderMsg.what = 39321;
                                orderMsg.obj = orderMap;
                                mHandler.sendMessage(orderMsg);
                            } else {
                                mHandler.sendEmptyMessage(153);
                                mHandler.sendEmptyMessage(256);
                            }
                        });
                    }
                    break;
                }

                case 39321:
                    // Converts the type code back to 0 or 1 and opens the payment request; a
                    // missing type code closes the HUD and shows the network error.
                    HashMap<String, Object> orderMap = (HashMap<String, Object>) msg.obj;
                    PYPlaceOrderModel placeOrderModel = (PYPlaceOrderModel) orderMap.get("model");
                    String typeCode = (String) orderMap.get("type");
                    if (typeCode != null) {
                        int payType = 0;
                        if (!typeCode.equals("1001")) {
                            payType = 1;
                        }
                        loadRequest(placeOrderModel, payType);
                    } else {
                        mHandler.sendEmptyMessage(153);
                        mHandler.sendEmptyMessage(256);
                    }
                    break;
            }
        }
    };
}
