/*
 * Lists size choices in two tables. The hot-size table has four per row, built from IDConfig's
 * hotSizeArr codes looked up in ProjectManager's goods map. The category table has two per row,
 * built from three fixed cards. Tapping a hot size stores its SizeItem in ImageManager and opens
 * CameraActivity for request 1280. Tapping a category opens SizeTypeActivity with its "type" index
 * for request 1281, and either result, when it carries data, leads on to PreviewActivity.
 * mClickEnable, cleared on a tap and restored by a delayed 256 message, blocks repeat taps from
 * opening screens twice.
 */
package com.cyvatix.idphotohd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.activity.view.SizeHotItem;
import com.cyvatix.idphotohd.activity.view.SizeTypeItem;
import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.ProjectManager;
import com.cyvatix.pymanager.PYGoodsItem;

import java.util.ArrayList;

public class SizeActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton mBtnBack;
    private ImageButton mBtnSearch;
    private TableLayout mTableLayoutHot;
    private TableLayout mTableLayoutType;
    // 控制点击
    private boolean mClickEnable;
    /**
     * Main-looper handler that restores mClickEnable 2 s after an item tap.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 256: re-enable clicks
            if (256 == msg.what) {
                mClickEnable = true;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Pending 256 messages are dropped so none run after the activity is destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size);
        initUI();
        initData();
        initEvent();
    }

    private void initUI() {
        mBtnBack = findViewById(R.id.size_button_back);
        mBtnSearch = findViewById(R.id.size_button_search);
        mTableLayoutHot = findViewById(R.id.size_table_layout_hot);
        mTableLayoutType = findViewById(R.id.size_table_layout_type);
        // The search button stays hidden, so its onClick branch is only reached if something makes
        // it visible again.
        mBtnSearch.setVisibility(View.INVISIBLE);
    }

    private void initData() {
        mClickEnable = true;
        initDataHot();
        initDataType();
    }

    private void initDataHot() {
        int columns = 4;
        ArrayList<String> sizeList = IDConfig.getInstance().mConfigData.hotSizeArr;
        int goodsCount = sizeList.size();
        // Ceiling division: 9 sizes give (9 − 1) / 4 + 1 = 3 rows. An empty list gives −1 / 4 + 1
        // = 1, adding one empty row.
        int rows = (goodsCount - 1) / columns + 1;
        int index = 0;
        for (int row = 0; row < rows; row++) {
            TableRow tableRow = new TableRow(getApplicationContext());
            for (int column = 0; column < columns; column++) {
                // index advances for every listed code, including missing or filtered goods, so
                // each button's tag is the size's position in hotSizeArr. A skipped entry leaves
                // its row shorter rather than pulling later sizes forward.
                if (index < goodsCount) {
                    PYGoodsItem pyGoods = ProjectManager.getInstance().mGoodsMap.get(sizeList.get(index));
                    if (pyGoods != null) {
                        // Goods whose businessinfo contains any of these markers are only logged
                        // and get no card.
                        if (pyGoods.businessinfo.contains("basic") ||
                                pyGoods.businessinfo.contains("express") ||
                                pyGoods.businessinfo.contains("commoncharge")) {
                            Log.i("size", "initDataHot: name - " + pyGoods.name_cn);
                        } else {
                            SizeItem sizeItem = null;
                            try {
                                // If SizeItem.init throws, the exception is printed and that size
                                // gets no card.
                                sizeItem = SizeItem.init(pyGoods);
                                SizeHotItem sizeHotItem = new SizeHotItem(this);
                                sizeHotItem.mImageView.setImageResource(sizeItem.mImageID);
                                sizeHotItem.mTextViewTitle.setText(sizeItem.name);
                                sizeHotItem.mTextViewDesc.setText(sizeItem.getSizeStr());
                                sizeHotItem.mButton.setTag(index);
                                sizeHotItem.mButton.setOnClickListener(this);
                                tableRow.addView(sizeHotItem);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    index++;
                }
            }
            mTableLayoutHot.addView(tableRow);
        }
    }

    private void initDataType() {
        int columns = 2;
        // Each entry is [drawable id, title, description]; the casts when building cards rely on
        // this order.
        ArrayList<Object> commonType = new ArrayList<>();
        commonType.add(R.drawable.id_size_default);
        commonType.add(getString(R.string.id_size_title0));
        commonType.add(getString(R.string.id_size_desc0));

        ArrayList<Object> certificateType = new ArrayList<>();
        certificateType.add(R.drawable.id_size_other);
        certificateType.add(getString(R.string.id_size_title1));
        certificateType.add(getString(R.string.id_size_desc1));
        ArrayList<Object> visaType = new ArrayList<>();
        visaType.add(R.drawable.id_size_visa);
        visaType.add(getString(R.string.id_size_title2));
        visaType.add(getString(R.string.id_size_desc2));
        ArrayList<ArrayList<Object>> types = new ArrayList<>();
        types.add(commonType);
        types.add(certificateType);
        types.add(visaType);
        int typeCount = types.size();
        // Three types in two columns give (3 − 1) / 2 + 1 = 2 rows, the second holding one card.
        int rows = (typeCount - 1) / columns + 1;
        int index = 0;
        for (int row = 0; row < rows; row++) {
            TableRow tableRow = new TableRow(getApplicationContext());
            for (int column = 0; column < columns; column++) {
                if (index < typeCount) {
                    ArrayList<Object> typeEntry = types.get(index);
                    SizeTypeItem sizeTypeItem = new SizeTypeItem(this);
                    sizeTypeItem.mImageView.setImageResource((Integer) typeEntry.get(0));
                    sizeTypeItem.mTextViewTitle.setText((String) typeEntry.get(1));
                    sizeTypeItem.mTextViewDesc.setText((String) typeEntry.get(2));
                    // Tags run 0 to 2, so onClick's index < 3 test sends each of these cards to
                    // SizeTypeActivity.
                    sizeTypeItem.mButton.setTag(index);
                    sizeTypeItem.mButton.setOnClickListener(this);
                    tableRow.addView(sizeTypeItem);
                    index++;
                }
            }
            mTableLayoutType.addView(tableRow);
        }
    }

    private void initEvent() {
        mBtnBack.setOnClickListener(this);
        mBtnSearch.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.size_button_back) {
            finish();
        } else if (view.getId() == R.id.size_button_search) {
            startActivity(new Intent(this, SizeSearchActivity.class));
        } else if (view.getId() == R.id.item_size_type_button) {
            if (mClickEnable) {
                mClickEnable = false;
                // The tag was stored as an Integer and is unboxed here; it is set only on the type
                // and hot item buttons.
                int index = (int) view.getTag();
                if (index < 3) {
                    Intent intent = new Intent(this, SizeTypeActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", index);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1281);
                } else {
                    startActivity(new Intent(this, SizeCustomActivity.class));
                }
            }
            // Sent on every tap, including ignored ones. Taps resume when the first queued message
            // fires, which may be under 2 s after this tap if an earlier one is still pending.
            mHandler.sendEmptyMessageDelayed(256, 2000);
        } else if (view.getId() == R.id.item_size_hot_button) {
            if (mClickEnable) {
                mClickEnable = false;
                int index = (int) view.getTag();
                ArrayList<String> sizeList = IDConfig.getInstance().mConfigData.hotSizeArr;
                // The size is looked up again by its hotSizeArr position. A missing goods entry or
                // a failing SizeItem.init leaves the tap doing nothing, while clicks still resume
                // after the delay.
                PYGoodsItem pyGoods = ProjectManager.getInstance().mGoodsMap.get(sizeList.get(index));
                if (pyGoods != null) {
                    SizeItem sizeItem = null;
                    try {
                        sizeItem = SizeItem.init(pyGoods);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (sizeItem != null) {
                        ImageManager.getInstance().mSizeItem = sizeItem;
                        startActivityForResult(new Intent(SizeActivity.this, CameraActivity.class), 1280);
                    }
                }
            }
            mHandler.sendEmptyMessageDelayed(256, 2000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child that finishes without result data, as when the user backs out, leaves data null,
        // so no preview opens.
        if (null == data) {
            return;
        }
        // Both request codes lead to the same preview; PreviewActivity reads the chosen size and
        // photo from ImageManager, not from this intent.
        if (requestCode == 1280) {
            startActivity(new Intent(SizeActivity.this, PreviewActivity.class));
        }
        if (requestCode == 1281) {
            startActivity(new Intent(SizeActivity.this, PreviewActivity.class));
        }
    }
}
