/*
 * Lists the chosen size plus qualifying extra sizes as rows that can be ticked, and prices the
 * ticked rows. On pay it walks a chain of steps, each of which ends by posting a code to mHandler;
 * the handler starts the next step on the main thread: 39319 opens the pay sheet, 39321 loads the
 * pay page, 291 polls the order and 1110 saves the pictures. Codes 153, 256, 1929, 39316 and 39317
 * dismiss HUDs and report failure or success. mLocalOrderItem and mOrderModel carry the order
 * between steps, so each step relies on the previous one having set them.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.OrderLocalItem;
import com.cyvatix.idphotohd.activity.model.SaveAdapter;
import com.cyvatix.idphotohd.activity.model.SaveItem;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.activity.view.DMAlertDialog;
import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.util.DMAlertFillDialog;
import com.cyvatix.idphotohd.util.DMImageUtils;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.LocalOrderUtil;
import com.cyvatix.idphotohd.util.ProjectManager;
import com.cyvatix.idphotohd.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYGoodsItem;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYPlaceOrderModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Paid save of the chosen size plus any other sizes of the same or a narrower ratio. The steps
 * follow ResultActivity's paid save (email, pay sheet, local order, order, pay page, status
 * poll); once paid, every chosen size is saved to the gallery as OrderPageFragment.saveImage
 * saves a local order. Worker threads and callbacks report back through mHandler.
 */
public class SaveActivity extends BaseActivity implements View.OnClickListener, SaveAdapter.SaveInterface {
    private Button mBtnPay;
    private TextView mTextViewPrice;
    private SaveAdapter mSaveAdapter;
    /**
     * Row 0 is the chosen size (mType 0); the rows after it are the extras (mType 1) in mSizeList0
     * order. The adapter is given this same list, and toggles change it in place.
     */
    private final List<SaveItem> mDataList = new ArrayList<>();

    private KProgressHUD mSaveHUD;
    private KProgressHUD mPlaceHUD;
    private KProgressHUD mCheckHUD;

    /**
     * Set by placeOrder and read by loadRequest and payCheck, so those run only after a successful
     * order.
     */
    private PYPlaceOrderModel mOrderModel;
    /**
     * Retry counter for payCheck, reset to 0 for each new order.
     */
    private int mPayCheckIndex = 0;
    /**
     * The record written by localOrderSave. placeOrder adds its order ID, and the paid case marks
     * it paid and saves its pictures.
     */
    private OrderLocalItem mLocalOrderItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);

        mBtnPay = findViewById(R.id.save_button_pay);
        mTextViewPrice = findViewById(R.id.save_text_view_price);
        findViewById(R.id.save_button_back).setOnClickListener(this);
        mBtnPay.setOnClickListener(this);

        initData();
        mSaveAdapter = new SaveAdapter(this, 0, mDataList);
        mSaveAdapter.mSaveInterface = this;
        ListView listView = findViewById(R.id.save_list_view);
        listView.setAdapter(mSaveAdapter);
        calculatePrice();
    }

    private void initData() {
        // mSizeItem must be set before this screen opens; a null here throws.
        SizeItem sizeItem = ImageManager.getInstance().mSizeItem;
        // The chosen size is always saved.
        SaveItem saveItem0 = new SaveItem();
        saveItem0.mType = 0;
        saveItem0.mTitle = sizeItem.name;
        saveItem0.mSubTitle = "(" + sizeItem.getSizeStr() + ")";
        saveItem0.mIsClick = true;
        saveItem0.mTipEnable = true;
        saveItem0.mSizeItem = sizeItem;
        mDataList.add(saveItem0);

        // Other sizes as PrintActivity offers them: only when the chosen size is in mSizeList0 or
        // mSizeList1, taken from mSizeList0, with a width/height ratio at most the chosen one's.
        ProjectManager projectManager = ProjectManager.getInstance();
        boolean canSaveFlag = false;
        for (SizeItem e : projectManager.mSizeList0) {
            if (e.name.equals(sizeItem.name)) {
                canSaveFlag = true;
                break;
            }
        }
        for (SizeItem e : projectManager.mSizeList1) {
            if (e.name.equals(sizeItem.name)) {
                canSaveFlag = true;
                break;
            }
        }
        // A size found in neither list gets only its own row.
        if (!canSaveFlag) {
            return;
        }
        // Width and height are numeric strings. Example: a chosen 35x45 gives about 0.78, so an
        // extra 33x48 (0.69) is listed and a square 50x50 (1.0) is not. No extra is therefore
        // wider in proportion than the chosen size.
        float ratio = Float.parseFloat(sizeItem.width) / Float.parseFloat(sizeItem.height);
        // With isSaveAll set to "1" the extras start ticked; otherwise they start unticked.
        boolean saveAll = "1".equals(IDConfig.getInstance().mConfigData.isSaveAll);
        List<SaveItem> saveSizeList = new ArrayList<>();
        for (SizeItem e : projectManager.mSizeList0) {
            if (!e.name.equals(sizeItem.name)) {
                float sizeRatio = Float.parseFloat(e.width) / Float.parseFloat(e.height);
                if (ratio >= sizeRatio) {
                    SaveItem saveItem1 = new SaveItem();
                    saveItem1.mType = 1;
                    saveItem1.mTitle = e.name;
                    saveItem1.mSubTitle = "(" + e.getSizeStr() + ")";
                    saveItem1.mIsClick = saveAll;
                    saveItem1.mSizeItem = e;
                    saveSizeList.add(saveItem1);
                }
            }
        }
        // Same row backgrounds as PrintActivity: 1 first, 3 last, 2 between.
        if (saveSizeList.size() > 1) {
            for (int i = 0; i < saveSizeList.size(); i++) {
                saveSizeList.get(i).mImgIndex = (i == 0) ? 1 : (i == saveSizeList.size() - 1 ? 3 : 2);
            }
        }
        mDataList.addAll(saveSizeList);
    }

    @Override
    public void saveListClick(int position) {
        SaveItem saveItem = mDataList.get(position);
        // Any row can be switched, the first included, and the price follows at once.
        saveItem.mIsClick = !saveItem.mIsClick;
        mSaveAdapter.notifyDataSetChanged();
        calculatePrice();
    }

    private int chosenCount() {
        int count = 0;
        for (SaveItem e : mDataList) {
            if (e.mIsClick) {
                count++;
            }
        }
        return count;
    }

    private void calculatePrice() {
        PYGoodsItem payGoodsItem = ProjectManager.getInstance().mGoodsMap.get(IDConfig.getInstance().mConfigData.goodsPayID);
        if (payGoodsItem != null) {
            // The order counts titles, two per size (see placeOrder), so the price does too.
            float price = Float.parseFloat(payGoodsItem.ppd) * chosenCount() * 2;
            mTextViewPrice.setText(String.format("¥ %.2f", price));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.save_button_back) {
            finish();
        } else if (id == R.id.save_button_pay) {
            saveAction();
        }
    }

    /**
     * ResultActivity.saveAction's paid branch: user-ID type 0 without a temporary ID binds an
     * email first, every other case goes straight to the pay sheet.
     */
    private void saveAction() {
        UserIDManager manager = UserIDManager.getInstance();
        if (manager.mUserIDType == 0 && manager.mTempUserIDFlag == 0) {
            String saveEmail = manager.getEmailCacheInfo();
            // An empty cache means no email yet, so the user types one. The cancel callback does
            // nothing, and an invalid address only gets a toast.
            if (saveEmail.equals("")) {
                new DMAlertFillDialog(this).builder().setTitle(getString(R.string.id_fill_email_title)).setDesc(getString(R.string.id_fill_email_desc)).setEditTextFillHint(getString(R.string.id_fill_email_tip)).setEditTextFillText("").setCancelable(false).setCancelButton(getString(R.string.id_cancle), new DMAlertFillDialog.DialogClickButtonListener() {
                    @Override
                    public void callback(View v, String text) {

                    }
                }).setDoneButton(getString(R.string.id_done), new DMAlertFillDialog.DialogClickButtonListener() {
                    @Override
                    public void callback(View v, String text) {
                        if (!DTUtils.checkEmailString(text)) {
                            Toast.makeText(SaveActivity.this, getString(R.string.id_wrong_email), Toast.LENGTH_SHORT).show();
                        } else {
                            emailUserID(text);
                        }
                    }
                }).show();
            } else {
                emailUserID(saveEmail);
            }
        } else {
            // Sent through the handler, so the pay sheet opens the same way as after the email
            // step.
            mHandler.sendEmptyMessage(39319);
        }
    }

    private void emailUserID(String email) {
        UserIDManager.getInstance().emailUserID(email, new UserIDManager.EmailUserIDInterface() {
            @Override
            public void callback(boolean success, String tempUserID) {
                if (success) {
                    // Storing the temporary ID with flag 1 makes the next saveAction skip the
                    // email step. The pay sheet is opened through the handler so that it runs on
                    // the main thread.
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

    /**
     * The pay sheet; index 0 is WeChat and 1 Alipay, as in OrderPageFragment.btnPayClick.
     */
    private void paySheet() {
        boolean weChat = DTUtils.checkWeChatInstalled();
        // WeChat is listed first only when it is installed; otherwise Alipay leads.
        String[] others = weChat ? new String[]{getString(R.string.id_pay_wx), getString(R.string.id_pay_ali)} : new String[]{getString(R.string.id_pay_ali), getString(R.string.id_pay_wx)};
        new AlertView.Builder().setContext(this).setStyle(AlertView.Style.ActionSheet).setTitle(getString(R.string.id_pay_method)).setMessage(null).setCancelText(getString(R.string.id_pay_cancle)).setOthers(others).setOnItemClickListener((o, position) -> {
            if (position == 0 || position == 1) {
                // Maps the row back to a pay index. Example: with WeChat missing, row 0 (Alipay)
                // gives false == true, so index 1; with WeChat installed, row 0 gives index 0.
                // Other positions, such as cancel, do nothing.
                payAction(weChat == (position == 0) ? 0 : 1);
            }
        }).build().show();
    }

    private void payAction(int index) {
        // Index 0 needs WeChat installed and index 1 needs Alipay; otherwise nothing is placed.
        if (index == 0 ? !DTUtils.checkWeChatInstalled() : !DTUtils.checkAliPayInstalled()) {
            Toast.makeText(this, getString(R.string.id_pay_no_environment), Toast.LENGTH_SHORT).show();
            return;
        }
        mPlaceHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.id_pay_place_order)).setDimAmount(0.5f);
        mPlaceHUD.show();

        // Runs on a worker thread because localOrderSave writes three pictures to storage before
        // the order is placed.
        new Thread(() -> {
            try {
                // Pay type 2 for WeChat and 3 for Alipay, as ResultActivity stores them.
                if (localOrderSave(index == 0 ? 2 : 3)) {
                    placeOrder(index);
                } else {
                    // 153 always comes before 256, so the order HUD is gone before the network
                    // toast shows.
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
     * As OrderPageFragment.payLocalAction: the pay goods with the count of the local order's
     * titles, the order ID written to the local record, then the pay page.
     */
    private void placeOrder(int index) {
        // The count is the number of titles, two per ticked size. Example: two sizes give
        // goodsPayID + ":4".
        String productID = IDConfig.getInstance().mConfigData.goodsPayID + ":" + mLocalOrderItem.getMTitleArr().size();
        PYManager.getInstance().pyPlaceOrder(index, productID, (success, orderModel) -> {
            if (success) {
                mOrderModel = orderModel;
                mPayCheckIndex = 0;
                mLocalOrderItem.setMOrderID(orderModel.orderID);
                // The order ID is saved to the local record before the pay page opens, so the
                // record links to the order even if paying is abandoned.
                LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);
                Message orderMsg = new Message();
                orderMsg.what = 39321;
                // arg1 carries the pay index 0 or 1, which loadRequest passes on as its payType.
                orderMsg.arg1 = index;
                mHandler.sendMessage(orderMsg);
            } else {
                mHandler.sendEmptyMessage(153);
                mHandler.sendEmptyMessage(256);
            }
        });
    }

    private void loadRequest(int payType) {
        try {
            // Request code 1000 makes onActivityResult start the status poll.
            PYManager.getInstance().pyLoadRequest(this, 1000, payType, mOrderModel.jumpurl, success -> {
                mHandler.sendEmptyMessage(153);
                // Success only dismisses the order HUD; polling waits until the pay page returns
                // to onActivityResult.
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
        // Status 2 is paid; otherwise up to five retries 3 s apart, then 1929.
        PYManager.getInstance().pyQueryOrderDetailCBuy("" + mOrderModel.orderID, false, (success, detailModel) -> {
            // Trace: the first query comes from onActivityResult with the counter at 0. Each miss
            // raises the counter and asks again 3 s later, so at most six queries run before 1929
            // shows the unpaid dialog.
            if (success && detailModel.status == 2) {
                mHandler.sendEmptyMessage(1110);
            } else if (mPayCheckIndex < 5) {
                mPayCheckIndex++;
                mHandler.sendEmptyMessageDelayed(291, 3000);
            } else {
                mHandler.sendEmptyMessage(1929);
            }
        });
    }

    /**
     * ResultActivity.localOrderSave with every chosen size: name, width, height and its two titles
     * and infos each.
     */
    private boolean localOrderSave(int payType) {
        ImageManager imageManager = ImageManager.getInstance();
        OrderLocalItem orderItem = new OrderLocalItem();
        orderItem.initData();

        orderItem.setMPayType(payType);
        // Keeps the background colour flag; saveImages reads it back and uses a white print
        // background when it is 0.
        orderItem.setMColorFlag(imageManager.mResultColor);

        // Rows are added in list order, so the first entry is the chosen size when row 0 is
        // ticked. Each size adds two titles and two infos, which the order count and the price
        // both rely on.
        for (SaveItem e : mDataList) {
            if (e.mIsClick) {
                SizeItem sizeItem = e.mSizeItem;
                orderItem.getMGoodsNameArr().add(sizeItem.name);
                orderItem.getMWidthArr().add(sizeItem.width);
                orderItem.getMHeightArr().add(sizeItem.height);

                orderItem.getMTitleArr().add(sizeItem.name + "单张照");
                orderItem.getMInfoArr().add("(" + sizeItem.width + "x" + sizeItem.height + "mm)");

                orderItem.getMTitleArr().add(sizeItem.name + "排版照");
                orderItem.getMInfoArr().add("(每版" + sizeItem.num + "张)");
            }
        }

        long timeNow = System.currentTimeMillis();
        // One timestamp names all three files, which are told apart by the 0, 1 and 2 after
        // ".idPhoto_".
        String imgName = ".idPhoto_0_" + timeNow;
        boolean result = DTUtils.imageSave(imgName, imageManager.mBitmapResult, Bitmap.CompressFormat.PNG);
        String imgNameCamera = ".idPhoto_1_" + timeNow;
        boolean resultCamera = DTUtils.imageSave(imgNameCamera, imageManager.mBitmapCamera, Bitmap.CompressFormat.JPEG);
        String imgNameEdit = ".idPhoto_2_" + timeNow;
        boolean resultEdit = DTUtils.imageSave(imgNameEdit, imageManager.mBitmapEdit, Bitmap.CompressFormat.PNG);

        // Any failed write leaves no record and returns false, which payAction reports as a
        // network failure.
        if (result && resultCamera && resultEdit) {
            orderItem.setMImgName(imgName);
            orderItem.setMImgNameJpg(imgNameCamera);
            orderItem.setMImgNamePng(imgNameEdit);
            LocalOrderUtil.getInstance().addLocalOrder(orderItem);
            mLocalOrderItem = orderItem;
            return true;
        } else {
            return false;
        }
    }

    /**
     * As OrderPageFragment.saveImage for a local order: per size the photo (the first as it is,
     * the others cropped to their ratio from the centre) and its print layout, both as PNG.
     */
    private boolean saveImages(OrderLocalItem item) {
        Bitmap bitmapResult = ImageManager.getInstance().mBitmapResult;
        boolean allSaved = true;
        for (int i = 0; i < item.getMWidthArr().size(); i++) {
            int imageWidth = Integer.parseInt(item.getMWidthArr().get(i));
            int imageHeight = Integer.parseInt(item.getMHeightArr().get(i));
            Bitmap sizeBitmap;
            // The first entry uses the result bitmap whole. Later entries keep its full height and
            // take a centred strip of the width their ratio needs. Example: a 600x800 result and a
            // 22x32 size give clipWidth 800/32×22 = 550, starting at x 25.
            if (i == 0) {
                sizeBitmap = bitmapResult;
            } else {
                int clipHeight = bitmapResult.getHeight();
                int clipWidth = (int) (clipHeight * 1D / imageHeight * imageWidth);
                sizeBitmap = DMImageUtils.clip(bitmapResult, (bitmapResult.getWidth() - clipWidth) / 2, 0, clipWidth, clipHeight);
            }
            boolean photoSaved = DTUtils.saveImagePngToGallery(sizeBitmap);
            // A crop of the full width may come back as the result bitmap itself, which the later
            // sizes still need.
            if (sizeBitmap != bitmapResult) {
                sizeBitmap.recycle();
            }

            boolean whiteBackground = item.getMColorFlag() == 0;
            // The print layout is always built from the full result bitmap, using the record's
            // print width and height.
            Bitmap bitmapPrint = DTUtils.processPrintImage(bitmapResult, imageWidth, imageHeight, item.getMPrintWidth(), item.getMPrintHeight(), whiteBackground);
            boolean printSaved = DTUtils.saveImagePngToGallery(bitmapPrint);
            bitmapPrint.recycle();

            // A failed size does not stop the loop; the remaining sizes are still saved and the
            // method returns false.
            if (!(photoSaved && printSaved)) {
                allSaved = false;
            }
        }
        return allSaved;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any result code; whether the user paid is left to the status query.
        if (requestCode == 1000) {
            mCheckHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.id_pay_check)).setDimAmount(0.5f);
            mCheckHUD.show();
            mHandler.sendEmptyMessage(291);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 153:
                    // mPlaceHUD is created only in payAction, so 153 always follows a pay attempt.
                    mPlaceHUD.dismiss();
                    break;

                case 256:
                    Toast.makeText(SaveActivity.this, getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                    break;

                case 291:
                    payCheck();
                    break;

                case 1110:
                    Log.d("result", "已支付");
                    // The record is marked paid before saving starts, so it stays paid even if the
                    // gallery save fails.
                    mLocalOrderItem.setMPay(true);
                    LocalOrderUtil.getInstance().updateLocalOrder(mLocalOrderItem);

                    mCheckHUD.dismiss();
                    mSaveHUD = KProgressHUD.create(SaveActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.id_order_save_tip)).setDimAmount(0.5f);
                    mSaveHUD.show();

                    // Copied to a local so the worker thread saves the order it was started for.
                    OrderLocalItem item = mLocalOrderItem;
                    new Thread(() -> {
                        boolean saved = false;
                        try {
                            saved = saveImages(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 39317 on success; 39316 on false or on any exception.
                        mHandler.sendEmptyMessage(saved ? 39317 : 39316);
                    }).start();
                    break;

                case 1929:
                    Log.d("result", "未支付");
                    mCheckHUD.dismiss();
                    new DMAlertDialog(SaveActivity.this).builder().setTitle(getString(R.string.id_pay_failure_title)).setMsg(getString(R.string.id_pay_failure_desc1)).setCancelable(false).setPositiveButton(getString(R.string.id_ok), view -> {}).show();
                    break;

                case 39316:
                    mSaveHUD.dismiss();
                    Toast.makeText(SaveActivity.this, getString(R.string.id_save_failure), Toast.LENGTH_SHORT).show();
                    break;

                case 39317:
                    // Saved: the pay button goes, as ResultActivity hides its save button.
                    mSaveHUD.dismiss();
                    // INVISIBLE rather than GONE keeps the layout unchanged while stopping another
                    // payment from this screen.
                    mBtnPay.setVisibility(View.INVISIBLE);
                    Toast.makeText(SaveActivity.this, getString(R.string.id_save_success), Toast.LENGTH_SHORT).show();
                    break;

                case 39319:
                    paySheet();
                    break;

                case 39321:
                    loadRequest(msg.arg1);
                    break;
            }
        }
    };
}
