/*
 * Runs the photo editing screen: it takes the shared edit bitmap from ImageManager, lets the user
 * erase pixels, apply the beauty filter with two strength values, pick a background color or
 * image, and drag a garment overlay, then composes all of these into a result bitmap. Pixel edits
 * live in one mutable bitmap that the eraser listener writes and getGPUImage filters for display,
 * so every later step sees earlier erasures. Tool tabs, panels and header buttons share one click
 * handler that tells tabs apart by a string index. Clothing lists come from ClothesManager and are
 * rebuilt on the main thread when it reports a remote load. nextAction reads the current
 * background, the filtered photo and the overlay matrix, stores the composite in ImageManager and
 * opens ResultActivity.
 */
package com.cyvatix.idphotohd.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.ColorItem;
import com.cyvatix.idphotohd.activity.model.EditClothingAdapter;
import com.cyvatix.idphotohd.activity.model.EditClothingBarAdapter;
import com.cyvatix.idphotohd.activity.model.EditColorAdapter;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.activity.view.DMTabBarView;
import com.cyvatix.idphotohd.activity.view.EditClothingView;
import com.cyvatix.idphotohd.activity.view.EditColorView;
import com.cyvatix.idphotohd.activity.view.EditFilterView;
import com.cyvatix.idphotohd.activity.view.EditSeekBarView;
import com.cyvatix.idphotohd.util.DMAdaptScreenUtils;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.GPUImageBeautyFilter;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.ImageTouchListener;
import com.cyvatix.idphotohd.util.clothes.ClothesManager;
import com.cyvatix.idphotohd.util.clothes.ClothingItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zeusees.tracking.FaceTracking;

/**
 * Also serves as the single click listener for the header buttons, both category buttons and every
 * tool tab built in initUI.
 */
public class EditActivity extends BaseActivity implements View.OnClickListener{

    //================================= *** Data *** =================================

    /// Bar data
    private ArrayList mToolViewDataList;

    private ImageButton mBtnBack;
    private ImageButton mBtnUndo;
    private ImageButton mBtnRedo;
    private Button mBtnNext;
    private LinearLayout mLinearLayoutBeauty;
    private LinearLayout mLinearLayoutClothes;
    private Button mBtnToolBeauty;
    private Button mBtnToolClothes;

    /**
     * Containers for the two tab rows; the category buttons in onClick show one and hide the
     * other.
     */
    private LinearLayout mToolViewBeauty;
    private LinearLayout mToolViewClothes;
    private EditFilterView mToolViewFilter; // 滤镜调节面板
    private EditSeekBarView mToolViewThinFace; // 瘦脸
    private EditSeekBarView mToolViewAcne; // 祛痘
    private EditSeekBarView mToolViewBlackRim; // 袪黑眼圈
    private EditSeekBarView mToolViewEraser; // 橡皮擦
    private EditColorView mToolViewColor; // 底色调节面板

    /// bg
    private RelativeLayout mEditViewBG;
    /**
     * Sized in initUI to the photo's aspect ratio; its width is the view-side reference for
     * bitmap-to-view scaling, both for the default clothing offset and for the export scale, and
     * its position offsets the magnifier crop.
     */
    private RelativeLayout mRectView;
    /**
     * Shows the background drawable; its hit rect also decides whether the magnifier is shown
     * during an eraser stroke.
     */
    private ImageView mImgViewColor;
    /**
     * Displays the filtered eraser bitmap and receives eraser touches, so eraser event coordinates
     * are in this view's space.
     */
    private ImageView mImgViewOriginal;
    /**
     * Dragged by mImageTouchListener; its image matrix is reused when the overlay is drawn into
     * the export.
     */
    private ImageView mImgViewClothing; // 衣服显示

    private EditClothingView mEditClothingViewWomen; // 女装view
    private EditClothingView mEditClothingViewMan; // 男装view

    /**
     * Last background picked; nextAction treats mIndex below 3 as a plain color and anything else
     * as an image resource.
     */
    private ColorItem mCurrentColorItem;

    /// ClothingData 相关数据
    private EditClothingBarAdapter mEditClothingBarAdapterMan; //  男装BarAdapter
    private EditClothingBarAdapter mEditClothingBarAdapterWomen; // 女装BarAdapter
    /**
     * Fixed first entry of each clothes list, set to mType 0 in initData and put back at position
     * 0 whenever a list is rebuilt.
     */
    private ClothingItem mClothingItemMan = new ClothingItem();
    private ClothingItem mClothingItemWomen = new ClothingItem();
    private EditClothingAdapter mEditClothingAdapterMan; //  男装Adapter
    private EditClothingAdapter mEditClothingAdapterWomen; //  女装Adapter

    /**
     * Cleared by the first changeClothing call that selects a garment, so the default downward
     * offset is applied once and later picks keep the position the user dragged to.
     */
    private boolean mFirstClothingFlag = true;

    /// Eraser 相关数据
    private RelativeLayout mMagnification; // 放大镜
    private ImageView mMagnificationImage;
    private FrameLayout mMagnificationSize;
    /**
     * Eraser size step from 0 to 4, written by the slider callback and read by
     * EraserOnTouchListener on every stroke; the default of 2 maps to a 15-pixel radius.
     */
    public int mEraserSizeIndex = 2;
    /**
     * Created only in initEraserBitmap; invisibleToolView and the eraser tab both dereference it.
     */
    private EraserOnTouchListener mEraserOnTouchListener;

    /// 磨皮、美白数值
    private float mSmoothValue = 0.15f;
    /**
     * Filter strengths passed to GPUImageBeautyFilter; with the defaults of 0.15 and 0.5 the first
     * display is already filtered, and the filter is bypassed only when both are 0.
     */
    private float mWhiteValue = 0.5f;

    /// Bitmap
    private Bitmap mBitmapOriginal;
    /**
     * Mutable working copy whose pixels the eraser clears; displayed and exported photo pixels all
     * come from it, while mBitmapOriginal is never written.
     */
    private Bitmap mBitmapEraser;

    /// 106点人脸识别
    private FaceTracking mMultiTrack106 = null;
    private boolean mTrack106 = false;
    private byte[] mNv21Data;

    /**
     * Drags the clothing overlay; its mEnable is on only while a clothing panel is open or after a
     * garment has loaded.
     */
    private ImageTouchListener mImageTouchListener;

    //================================= *** Method *** =================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initData uses clothing views bound in initUI, and initEvent attaches
        // callbacks to adapters that initData creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        initUI();
        initData();
        initEvent();

        MyApplication.getInstance().initGetApp();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager outlives the screen: a later remote load must not reach this one.
        ClothesManager.getInstance().mLoadRemoteDataInterface = null;
    }



    /**
     * Binds views, sizes the preview box to the photo's aspect ratio, builds the tab data and tab
     * views, and prepares the eraser bitmap and the default background. Width and height arrive as
     * strings, so Integer.parseInt throws on non-numeric text.
     */
    private void initUI() {
        mBtnBack = findViewById(R.id.edit_button_back);
        mBtnNext = findViewById(R.id.edit_button_next);
        mBtnUndo = findViewById(R.id.edit_button_undo);
        mBtnRedo = findViewById(R.id.edit_button_redo);

        mEditViewBG = findViewById(R.id.edit_view_bg);
        mRectView = findViewById(R.id.edit_rect_view);

        mImgViewColor = findViewById(R.id.edit_image_view_color);
        mImgViewOriginal = findViewById(R.id.edit_image_view);

        mImgViewClothing = findViewById(R.id.edit_image_view_clothing);

        mEditClothingViewWomen = findViewById(R.id.edit_tool_clothing_view_women);
        mEditClothingViewWomen.setVisibility(View.INVISIBLE);
        mEditClothingViewMan = findViewById(R.id.edit_tool_clothing_view_man);
        mEditClothingViewMan.setVisibility(View.INVISIBLE);

        SizeItem sizeItem = ImageManager.getInstance().mSizeItem;
        int width = Integer.parseInt(sizeItem.width);
        int height = Integer.parseInt(sizeItem.height);
        int baseWidth = DMAdaptScreenUtils.pt2Px(276);
        // The width stays at 276 pt and the height follows the ratio. Example: a size item of 295
        // by 413 gives 276 / 295 * 413 = 386.4, truncated to 386 pt before pt2Px.
        int baseHeight = DMAdaptScreenUtils.pt2Px((int)(276 / (double)width * height));
        RelativeLayout.LayoutParams rectViewLayoutParams = (RelativeLayout.LayoutParams)mRectView.getLayoutParams();
        rectViewLayoutParams.width = baseWidth;
        rectViewLayoutParams.height = baseHeight;
        mRectView.setLayoutParams(rectViewLayoutParams);


        /// 原始图片设置
        mBitmapOriginal = ImageManager.getInstance().mBitmapEdit.copy(Bitmap.Config.ARGB_8888, false);
        // The eraser bitmap and its touch listener are built only when the copy exists; the photo
        // view then shows the filtered eraser bitmap, not the original.
        if (null != mBitmapOriginal) {

            /// 初始化橡皮擦
            initEraserBitmap();

            /// 设置图片到面板
            mImgViewOriginal.setImageBitmap(getGPUImage());
        }


        /// ToolView 初始化
        mToolViewDataList = new ArrayList();

        // Entries are indexed 0 to 7; each index, as a string, becomes the tab tag that onClick
        // dispatches on and that the highlight helpers search for.
        String toolName[] = {"美颜","瘦脸","祛痘","祛黑眼圈","女装","男装","橡皮擦","背景"};

        int iconUnclick[] = {
                R.drawable.id_edit_tool_icon_unclick0,
                R.drawable.id_edit_tool_icon_unclick1,
                R.drawable.id_edit_tool_icon_unclick2,
                R.drawable.id_edit_tool_icon_unclick3,
                R.drawable.id_edit_tool_icon_unclick4,
                R.drawable.id_edit_tool_icon_unclick5,
                R.drawable.id_edit_tool_icon_unclick6,
                R.drawable.id_edit_tool_icon_unclick7
        };

        int iconClick[] = {
                R.drawable.id_edit_tool_icon_click0,
                R.drawable.id_edit_tool_icon_click1,
                R.drawable.id_edit_tool_icon_click2,
                R.drawable.id_edit_tool_icon_click3,
                R.drawable.id_edit_tool_icon_click4,
                R.drawable.id_edit_tool_icon_click5,
                R.drawable.id_edit_tool_icon_click6,
                R.drawable.id_edit_tool_icon_click7
        };

        // Each map holds both colors and both icons, so a tab can later be switched between states
        // from its index alone.
        for (int iconIndex = 0; iconIndex < 8; iconIndex++) {
            HashMap<String,Object> dataHash = new HashMap<>();

            dataHash.put("color_click", R.color.colorRoot);
            dataHash.put("color_unclick", R.color.colorEditToolBar);
            dataHash.put("tag", String.valueOf(iconIndex));
            dataHash.put("name", toolName[iconIndex]);
            dataHash.put("icon_click", iconClick[iconIndex]);
            dataHash.put("icon_unclick", iconUnclick[iconIndex]);

            mToolViewDataList.add(dataHash);
        }

        /// 第一行
        mLinearLayoutBeauty = findViewById(R.id.edit_linear_layout_beauty);
        mBtnUndo.setVisibility(View.INVISIBLE);
        mBtnRedo.setVisibility(View.INVISIBLE);

        // Only entry 0 gets a tab in the first row; entries 1 to 3 keep their data, but no tab
        // view is created for them here.
        for (int beautyIndex = 0; beautyIndex < 1; beautyIndex++) {

            HashMap dataHash = (HashMap)mToolViewDataList.get(beautyIndex);


            DMTabBarView dmTabBarView = new DMTabBarView(this);
            dmTabBarView.mTextView.setText((String)dataHash.get("name"));
            dmTabBarView.mTextView.setTextColor(ContextCompat.getColor(this, (Integer)dataHash.get("color_unclick")));
            dmTabBarView.mImageView.setImageResource((Integer)dataHash.get("icon_unclick"));

            // Both the button and its container get the tag: onClick reads it from the button,
            // while unclickToolViewItem and clickToolViewItemWithIndex look up the container by
            // it.
            dmTabBarView.mButton.setTag(dataHash.get("tag"));
            dmTabBarView.mButton.setOnClickListener(this);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(DMAdaptScreenUtils.pt2Px(84.5f), DMAdaptScreenUtils.pt2Px(69));
            dmTabBarView.setLayoutParams(linearLayoutParams);
            dmTabBarView.setTag(dataHash.get("tag"));

            mLinearLayoutBeauty.addView(dmTabBarView);
        }

        /// 第二行
        mLinearLayoutClothes = findViewById(R.id.edit_linear_layout_clothes);

        // Entries 4 to 7 make up the second row.
        for (int beautyIndex = 4; beautyIndex < 8; beautyIndex++) {

            HashMap dataHash = (HashMap)mToolViewDataList.get(beautyIndex);


            DMTabBarView dmTabBarView = new DMTabBarView(this);
            dmTabBarView.mTextView.setText((String)dataHash.get("name"));
            dmTabBarView.mTextView.setTextColor(ContextCompat.getColor(this, (Integer)dataHash.get("color_unclick")));
            dmTabBarView.mImageView.setImageResource((Integer)dataHash.get("icon_unclick"));

            dmTabBarView.mButton.setTag(dataHash.get("tag"));
            dmTabBarView.mButton.setOnClickListener(this);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(DMAdaptScreenUtils.pt2Px(84.5f), DMAdaptScreenUtils.pt2Px(69));
            dmTabBarView.setLayoutParams(linearLayoutParams);
            dmTabBarView.setTag(dataHash.get("tag"));

            mLinearLayoutClothes.addView(dmTabBarView);

        }


        /// ToolView
        mToolViewBeauty = findViewById(R.id.edit_tool_view_beauty);
        mToolViewClothes = findViewById(R.id.edit_tool_view_clothes);

        mBtnToolBeauty = findViewById(R.id.edit_tool_button_beauty);
        mBtnToolClothes = findViewById(R.id.edit_tool_button_clothes);

        /// 美颜Bar
        mToolViewFilter = findViewById(R.id.edit_tool_filter);
        mToolViewThinFace = findViewById(R.id.edit_tool_thin_face);
        mToolViewThinFace.mTextView.setText("瘦脸范围");
        mToolViewAcne = findViewById(R.id.edit_tool_acne);
        mToolViewAcne.mTextView.setText("祛痘范围");
        mToolViewBlackRim = findViewById(R.id.edit_tool_black_rim);
        mToolViewBlackRim.mTextView.setText("祛黑眼圈");
        mToolViewEraser = findViewById(R.id.edit_tool_eraser);
        mToolViewEraser.mTextView.setText("橡皮擦");
        // Starts the slider at the same step as mEraserSizeIndex so the slider and the radius
        // agree from the start.
        mToolViewEraser.setClickIndex(mEraserSizeIndex);
        /// 背景色 Bar
        mToolViewColor = findViewById(R.id.edit_tool_color);
        // Must run after mToolViewColor is bound, because it attaches the color adapter to that
        // view.
        initColorBG();


        /// 橡皮擦相关view
        mMagnificationImage = findViewById(R.id.edit_magnification_image);
        mMagnification = findViewById(R.id.edit_magnification_bg);
        // The magnifier stays hidden until an eraser touch lands inside the background view's
        // bounds.
        mMagnification.setVisibility(View.INVISIBLE);
        mMagnificationSize = findViewById(R.id.edit_magnification_size);

    }

    /**
     * Attaches the bar and clothes adapters for both genders. Each clothes list starts with the
     * fixed first item, followed by the garments of category 0, so get(0) needs at least one
     * category per gender. The current clothes id is reset before any selection, and a remote-load
     * listener is registered that posts message 256 to mHandler.
     */
    private void initData() {
        mEditClothingBarAdapterMan = new EditClothingBarAdapter(this, ClothesManager.getInstance().mClothesData.mBarArrMan);
        mEditClothingViewMan.mRecyclerViewBar.setAdapter(mEditClothingBarAdapterMan);

        mEditClothingBarAdapterWomen = new EditClothingBarAdapter(this, ClothesManager.getInstance().mClothesData.mBarArrWomen);
        mEditClothingViewWomen.mRecyclerViewBar.setAdapter(mEditClothingBarAdapterWomen);

        mClothingItemMan.mType = 0;
        List clothesList = new ArrayList();
        clothesList.add(mClothingItemMan);
        clothesList.addAll(ClothesManager.getInstance().mClothesData.mBarArrMan.get(0).mClothesArr);

        mClothingItemWomen.mType = 0;
        List clothesListWomen = new ArrayList();
        clothesListWomen.add(mClothingItemWomen);
        clothesListWomen.addAll(ClothesManager.getInstance().mClothesData.mBarArrWomen.get(0).mClothesArr);

        mEditClothingAdapterMan = new EditClothingAdapter(this, clothesList);
        mEditClothingViewMan.mRecyclerViewClothes.setAdapter(mEditClothingAdapterMan);

        mEditClothingAdapterWomen = new EditClothingAdapter(this, clothesListWomen);
        mEditClothingViewWomen.mRecyclerViewClothes.setAdapter(mEditClothingAdapterWomen);

        /// 重置当前衣服id
        ClothesManager.getInstance().resetCurrentClothesID();

        /// 监听远程数据加载完成
        ClothesManager.getInstance().mLoadRemoteDataInterface = new ClothesManager.LoadRemoteDataInterface() {
            @Override
            public void loadRemoteData() {
                // Posted rather than called directly, so reloadClothes runs on the main looper
                // whatever thread calls loadRemoteData.
                mHandler.sendEmptyMessage(256);
            }
        };

    }

    /**
     * Refills all four adapters from ClothesManager after remote data arrives. The clothes lists
     * are rebuilt from category 0 with the fixed first item in front, matching initData, so
     * afterwards they show category 0 again.
     */
    private void reloadClothes() {
        // clear() empties the list in place. The adapter keeps this same list
        // instance, so it must not be replaced.
        mEditClothingBarAdapterMan.mData.clear();
        mEditClothingBarAdapterMan.mData.addAll(ClothesManager.getInstance().mClothesData.mBarArrMan);
        mEditClothingBarAdapterMan.notifyDataSetChanged();

        mEditClothingBarAdapterWomen.mData.clear();
        mEditClothingBarAdapterWomen.mData.addAll(ClothesManager.getInstance().mClothesData.mBarArrWomen);
        mEditClothingBarAdapterWomen.notifyDataSetChanged();


        List clothesList = new ArrayList();
        clothesList.add(mClothingItemMan);
        clothesList.addAll(ClothesManager.getInstance().mClothesData.mBarArrMan.get(0).mClothesArr);

        mEditClothingAdapterMan.mData.clear();
        mEditClothingAdapterMan.mData.addAll(clothesList);
        mEditClothingAdapterMan.notifyDataSetChanged();

        List clothesListWomen = new ArrayList();
        clothesListWomen.add(mClothingItemWomen);
        clothesListWomen.addAll(ClothesManager.getInstance().mClothesData.mBarArrWomen.get(0).mClothesArr);

        mEditClothingAdapterWomen.mData.clear();
        mEditClothingAdapterWomen.mData.addAll(clothesListWomen);
        mEditClothingAdapterWomen.notifyDataSetChanged();

    }

    /**
     * Wires the header and category buttons to onClick and installs callbacks on the filter, the
     * eraser slider, the clothing panels and the four adapters. It must run after initData,
     * because it configures adapters created there.
     */
    private void initEvent() {
        mBtnBack.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        mBtnUndo.setOnClickListener(this);
        mBtnRedo.setOnClickListener(this);

        mBtnToolBeauty.setOnClickListener(this);
        mBtnToolClothes.setOnClickListener(this);

        /// 美颜
        mToolViewFilter.mEditFilterViewInterface = new EditFilterView.EditFilterViewInterface() {
            @Override
            public void callBack(float smooth, float white) {
                // Stores the new strengths before rebuilding the display, because getGPUImage
                // reads them from these fields.
                mSmoothValue = smooth;
                mWhiteValue = white;
                mImgViewOriginal.setImageBitmap(getGPUImage());
            }
        };

        /// 橡皮擦
        mToolViewEraser.mEditSeekBarViewInterface = new EditSeekBarView.EditSeekBarViewInterface() {
            @Override
            public void callBack(int index) {
                // Only the step is stored; EraserOnTouchListener turns it into a radius on each
                // touch, so the change applies from the next stroke.
                mEraserSizeIndex = index;
            }
        };

        // Dragging starts disabled. It is turned on when a clothing panel opens or a garment
        // loads, and off by the back buttons or when no garment is selected.
        mImageTouchListener = new ImageTouchListener();
        mImageTouchListener.imgViewEdit = mImgViewClothing;
        mImgViewClothing.setOnTouchListener(mImageTouchListener);

        /// 关闭衣服选择
        mEditClothingViewMan.mBtnBack.setOnClickListener((v -> {
            mEditClothingViewMan.setVisibility(View.INVISIBLE);
            unclickToolViewItem();
            mImageTouchListener.mEnable = false;
        }));

        mEditClothingViewWomen.mBtnBack.setOnClickListener((v -> {
            mEditClothingViewWomen.setVisibility(View.INVISIBLE);
            unclickToolViewItem();
            mImageTouchListener.mEnable = false;
        }));

        /// 衣服bar
        mEditClothingBarAdapterMan.mEditClothingBarInterface = new EditClothingBarAdapter.EditClothingBarInterface() {
            @Override
            public void callBack(int index) {
                /// 加载并显示相关item数据
                mEditClothingAdapterMan.mData.clear();
                mEditClothingAdapterMan.mData.add(mClothingItemMan);
                mEditClothingAdapterMan.mData.addAll(ClothesManager.getInstance().mClothesData.mBarArrMan.get(index).mClothesArr);
                mEditClothingAdapterMan.notifyDataSetChanged();
            }
        };

        mEditClothingBarAdapterWomen.mEditClothingBarInterface = new EditClothingBarAdapter.EditClothingBarInterface() {
            @Override
            public void callBack(int index) {
                /// 加载并显示相关item数据
                mEditClothingAdapterWomen.mData.clear();
                mEditClothingAdapterWomen.mData.add(mClothingItemWomen);
                mEditClothingAdapterWomen.mData.addAll(ClothesManager.getInstance().mClothesData.mBarArrWomen.get(index).mClothesArr);
                mEditClothingAdapterWomen.notifyDataSetChanged();
            }
        };

        /// 衣服 item
        mEditClothingAdapterMan.mEditClothingInterface = new EditClothingAdapter.EditClothingInterface() {
            // Refreshes the other gender's adapter as well, so both lists redraw after a pick,
            // then applies the current garment to the preview.
            @Override
            public void callBack() {
                mEditClothingAdapterWomen.notifyDataSetChanged();
                changeClothing();
            }
        };

        mEditClothingAdapterWomen.mEditClothingInterface = new EditClothingAdapter.EditClothingInterface() {
            @Override
            public void callBack() {
                mEditClothingAdapterMan.notifyDataSetChanged();
                changeClothing();
            }
        };


    }


    /**
     * Every tool tab shares the id dm_tab_bar_button, so tabs are told apart by their string tag.
     * Each tab branch first hides the edit panels and clears all highlights, then shows one panel
     * and highlights its tab. The clothing views are not among the panels hidden here; they close
     * only through their own back buttons.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_button_back){
            /// 返回按钮
            finish();
        } else if (v.getId() == R.id.edit_tool_button_beauty){
            /// 第一行大类Bar切换 美颜
            invisibleToolView();
            unclickToolViewItem();
            mToolViewBeauty.setVisibility(View.VISIBLE);
            mToolViewClothes.setVisibility(View.INVISIBLE);

        } else if (v.getId() == R.id.edit_tool_button_clothes){
            /// 第二行大类Bar切换 衣服
            invisibleToolView();
            unclickToolViewItem();
            mToolViewBeauty.setVisibility(View.INVISIBLE);
            mToolViewClothes.setVisibility(View.VISIBLE);

        } else if (v.getId() == R.id.dm_tab_bar_button){
            /// 按钮快捷事件
            invisibleToolView();
            unclickToolViewItem();
            String tag = (String) v.getTag();

            if (tag.equals("0")){
                mToolViewFilter.setVisibility(View.VISIBLE);
                clickToolViewItemWithIndex(Integer.valueOf(tag));
            } else if (tag.equals("1")){
                mToolViewThinFace.setVisibility(View.VISIBLE);
                clickToolViewItemWithIndex(Integer.valueOf(tag));
            } else if (tag.equals("2")){
                mToolViewAcne.setVisibility(View.VISIBLE);
                clickToolViewItemWithIndex(Integer.valueOf(tag));
            } else if (tag.equals("3")){
                mToolViewBlackRim.setVisibility(View.VISIBLE);
                clickToolViewItemWithIndex(Integer.valueOf(tag));
            } else if (tag.equals("4")){
                mEditClothingViewWomen.setVisibility(View.VISIBLE);
                clickToolViewItemWithIndex(Integer.valueOf(tag));
                // Tags 4 and 5 also enable dragging of the overlay while their panel is open.
                mImageTouchListener.mEnable = true;
            } else if (tag.equals("5")){
                mEditClothingViewMan.setVisibility(View.VISIBLE);
                clickToolViewItemWithIndex(Integer.valueOf(tag));
                mImageTouchListener.mEnable = true;
            } else if (tag.equals("6")){
                // Set after invisibleToolView has turned it off, so this is the only tab that
                // leaves the eraser active.
                mEraserOnTouchListener.mEnable = true;
                mToolViewEraser.setVisibility(View.VISIBLE);
                clickToolViewItemWithIndex(Integer.valueOf(tag));
            } else if (tag.equals("7")){
                mToolViewColor.setVisibility(View.VISIBLE);
                clickToolViewItemWithIndex(Integer.valueOf(tag));
            }
            Log.i("edit", "onClick: "+tag);
        } else if (v.getId() == R.id.edit_button_next){
            /// next按钮事件
            nextAction();
        } else if (v.getId() == R.id.edit_button_undo) {

        } else if (v.getId() == R.id.edit_button_redo) {

        }
    }


    //================================= *** 背景色 Edit *** =================================
    /// 初始化 背景颜色
    private void initColorBG() {
        /// 第一种颜色为默认值
        changeColorBG(ImageManager.getInstance().mSizeItem.getColorArr().get(0));

        // The adapter starts with item 0 selected, matching the default applied just above; each
        // tap looks the item up by index in the same color list and applies it.
        EditColorAdapter editColorAdapter = new EditColorAdapter(this, ImageManager.getInstance().mSizeItem.getColorArr(),0);
        mToolViewColor.recyclerView.setAdapter(editColorAdapter);
        editColorAdapter.mEditColorInterface = new EditColorAdapter.EditColorInterface() {
            @Override
            public void callBack(int index) {
                Log.i("EditActivity", "callBack: tool view color index - "+index);
                ColorItem colorItem = ImageManager.getInstance().mSizeItem.getColorArr().get(index);
                changeColorBG(colorItem);
            }
        };
    }

    /**
     * Records the choice for nextAction and shows its drawable as the preview background.
     */
    private void changeColorBG(ColorItem colorItem) {
        mCurrentColorItem = colorItem;
        mImgViewColor.setImageDrawable(ContextCompat.getDrawable(this, colorItem.mImage));
    }

    //================================= *** ToolView相关(Bar、Button等) *** =================================

    /// 全部不属于选中状态
    private void unclickToolViewItem() {

        /// 第一排
        for (int i = 0; i < 4; i++) {
            // Resets tags 0 to 3 inside mToolViewBeauty and tags 4 to 7 inside mToolViewClothes to
            // their unclicked color and icon; findViewWithTag also searches descendants, and a tag
            // with no view is skipped.
            DMTabBarView tabBarView = mToolViewBeauty.findViewWithTag(String.valueOf(i));
            if (null != tabBarView) {
                HashMap hashMap = (HashMap)mToolViewDataList.get(i);
                tabBarView.mTextView.setTextColor(ContextCompat.getColor(this, (Integer)hashMap.get("color_unclick")));
                tabBarView.mImageView.setImageResource((Integer)hashMap.get("icon_unclick"));
            }
        }

        /// 第二排
        for (int i = 4; i < 8; i++) {
            DMTabBarView tabBarView = mToolViewClothes.findViewWithTag(String.valueOf(i));
            if (null != tabBarView) {
                HashMap hashMap = (HashMap)mToolViewDataList.get(i);
                tabBarView.mTextView.setTextColor(ContextCompat.getColor(this, (Integer)hashMap.get("color_unclick")));
                tabBarView.mImageView.setImageResource((Integer)hashMap.get("icon_unclick"));
            }
        }
    }

    /// 高亮指定index的view
    private void clickToolViewItemWithIndex(int index) {
        // Indices below 4 are looked up in the beauty panel and the rest in the clothes panel, the
        // same split that unclickToolViewItem uses.
        DMTabBarView tabBarView;

        if (index < 4) {
            tabBarView = mToolViewBeauty.findViewWithTag(String.valueOf(index));
        } else {
            tabBarView = mToolViewClothes.findViewWithTag(String.valueOf(index));
        }

        if (null != tabBarView) {
            HashMap hashMap = (HashMap)mToolViewDataList.get(index);
            tabBarView.mTextView.setTextColor(ContextCompat.getColor(this, (Integer)hashMap.get("color_click")));
            tabBarView.mImageView.setImageResource((Integer)hashMap.get("icon_click"));
        }
    }

    /// 隐藏所有编辑面板
    private void invisibleToolView() {
        // Hides the six edit panels and disables the eraser; this relies on mEraserOnTouchListener
        // having been created in initEraserBitmap.
        mToolViewFilter.setVisibility(View.INVISIBLE);
        mToolViewThinFace.setVisibility(View.INVISIBLE);
        mToolViewAcne.setVisibility(View.INVISIBLE);
        mToolViewBlackRim.setVisibility(View.INVISIBLE);
        mToolViewEraser.setVisibility(View.INVISIBLE);
        mToolViewColor.setVisibility(View.INVISIBLE);

        mEraserOnTouchListener.mEnable = false;
    }

    //================================= *** 功能相关 *** =================================

    private void initEraserBitmap() {
        // Creates a mutable ARGB_4444 bitmap the size of the original and draws the original into
        // it; its alpha channel lets erased pixels become transparent. The eraser listener is
        // attached here so it exists before any panel switch.
        mBitmapEraser = Bitmap.createBitmap(mBitmapOriginal.getWidth(), mBitmapOriginal.getHeight(), Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(mBitmapEraser);
        canvas.drawBitmap(mBitmapOriginal, 0, 0, null);

        mEraserOnTouchListener = new EraserOnTouchListener();
        mImgViewOriginal.setOnTouchListener(mEraserOnTouchListener);
    }

    /**
     * Composes the export at the edit bitmap's size: a white fill, then the background color or
     * background image, then the filtered photo stretched to the full rect, then the selected
     * garment. The result and the background index go to ImageManager before ResultActivity
     * starts.
     */
    private void nextAction() {
        Bitmap bitmap = ImageManager.getInstance().mBitmapEdit.copy(Bitmap.Config.ARGB_8888, false);

        /// 创建结果图新的Bitmap
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        Canvas canvas = new Canvas(bitmapResult);     //在image上创建canvas
        canvas.drawColor(Color.WHITE);

        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = bitmap.getWidth();
        rect.bottom = bitmap.getHeight();

        /// 增加背景色
        if (mCurrentColorItem.mIndex < 3) {
            // Indices 0 to 2 are painted as plain colors from mColorEdit; higher ones decode
            // mImage and stretch it to the full rect, whatever its own size.
            canvas.drawColor(ContextCompat.getColor(this, mCurrentColorItem.mColorEdit));
        } else {
            /// 背景图片绘制
            Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), mCurrentColorItem.mImage);
            canvas.drawBitmap(backgroundBitmap, null, rect, paint);
        }

        /// 绘制编辑后的图片
        canvas.drawBitmap(getGPUImage(), null, rect, paint);

        /// 绘制衣服
        if (!ClothesManager.getInstance().mCurrentClothesID.equals("-1")) {

            // Copies the on-screen matrix, so scaling it for the export leaves the preview's
            // matrix unchanged.
            Matrix clothingMatrix = new Matrix(mImgViewClothing.getImageMatrix());

            String currentClothesID = ClothesManager.getInstance().mCurrentClothesID;

            ClothingItem clothingItem = ClothesManager.getInstance().mClothesData.mClothesMap.get(currentClothesID);
            if (null != clothingItem) {
                Bitmap clothesBM = null;
                if (clothingItem.mIsLocal) {
                    // Local garments are read from a relative clothes path and remote ones from
                    // the first app-specific external files directory; both pass mKey, parsed as
                    // an integer, to DTUtils.readClothesBitmap.
                    String localPath = "clothes/" + clothingItem.mFileName + ".png.dat";
                    clothesBM = DTUtils.readClothesBitmap(localPath, Integer.parseInt(clothingItem.mKey));
                } else {
                    File paths[] = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
                    clothesBM = DTUtils.readClothesBitmap(new File(paths[0],clothingItem.mFileName + ".png.dat"), Integer.parseInt(clothingItem.mKey));
                }

                /// 缩放矩阵
                float scale = 1.0f * mBitmapOriginal.getWidth() / mRectView.getWidth();
                clothingMatrix.postScale(scale, scale);

                canvas.drawBitmap(clothesBM, clothingMatrix, paint);
            }

        }

        //装载到结果图中
        ImageManager.getInstance().mBitmapResult = bitmapResult;
        // Stores the background index alongside the composite for the next screen.
        ImageManager.getInstance().mResultColor = mCurrentColorItem.mIndex;

        /// 跳转到结果图面板
        Intent intent = new Intent(this, ResultActivity.class);
        startActivity(intent);
    }

    // 获取指定View的截图
    private Bitmap getScreenBm(View targetView){
        // Builds and returns the view's drawing cache; the magnifier crops its image from this
        // snapshot of mEditViewBG.
        targetView.setDrawingCacheEnabled(true);

        targetView.buildDrawingCache();
        Bitmap screenshot = targetView.getDrawingCache();
        return screenshot;
    }

    /// 根据坐标判断当前事件是否位于编辑区域
    private boolean isInEditView(MotionEvent event) {
        // Event coordinates are relative to mImgViewOriginal, so the background's hit rect is
        // shifted by the photo view's left and top. Both hit rects are in parent coordinates.
        // Example: photo at (10, 20) and a 300 by 400 background at (10, 20) gives (0, 0, 300,
        // 400), so a touch at (150, 390) counts as inside.
        Rect originalViewRect = new Rect();
        mImgViewOriginal.getHitRect(originalViewRect);

        Rect colorViewRect = new Rect();
        mImgViewColor.getHitRect(colorViewRect);

        Rect rect = new Rect();
        rect.left = colorViewRect.left - originalViewRect.left;
        rect.right = rect.left + colorViewRect.width();
        rect.top = colorViewRect.top - originalViewRect.top;
        rect.bottom = rect.top + colorViewRect.height();

        if (rect.contains((int)event.getX(),(int)event.getY())) {
            return true;
        }

        return false;
    }

    // 根据坐标，获取手指周围的截图区域
    public Bitmap getMagnifierImage(Bitmap bitmap, MotionEvent event){

        // Crops a square of 60 dp centred on the finger from the snapshot. The touch is moved into
        // mEditViewBG's space by adding mRectView's position, shifted back by half the square,
        // then clamped to the bitmap. Example with dp2px(60) = 150 and a 500 px wide snapshot: x =
        // 400 becomes 350, because 400 + 150 passes 500, and x = -20 becomes 0.
        Matrix matrix = new Matrix();
        matrix.setScale(1, 1);

        int w = DMAdaptScreenUtils.dp2px(60);
        int h = DMAdaptScreenUtils.dp2px(60);
        int x = (int)(event.getX() - DMAdaptScreenUtils.dp2px(30) + mRectView.getX());//获取x坐标
        int y = (int)(event.getY() - DMAdaptScreenUtils.dp2px(30) + mRectView.getY());//获取y坐标

        if(x < 0){//防止越界
            x = 0;
        }

        if(y < 0){
            y = 0;
        }

        //截取Bitmap

        x = x+w >= bitmap.getWidth() ? bitmap.getWidth()-w: x;
        y = y+h >= bitmap.getHeight() ? bitmap.getHeight()-h : y;

        return Bitmap.createBitmap(bitmap,x,y,w,h,matrix,true);
    }


    // 橡皮擦点击事件监听器
    class EraserOnTouchListener implements View.OnTouchListener {
        /**
         * Set only by the eraser tab and cleared by invisibleToolView; while false, onTouch
         * returns false and leaves the touch unconsumed.
         */
        boolean mEnable = false;

        /**
         * Each ratio is computed on the first touch that needs it and then cached, so both assume
         * the photo view keeps its width.
         */
        float mBitmapPerViewRatio = 0.0f; //图片宽度与控件宽度之比
        float mViewPerBitmapRatio = 0.0f; //控件宽度与图片宽度之比

        /// 各档橡皮擦半径
        private int mSizeWidth0 = 5;
        private int mSizeWidth1 = 10;
        private int mSizeWidth2 = 15;
        private int mSizeWidth3 = 25;
        private int mSizeWidth4 = 30;

        /**
         * Maps mEraserSizeIndex 0 to 4 to radii of 5, 10, 15, 25 and 30 bitmap pixels; any other
         * index falls through to 30.
         */
        private int getSizeWidth() {
            return mEraserSizeIndex == 0 ? mSizeWidth0 : (mEraserSizeIndex == 1 ? mSizeWidth1 : (mEraserSizeIndex == 2 ? mSizeWidth2 : (mEraserSizeIndex == 3 ?  mSizeWidth3 : mSizeWidth4)));
        }

        /**
         * Handles eraser strokes on the photo view while enabled. Down and move clear a disc, show
         * the raw eraser bitmap and refresh the magnifier; down also resizes the magnifier ring;
         * up hides the magnifier and restores the filtered image. Returning true consumes the
         * gesture, so move and up events keep arriving.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (v == mImgViewOriginal && mEnable){

                // 手指移动时，橡皮擦效果
                if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mBitmapPerViewRatio == 0.0f) {
                        mBitmapPerViewRatio = mBitmapEraser.getWidth() * 1.0f / mImgViewOriginal.getWidth();
                    }

                    // 触摸点换算到图片坐标
                    int touchX = (int) (event.getX() * mBitmapPerViewRatio);
                    int touchY = (int) (event.getY() * mBitmapPerViewRatio);

                    // Scans the square around the touch and clears only the pixels within the
                    // radius, skipping any outside the bitmap, which setPixel would reject. With
                    // radius 15 at (200, 100), x runs from 185 to 214 and y from 85 to 114.
                    for (int x = touchX - getSizeWidth(); x < touchX + getSizeWidth(); x++) {
                        for (int y = touchY - getSizeWidth(); y < touchY + getSizeWidth(); y++) {

                            if (y >= 0 && y < mBitmapEraser.getHeight() && x >= 0 && x < mBitmapEraser.getWidth()) {
                                /// 圆形焦点
                                if (Math.sqrt((touchX - x) * (touchX - x) + (touchY - y) * (touchY - y)) <= getSizeWidth()) {
                                    mBitmapEraser.setPixel(x, y, Color.TRANSPARENT);
                                }
                            }
                        }
                    }
                    // While the finger moves, the unfiltered eraser bitmap is shown, so no filter
                    // pass runs per move event; the filtered image comes back on ACTION_UP.
                    mImgViewOriginal.setImageBitmap(mBitmapEraser);

                    // 判断eraser坐标
                    if (isInEditView(event)) {
                        mMagnification.setVisibility(View.VISIBLE);
                    } else {
                        mMagnification.setVisibility(View.INVISIBLE);
                    }
                    // The magnifier image comes from a fresh snapshot of the whole edit area on
                    // each event.
                    mMagnificationImage.setImageBitmap(getMagnifierImage(getScreenBm(mEditViewBG),event));

                }

                // 点击时，改变放大镜面积，跟幅员呈正比
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 放大镜显示出来，控件数值修改
                    if (mViewPerBitmapRatio == 0.0f) {
                        mViewPerBitmapRatio = mImgViewOriginal.getWidth() * 1.0f / mBitmapEraser.getWidth();
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMagnificationSize.getLayoutParams();
                    // The ring is the eraser diameter in view pixels, enlarged by 1.5. Example:
                    // radius 15 with a view-to-bitmap ratio of 0.5 gives 15 * 0.5 * 2 * 1.5 =
                    // 22.5, truncated to 22.
                    int width = (int)(getSizeWidth() * mViewPerBitmapRatio * 2 * 1.5);
                    int height = (int)(getSizeWidth() * mViewPerBitmapRatio * 2 * 1.5);
                    params.width = width;
                    params.height = height;
                    mMagnificationSize.setLayoutParams(params);
                }

                // 手指松开后，放大镜图标隐藏，显示gpu图片
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    mMagnification.setVisibility(View.INVISIBLE);

                    mImgViewOriginal.setImageBitmap(getGPUImage());
                }



                return true;
            }
            return false;
        }
    }


    /**
     * Returns the eraser bitmap run through the beauty filter, or the eraser bitmap itself when
     * both strengths are exactly 0, so display and export always include erasures.
     */
    private Bitmap getGPUImage() {

        if (mSmoothValue != 0 || mWhiteValue != 0) {
            return GPUImageBeautyFilter.getGPUImage(this, mBitmapEraser, mSmoothValue, mWhiteValue);
        }
        return mBitmapEraser;
    }




    /**
     * Maps a view x into the range -1 to 1, with 0 at the centre. Example: width 200 and x 50 give
     * (50 - 100) / 100 = -0.5.
     */
    private float view2openglX(int x, int width) {
        float openglX = 0;
        float centerX = width/2.0f;
        openglX = ((float)x - centerX) / centerX;
        return openglX;
    }

    /**
     * Works like the x mapping but is flipped so up is positive: height 200 and y 50 give (100 -
     * 50) / 100 = 0.5.
     */
    private float view2openglY(int y, int height) {
        float openglY = 0;
        float centerY = height/2.0f;
        openglY = (centerY - (float)y) / centerY;
        return openglY;
    }

    /// 修改衣服
    private void changeClothing() {

        /// 设置选择衣服，NONE ID = -1
        if (!ClothesManager.getInstance().mCurrentClothesID.equals("-1")) {
            // The id "-1" means no garment: dragging stops and a transparent drawable replaces the
            // overlay. Any other id is looked up in mClothesMap; if found, the garment is decoded
            // from its local or remote file, shown, and made draggable.
            String currentClothesID = ClothesManager.getInstance().mCurrentClothesID;

            ClothingItem clothingItem = ClothesManager.getInstance().mClothesData.mClothesMap.get(currentClothesID);
            if (null != clothingItem) {
                if (clothingItem.mIsLocal) {
                    String localPath = "clothes/" + clothingItem.mFileName + ".png.dat";
                    Bitmap bmpLocal = DTUtils.readClothesBitmap(localPath, Integer.parseInt(clothingItem.mKey));
                    mImgViewClothing.setImageBitmap(bmpLocal);
                } else {
                    File paths[] = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
                    Bitmap bmpRemote = DTUtils.readClothesBitmap(new File(paths[0],clothingItem.mFileName + ".png.dat"), Integer.parseInt(clothingItem.mKey));
                    mImgViewClothing.setImageBitmap(bmpRemote);
                }

                /// 衣服可移动
                mImageTouchListener.mEnable = true;
            }

            /// 设置起始位置
            if (mFirstClothingFlag) {
                mFirstClothingFlag = false;
                // On the first selection only, the overlay is pushed down by a fraction of the
                // preview width. For a 1024 px wide box this is 1024 / 1024 * 618 * 0.645 = 398.6
                // px; at 512 px it is about 199.3 px. This step runs even when the id had no map
                // entry.
                float clothingOffsetY = mRectView.getWidth() / 1024.0f * 618 * 0.645f;
                /// 统一位置
                Matrix imgMatrix = mImgViewClothing.getImageMatrix();
                imgMatrix.postTranslate(0, clothingOffsetY);
                //为ImageView设置Matrix，这步操作是让设置的平移矩阵生效
                mImgViewClothing.setScaleType(ImageView.ScaleType.MATRIX);
                mImgViewClothing.setImageMatrix(imgMatrix);

            }

        } else {
            /// 衣服不可移动
            mImageTouchListener.mEnable = false;
            mImgViewClothing.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.clothing_transparent));
        }
    }

    /**
     * Main-looper handler, so reloadClothes, triggered by message 256 from the remote-load
     * listener, updates the adapters on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 256) {
                /// 重新加载衣服列表数据
                reloadClothes();
            }
        }

    };



    //================================= *** 106 点检测 *** =================================

    void InitModelFiles(){

        //将assets文件夹下的model文件复制到外部存储
        copyFilesFromAssets(this,"ZeuseesFaceTracking", Environment.getExternalStorageDirectory() + File.separator + "ZeuseesFaceTracking");

    }
    /**
     * Copies an asset path to a file path recursively. A non-empty listing is treated as a
     * directory, which is created and recursed into; anything else is opened as a single asset
     * file and copied in 1024-byte chunks. A failed mkdir, as when the folder already exists, is
     * only logged; any exception is printed and ends that branch of the copy.
     */
    public void copyFilesFromAssets(Context context, String oldPath, String newPath) {
        try {
            String fileNames[] = context.getAssets().list(oldPath);
            if (fileNames != null && fileNames.length > 0) {//如果是目录
                File file = new File(newPath);
                if (!file.mkdir()) {
                    Log.d("mkdir","can't make folder");
                }

                for (String fileName : fileNames) {
                    copyFilesFromAssets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {//如果是文件
                InputStream is = context.getAssets().open(oldPath);
                FileOutputStream fos = new FileOutputStream(new File(newPath));
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                is.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
