/*
 * Walks the size-picking flow: SizeActivity's grids of hot sizes and size types, and the camera
 * and type-list screens they start for a result. The results flow back until the size screen opens
 * the preview. Each tap stores the chosen size in ImageManager's mSizeItem. A two-second tap gate
 * is checked by advancing the main looper's clock. The second test plays the camera app itself: it
 * writes a JPEG where CameraActivity's capture intent points and returns RESULT_OK.
 */
package com.cyvatix.idphotohd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyvatix.idphotohd.AppTest;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.ProjectManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class SizeActivityTest extends AppTest {

    /** The item buttons of a size table, in grid order. */
    private static View itemButton(SizeActivity activity, int tableID, int index, int buttonID) {
        TableLayout table = activity.findViewById(tableID);
        // The hot table has 4 columns and the other tables 2. So hot index 5 is row 1, column 1,
        // and type index 2 is row 1, column 0.
        int columns = tableID == R.id.size_table_layout_hot ? 4 : 2;
        ViewGroup row = (ViewGroup) table.getChildAt(index / columns);
        return row.getChildAt(index % columns).findViewById(buttonID);
    }

    @Test
    public void hotSizeOpensCameraAndTypeListsItsSizes() {
        SizeActivity activity = Robolectric.setupActivity(SizeActivity.class);
        TableLayout hot = activity.findViewById(R.id.size_table_layout_hot);
        // Eight hot sizes, four a row; three types, two a row.
        assertEquals(2, hot.getChildCount());
        assertEquals(4, ((ViewGroup) hot.getChildAt(1)).getChildCount());
        assertEquals(2, ((TableLayout) activity.findViewById(R.id.size_table_layout_type)).getChildCount());

        itemButton(activity, R.id.size_table_layout_hot, 5, R.id.item_size_hot_button).performClick();
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(1280, camera.requestCode);
        // Hot index 5 picks goods 1102, a 22x32mm size.
        assertEquals("1102", ImageManager.getInstance().mSizeItem.goodsID);
        assertEquals("22x32mm", ImageManager.getInstance().mSizeItem.getSizeStr());
        // Cleared so the following checks see only what the next taps start.
        shadowOf(activity).clearNextStartedActivities();

        // A second tap within two seconds is ignored.
        View visa = itemButton(activity, R.id.size_table_layout_type, 2, R.id.item_size_type_button);
        // This tap comes right after the hot-size tap with no time passing, so the gate drops it.
        visa.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Advancing exactly 2000 ms is enough to open the gate again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        visa.performClick();
        IntentForResult type = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(SizeTypeActivity.class.getName(), type.intent.getComponent().getClassName());
        assertEquals(1281, type.requestCode);
        assertEquals(2, type.intent.getIntExtra("type", -1));

        // Built from the very intent the size screen started, so SizeTypeActivity reads the same
        // type extra.
        SizeTypeActivity typeActivity = Robolectric.buildActivity(SizeTypeActivity.class, type.intent).setup().get();
        assertEquals(activity.getString(R.string.id_size_title2),
                ((TextView) typeActivity.findViewById(R.id.size_type_text_view_title)).getText().toString());
        ListView list = typeActivity.findViewById(R.id.size_type_list_view);
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 of type 2's list is goods 1202, and it opens the camera under request code 1177.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        IntentForResult typeCamera = shadowOf(typeActivity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), typeCamera.intent.getComponent().getClassName());
        assertEquals(1177, typeCamera.requestCode);
        assertEquals("1202", ImageManager.getInstance().mSizeItem.goodsID);

        // The camera's result closes the type list with RESULT_OK; the size screen then opens the preview.
        shadowOf(typeActivity).receiveResult(typeCamera.intent, Activity.RESULT_OK, new Intent());
        assertTrue(typeActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(typeActivity).getResultCode());
        // The type list's result is handed back under its 1281 request, which makes the size
        // screen start PreviewActivity.
        shadowOf(activity).receiveResult(type.intent, Activity.RESULT_OK, shadowOf(typeActivity).getResultIntent());
        assertEquals(PreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraPhotoReturnsToSizeScreenWhichOpensPreview() throws Exception {
        SizeActivity activity = Robolectric.setupActivity(SizeActivity.class);
        itemButton(activity, R.id.size_table_layout_hot, 0, R.id.item_size_hot_button).performClick();
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).clearNextStartedActivities();
        // Backing out of the camera screen (no data) opens nothing.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Camera permission is granted before CameraActivity is built, and its capture button then
        // starts the system capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity cameraActivity = Robolectric.buildActivity(CameraActivity.class, camera.intent).setup().get();
        // Hot index 0 is 一寸 25x35mm, shown with two spaces between the name and the size.
        assertEquals("一寸  25x35mm", ((TextView) cameraActivity.findViewById(R.id.camera_text_view_size)).getText().toString());
        cameraActivity.findViewById(R.id.camera_button_camera).performClick();
        IntentForResult capture = shadowOf(cameraActivity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI is served through the app's FileProvider authority.
        assertEquals("com.cyvatix.idphotohd.fileprovider", output.getAuthority());

        // The camera app writes its picture where the intent says.
        Bitmap picture = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 90, 200));
        // Writes to the file that URI resolves to: camera/camera.jpg under the activity's files
        // directory.
        try (FileOutputStream out = new FileOutputStream(new File(new File(cameraActivity.getFilesDir(), "camera"), "camera.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the photo has to come from the written file.
        shadowOf(cameraActivity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(cameraActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cameraActivity).getResultCode());
        // The decoded photo keeps the 120x160 size that was written, and mCameraPhoto marks it as
        // taken by the camera.
        Bitmap photo = ImageManager.getInstance().mBitmapCamera;
        assertEquals(120, photo.getWidth());
        assertEquals(160, photo.getHeight());
        assertTrue(ImageManager.getInstance().mCameraPhoto);

        // The camera screen's own result code and intent are passed back to the size screen under
        // the camera request.
        shadowOf(activity).receiveResult(camera.intent, shadowOf(cameraActivity).getResultCode(), shadowOf(cameraActivity).getResultIntent());
        assertEquals(PreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
