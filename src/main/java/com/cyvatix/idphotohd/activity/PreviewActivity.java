/*
 * Shows the photo held in ImageManager behind a crop rectangle shaped like the chosen ID-photo
 * size, with guide lines the user can toggle. The rectangle size comes from ImageManager's
 * mSizeItem, and the image comes from its mBitmapCamera, so both must be set before this screen
 * opens. On next, the visible framing is rendered at the bitmap's resolution and checked for a
 * face. It is then shrunk if large and sent to ReqManager.faceRequest. The returned mask makes the
 * background transparent, the result is cut to the rectangle's area, and it is stored as
 * mBitmapEdit before EditActivity starts. Request failure reaches the UI thread as message 512 on
 * mHandler.
 */
package com.cyvatix.idphotohd.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.FaceData;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.util.AdjustmentTouchListener;
import com.cyvatix.idphotohd.util.DMAdaptScreenUtils;
import com.cyvatix.idphotohd.util.DMImageUtils;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.ReqManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class PreviewActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton mBtnBack;
    private ImageView mImgView;
    private RelativeLayout mRectView;
    private Button mBtnNext;
    /**
     * True while the guide frames and their labels are meant to be shown; it starts true, so the
     * first tap on the line button hides them.
     */
    private boolean mLineFlag = true;
    private Button mBtnLine;
    private ImageView mImgViewLine;
    private TextView mTextViewLine;
    /**
     * Read-only copy of the camera bitmap; btnActionNext draws from it, while the image view
     * itself displays the original.
     */
    private Bitmap mBitmap;
    private KProgressHUD mHud;
    private LinearLayout mTipViewCamera;
    private LinearLayout mTipViewImage;
    private FrameLayout mFrameLayoutLeft;
    private FrameLayout mFrameLayoutRight;
    private FrameLayout mFrameLayoutHorizontal;
    private TextView mTextViewLeft;
    private TextView mTextViewRight;
    private TextView mTextViewEye;
    /**
     * Bound to the main looper, so the faceRequest callback can post 512 and have the toast shown
     * on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 512: network request failed
            if (512 == msg.what) {
                Toast.makeText(PreviewActivity.this, getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops any pending 512 so no toast is raised after the screen is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Order matters: initData and initEvent use the views that initUI looks up.
        initUI();
        initData();
        initEvent();
    }

    private void initUI() {
        mBtnBack = findViewById(R.id.preview_button_back);
        mImgView = findViewById(R.id.preview_image_view);
        mRectView = findViewById(R.id.preview_rect_view);
        mBtnNext = findViewById(R.id.preview_button_next);
        mTipViewCamera = findViewById(R.id.preview_tip_view_camera);
        mTipViewImage = findViewById(R.id.preview_tip_view_image);
        mFrameLayoutLeft = findViewById(R.id.preview_frame_layout_vertical_left);
        mFrameLayoutRight = findViewById(R.id.preview_frame_layout_vertical_right);
        mFrameLayoutHorizontal = findViewById(R.id.preview_frame_layout_horizontal);
        mTextViewLeft = findViewById(R.id.preview_text_view_left);
        mTextViewRight = findViewById(R.id.preview_text_view_right);
        mTextViewEye = findViewById(R.id.preview_text_view_eye);
        mImgViewLine = findViewById(R.id.id_preview_btn_line_img_view);
        mTextViewLine = findViewById(R.id.id_preview_btn_line_text_view);
        mBtnLine = findViewById(R.id.id_preview_btn_line);
        // sizeItem.width and height must be numeric strings; Integer.parseInt throws
        // NumberFormatException otherwise and the screen fails to open.
        SizeItem sizeItem = ImageManager.getInstance().mSizeItem;
        int sizeWidth = Integer.parseInt(sizeItem.width);
        int sizeHeight = Integer.parseInt(sizeItem.height);
        // The rectangle is always 276 pt wide, and its height keeps the size's aspect. For a 295 x
        // 413 size, ptPerSizeUnit = 276 / 295 ≈ 0.9356, so the height is 413 × 0.9356 ≈ 386 pt.
        int rectWidth = DMAdaptScreenUtils.pt2Px(276);
        double ptPerSizeUnit = 276;
        ptPerSizeUnit /= sizeWidth;
        double rectHeightPt = sizeHeight * ptPerSizeUnit;
        // The height is truncated to whole points before conversion, so 386.4 pt becomes 386 pt.
        int rectHeight = DMAdaptScreenUtils.pt2Px((int) rectHeightPt);
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) mRectView.getLayoutParams();
        relativeLayoutParams.width = rectWidth;
        relativeLayoutParams.height = rectHeight;
        mRectView.setLayoutParams(relativeLayoutParams);
        Bitmap bitmap = ImageManager.getInstance().mBitmapCamera;
        // The copy is immutable; Bitmap.copy returns null if it cannot be made, which the next
        // check guards.
        mBitmap = bitmap.copy(bitmap.getConfig(), false);
        if (mBitmap != null) {
            mImgView.setImageBitmap(bitmap);
            AdjustmentTouchListener adjustmentTouchListener = new AdjustmentTouchListener();
            // The listener gets the image view through mImgViewEdit; btnActionNext later reads
            // that view's image matrix, so the placement the view ends up with is what gets
            // rendered.
            adjustmentTouchListener.mImgViewEdit = mImgView;
            mImgView.setOnTouchListener(adjustmentTouchListener);
        }
    }

    private void initData() {
        // INVISIBLE rather than GONE keeps the hidden tip's layout space, so the screen does not
        // shift between the two cases.
        if (ImageManager.getInstance().mCameraPhoto) {
            mTipViewCamera.setVisibility(View.VISIBLE);
            mTipViewImage.setVisibility(View.INVISIBLE);
        } else {
            mTipViewCamera.setVisibility(View.INVISIBLE);
            mTipViewImage.setVisibility(View.VISIBLE);
        }
    }

    private void initEvent() {
        mBtnBack.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        mBtnLine.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.preview_button_back) {
            finish();
        }
        if (view.getId() == R.id.preview_button_next) {
            btnActionNext();
        }
        if (view.getId() == R.id.id_preview_btn_line) {
            btnActionLine();
        }
    }

    private void btnActionLine() {
        // The flag is flipped first, so each branch applies the new state.
        mLineFlag = !mLineFlag;
        if (mLineFlag) {
            mImgViewLine.setImageResource(R.drawable.id_preview_btn_line_icon0);
            mTextViewLine.setTextColor(ContextCompat.getColor(this, R.color.colorPreviewLineIcon0));
            mFrameLayoutLeft.setVisibility(View.VISIBLE);
            mFrameLayoutRight.setVisibility(View.VISIBLE);
            mFrameLayoutHorizontal.setVisibility(View.VISIBLE);
            mTextViewLeft.setVisibility(View.VISIBLE);
            mTextViewRight.setVisibility(View.VISIBLE);
            mTextViewEye.setVisibility(View.VISIBLE);
        } else {
            mImgViewLine.setImageResource(R.drawable.id_preview_btn_line_icon1);
            mTextViewLine.setTextColor(ContextCompat.getColor(this, R.color.colorPreviewLineIcon1));
            mFrameLayoutLeft.setVisibility(View.INVISIBLE);
            mFrameLayoutRight.setVisibility(View.INVISIBLE);
            mFrameLayoutHorizontal.setVisibility(View.INVISIBLE);
            mTextViewLeft.setVisibility(View.INVISIBLE);
            mTextViewRight.setVisibility(View.INVISIBLE);
            mTextViewEye.setVisibility(View.INVISIBLE);
        }
    }

    private void btnActionNext() {
        mImgView.setScaleType(ImageView.ScaleType.MATRIX);
        // scale converts view pixels to bitmap pixels: a 1080-wide bitmap in a 540-wide view gives
        // 2, so a 540 × 720 view becomes a 1080 × 1440 output.
        float scale = mBitmap.getWidth() * 1.0f / mImgView.getWidth();
        int newWidth = (int) (mImgView.getWidth() * scale);
        int newHeight = (int) (mImgView.getHeight() * scale);
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The image matrix maps bitmap pixels to view pixels, and postScale then enlarges that
        // mapping to output size; parts of the output the image does not cover stay white from
        // drawColor.
        Matrix matrix = new Matrix(mImgView.getImageMatrix());
        matrix.postScale(scale, scale);
        canvas.drawBitmap(mBitmap, matrix, paint);
        uploadImage(bitmap);
    }

    private void uploadImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The image is redrawn as RGB_565 because android.media.FaceDetector only accepts bitmaps
        // in that format.
        Bitmap rgb565Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        Canvas canvas = new Canvas(rgb565Bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // With maxFaces 1 the count is 0 or 1. A zero result toasts and returns before the
        // progress HUD is created.
        FaceDetector faceDetector = new FaceDetector(width, height, 1);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        int faceCount = faceDetector.findFaces(rgb565Bitmap, faces);
        Log.v("------------->", "检测人脸 " + faceCount);
        if (0 == faceCount) {
            Toast.makeText(this, getString(R.string.id_check_face_failure), Toast.LENGTH_SHORT).show();
            return;
        }
        // Face detection runs on the full size, and only the upload is reduced. A 3000 × 4000
        // image gives ratio 1980 / 4000 = 0.495, so it becomes 1485 × 1980.
        int maxLength = Math.max(width, height);
        if (maxLength > 2000) {
            float ratio = 1980 * 1.0f / maxLength;
            bitmap = DMImageUtils.scale(bitmap, ratio, ratio);
        }

        mHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.id_please_wait))
                .setDimAmount(0.5f);
        mHud.show();
        // The lambda needs an effectively final reference to the possibly rescaled bitmap.
        Bitmap finalBitmap = bitmap;
        ReqManager.getInstance().faceRequest(
                bitmap,
                (success, faceData) -> {
                    if (success) {
                        Bitmap bitmapResult = faceData.bitmapResult;
                        // The mask is applied to the same bitmap that was uploaded; idPhoto reads
                        // both at the same coordinates, so they must have equal dimensions.
                        Bitmap resultImage = idPhoto(finalBitmap, bitmapResult);
                        resultImage.setHasAlpha(true);
                        // ratio maps view coordinates to result pixels. With a 1440-high result
                        // and a 720-high view it is 2, so a rectangle at (100, 50) sized 552 × 772
                        // is clipped at (200, 100) with size 1104 × 1544. getX and getY are
                        // relative to the rectangle's parent, so that parent must share the image
                        // view's origin.
                        float ratio = resultImage.getHeight() * 1.0f / mImgView.getHeight();
                        int clipWidth = (int) (mRectView.getWidth() * ratio);
                        int clipHeight = (int) (mRectView.getHeight() * ratio);
                        int offsetX = (int) (mRectView.getX() * ratio);
                        int offsetY = (int) (mRectView.getY() * ratio);
                        resultImage = DMImageUtils.clip(resultImage, offsetX, offsetY, clipWidth, clipHeight);
                        // EditActivity picks the result up from the ImageManager singleton rather
                        // than from the intent.
                        ImageManager.getInstance().mBitmapEdit = resultImage;
                        startActivity(new Intent(PreviewActivity.this, EditActivity.class));
                    } else {
                        mHandler.sendEmptyMessage(512);
                    }
                    // The HUD is dismissed on both outcomes, after EditActivity has been started
                    // on success.
                    mHud.dismiss();
                });
    }

    /**
     * Runs the same crop-and-hand-off steps as the upload callback, but on a FaceData loaded from
     * assets. It clips bitmapBodyImage directly, with no face detection, request or mask step.
     */
    private void imageTest() {
        mHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.id_please_wait))
                .setDimAmount(0.5f);
        mHud.show();

        FaceData faceData = testFaceData();
        Bitmap bitmapResult = faceData.bitmapBodyImage;
        bitmapResult.setHasAlpha(true);
        float ratio = bitmapResult.getHeight() * 1.0f / mImgView.getHeight();
        int clipWidth = (int) (mRectView.getWidth() * ratio);
        int clipHeight = (int) (mRectView.getHeight() * ratio);
        int offsetX = (int) (mRectView.getX() * ratio);
        int offsetY = (int) (mRectView.getY() * ratio);
        bitmapResult = DMImageUtils.clip(bitmapResult, offsetX, offsetY, clipWidth, clipHeight);
        ImageManager.getInstance().mBitmapEdit = bitmapResult;
        startActivity(new Intent(PreviewActivity.this, EditActivity.class));

        mHud.dismiss();
    }

    /**
     * Reads test_face.json from assets, joining lines with their newlines removed, and parses it
     * with Gson. It returns null when result is absent or when bitmapBodyImage or bitmapResult is
     * still null after the two bitmap calls. A read failure is only printed, and parsing continues
     * on whatever text was read.
     */
    private FaceData testFaceData() {
        StringBuilder text = new StringBuilder();
        try {
            AssetManager assetManager = MyApplication.mContext.getAssets();
            BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open("test_face.json")));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String result = text.toString();

        Gson gson = new Gson();
        FaceData data = gson.fromJson(result, FaceData.class);

        if (null == data.result) {
            return null;
        }
        data.bitmapResultImage();
        data.bitmapBodyImage();

        if (null == data.bitmapBodyImage || null == data.bitmapResult) {
            return null;
        }
        return data;
    }

    /**
     * Keeps the original pixels where the mask is bright and clears the rest. A mask pixel (200,
     * 190, 150) averages 180 and stays opaque; (255, 100, 100) averages about 151.7 and becomes
     * fully transparent black. The output is written into a mutable copy of the mask bitmap, since
     * matToBitmap needs a bitmap the same size as the Mat.
     */
    private Bitmap idPhoto(Bitmap originBitmap, Bitmap maskBitmap) {
        Mat srcMat = new Mat();
        // bitmapToMat of an ARGB_8888 bitmap yields four RGBA channels, which the srcPixel[3] alpha
        // writes below depend on.
        Bitmap copyBitmap = originBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Utils.bitmapToMat(copyBitmap, srcMat);
        Mat maskMat = new Mat();
        maskBitmap = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Utils.bitmapToMat(maskBitmap, maskMat);
        Log.e("xxxxx", "playAction: ok 01");
        Log.e("xxxxx", "playAction: rows - " + srcMat.rows());
        Log.e("xxxxx", "playAction: cols - " + srcMat.cols());
        // Pixels whose mask brightness is below 180 become fully transparent, the rest opaque
        for (int row = 0; row < srcMat.rows(); row++) {
            for (int col = 0; col < srcMat.cols(); col++) {
                double[] srcPixel = srcMat.get(row, col);
                double[] maskPixel = maskMat.get(row, col);
                double value = (maskPixel[0] + maskPixel[1] + maskPixel[2]) / 3.0;
                if (value < 180.0) {
                    srcPixel[0] = 0.0;
                    srcPixel[1] = 0.0;
                    srcPixel[2] = 0.0;
                    srcPixel[3] = 0.0;
                } else {
                    srcPixel[3] = 255.0;
                }
                srcMat.put(row, col, srcPixel);
            }
        }
        Log.e("xxxxx", "playAction: ok 02");
        Utils.matToBitmap(srcMat, maskBitmap);
        Log.e("xxxxx", "playAction: ok 03");
        return maskBitmap;
    }
}
