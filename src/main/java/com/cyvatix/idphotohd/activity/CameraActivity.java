/*
 * Asks for the camera permission or opens a picker, receives the picture in onActivityResult, and
 * passes it through decodePhoto to get a bounded, upright bitmap before handing it to
 * ImageManager. mPhotoFile is the one fixed file the camera app writes into, so each shot replaces
 * the previous one. decodePhoto opens the URI three times: once each for the bounds, the pixels
 * and the EXIF rotation.
 */
package com.cyvatix.idphotohd.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.activity.view.DMAlertDialog;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.ImageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets the photo for the size in ImageManager.mSizeItem from the device's camera app or gallery
 * app. The decoded picture goes to ImageManager.mBitmapCamera, and RESULT_OK comes back with an
 * (empty) data intent. Back, a cancelled photo or a cancelled pick return without data, so the
 * size screen stays.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that let onActivityResult tell a camera result from a gallery pick.
     */
    private static final int REQUEST_CAMERA = 1500;
    private static final int REQUEST_ALBUM = 1501;
    // Longest side of the decoded picture; PreviewActivity and the later steps work at this size.
    private static final int MAX_LENGTH = 1600;

    private File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        SizeItem sizeItem = ImageManager.getInstance().mSizeItem;
        TextView textViewSize = findViewById(R.id.camera_text_view_size);
        if (sizeItem != null) {
            textViewSize.setText(sizeItem.name + "  " + sizeItem.getSizeStr());
        }
        // Lives in a "camera" folder under the app's private files; getUriForFile in takePhoto
        // only succeeds if the FileProvider's paths cover this folder.
        mPhotoFile = new File(new File(getFilesDir(), "camera"), "camera.jpg");

        findViewById(R.id.camera_button_back).setOnClickListener(this);
        findViewById(R.id.camera_button_camera).setOnClickListener(this);
        findViewById(R.id.camera_button_album).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.camera_button_back) {
            finish();
        } else if (id == R.id.camera_button_camera) {
            // The app declares CAMERA, so the camera app may only be started once it is granted.
            new RxPermissions(this).request(Manifest.permission.CAMERA).subscribe(granted -> {
                if (granted) {
                    takePhoto();
                } else {
                    // Denied: the dialog's OK opens the app's settings page so the permission can
                    // be turned on, and cancel just closes it.
                    new DMAlertDialog(this).builder()
                            .setTitle(getString(R.string.id_permission_title))
                            .setMsg(getString(R.string.id_permission_desc))
                            .setCancelable(true)
                            .setNegativeButton(getString(R.string.id_cancle), v -> {
                            })
                            .setPositiveButton(getString(R.string.id_ok), v -> DTUtils.jumpAppDetailSettingIntent()).show();
                }
            });
        } else if (id == R.id.camera_button_album) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQUEST_ALBUM);
        }
    }

    private void takePhoto() {
        // The camera app writes the full-size picture into our files through the FileProvider.
        mPhotoFile.getParentFile().mkdirs();
        // Removing the previous shot means a camera app that reports OK without writing leaves no
        // file. Decoding then fails and the toast shows instead of an old picture.
        mPhotoFile.delete();
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mPhotoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grant flags let the camera app write to the content URI without any storage
        // permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = null;
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                uri = Uri.fromFile(mPhotoFile);
            } else if (requestCode == REQUEST_ALBUM && data != null) {
                // A pick returns a content URI in the intent's data; a null data intent leaves uri
                // null, which counts as cancelled.
                uri = data.getData();
            }
        }
        if (uri == null) {
            // Cancelled: back to the size screen without data.
            finish();
            return;
        }

        Bitmap bitmap = null;
        try {
            bitmap = decodePhoto(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A decode failure keeps this screen open with a toast, so the user can try the camera or
        // gallery again.
        if (bitmap == null) {
            Toast.makeText(this, getString(R.string.id_image_deal_failure), Toast.LENGTH_SHORT).show();
            return;
        }
        ImageManager.getInstance().mBitmapCamera = bitmap;
        ImageManager.getInstance().mCameraPhoto = (requestCode == REQUEST_CAMERA);

        Intent intent = new Intent();
        intent.putExtras(new Bundle());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Decodes the picture with its long side at most MAX_LENGTH, turned upright by its EXIF
     * orientation. Returns null when it is no picture.
     */
    private Bitmap decodePhoto(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds only: nothing is allocated. outWidth and outHeight stay -1 if the stream is not
        // an image, and the check below turns that into null.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int length = Math.max(options.outWidth, options.outHeight);
        if (length <= 0) {
            return null;
        }
        // Power-of-two subsampling first, the exact scale below.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles while the halved size is still at least MAX_LENGTH. Example: a 4000 px long side
        // gives 2 (4000/2=2000 ≥ 1600, 4000/4=1000 < 1600), so it decodes at 2000 px. A 3200 px
        // side also gives 2 and decodes at exactly 1600.
        while (length / (options.inSampleSize * 2) >= MAX_LENGTH) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            return null;
        }
        int rotation;
        // A third stream is needed because the earlier decodes consumed theirs; getRotationDegrees
        // yields 0, 90, 180 or 270.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            rotation = new ExifInterface(in).getRotationDegrees();
        }
        // Continuing the 4000x3000 example: 2000x1500 is decoded, the scale is 0.8, and the result
        // is 1600x1200. A picture already at or under 1600 keeps a scale of 1.
        float scale = Math.min(1.0f, MAX_LENGTH * 1.0f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1.0f || rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // Scale, then rotate about the origin. createBitmap fits the output to the transformed
            // bounds, so a 90° turn swaps width and height, and filtering smooths the downscale.
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
