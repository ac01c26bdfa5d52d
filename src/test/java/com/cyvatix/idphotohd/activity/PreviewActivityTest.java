/*
 * Tests the preview screen, where the camera photo is moved and scaled under a fixed rectangle and
 * Next sends it for cutting out the person. preview() fills ImageManager with a size item and a
 * synthetic photo before building the activity; touch builds multi-pointer MotionEvents so drags
 * and pinches can be replayed on the ImageView, and values reads its image matrix back. The tests
 * cover gestures and guide lines, the cut-out handed to the edit screen, the toasts for a missing
 * face or a refused key, and, through reflection, the mask threshold in idPhoto.
 */
package com.cyvatix.idphotohd.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyvatix.idphotohd.AppTest;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.ProjectManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public class PreviewActivityTest extends AppTest {

    private static PreviewActivity preview(Bitmap photo) {
        ImageManager.getInstance().mSizeItem = SizeItem.init(ProjectManager.getInstance().mGoodsMap.get("1004"));
        ImageManager.getInstance().mBitmapCamera = photo;
        // The photo is marked as coming from the camera before the activity is built.
        ImageManager.getInstance().mCameraPhoto = true;
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // A width above zero proves layout ran; later checks convert view pixels to photo pixels
        // through this width.
        assertTrue(activity.findViewById(R.id.preview_image_view).getWidth() > 0);
        return activity;
    }

    /** A blue picture, with a skin-toned head in the middle when person is set. */
    private static Bitmap photo(boolean person) {
        // 300 px wide, which the scale in the first test relies on; the head oval is centred on
        // (150, 165).
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 90, 200));
        if (person) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(220, 170, 140));
            new Canvas(bitmap).drawOval(100, 100, 200, 230, paint);
        }
        return bitmap;
    }

    /** A touch event with the pointers at the given x, y pairs. */
    private static MotionEvent touch(int action, float... xy) {
        // Values come in x, y pairs, so count is half their number and an odd trailing value is
        // dropped; pointer ids run 0 to count - 1 in the given order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        // metaState and buttonState 0, x and y precision 1, then device ID, edge flags, source and
        // flags all 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float[] values(ImageView view) {
        float[] values = new float[9];
        // Fills the nine matrix values in row-major order, read back through Matrix.MTRANS_X and
        // the other index constants.
        view.getImageMatrix().getValues(values);
        return values;
    }

    private static void next(PreviewActivity activity) {
        activity.findViewById(R.id.preview_button_next).performClick();
        // Waits for whichever outcome comes first, a toast on failure or a started activity on
        // success, so both the success and the failure tests can use it.
        waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void adjustLinesAndNextOpenEditWithCutOutPerson() {
        PreviewActivity activity = preview(photo(true));
        ImageView image = activity.findViewById(R.id.preview_image_view);

        // A tap leaves the photo in place; a drag, then pinch from 100 px to 150 px apart.
        float[] start = values(image);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        // A tap with no movement must leave every matrix value unchanged within 0.001.
        assertArrayEquals(start, values(image), 0.001f);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // A drag of 30 px right and 40 px down must move the translation by exactly that.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 140));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 140));
        float[] moved = values(image);
        assertEquals(start[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 0.01f);
        assertEquals(start[Matrix.MTRANS_Y] + 40, moved[Matrix.MTRANS_Y], 0.01f);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 130, 140));
        // The second pointer goes down at index 1, with the pointers at x 130 and 230, 100 px
        // apart; the move spreads them to 105 and 255, 150 px apart, so the scale must grow by 150
        // / 100 = 1.5.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 130, 140, 230, 140));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 105, 140, 255, 140));
        assertEquals(moved[Matrix.MSCALE_X] * 1.5f, values(image)[Matrix.MSCALE_X], 0.001f);

        // Guide lines off, then on again.
        int[] guides = {R.id.preview_frame_layout_vertical_left, R.id.preview_frame_layout_vertical_right,
                R.id.preview_frame_layout_horizontal, R.id.preview_text_view_left, R.id.preview_text_view_right, R.id.preview_text_view_eye};
        View line = activity.findViewById(R.id.id_preview_btn_line);
        // Each click on the line button toggles all six guides together: the first click hides
        // them, the second shows them again.
        for (int visibility : new int[]{View.INVISIBLE, View.VISIBLE}) {
            line.performClick();
            for (int id : guides) {
                assertEquals(visibility, activity.findViewById(id).getVisibility());
            }
        }

        loadServedConfig();
        next(activity);
        // The wait HUD was shown for the request, and dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(EditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The part under the rectangle at the photo's resolution: background cut out, the moved head kept.
        Bitmap edit = ImageManager.getInstance().mBitmapEdit;
        View rect = activity.findViewById(R.id.preview_rect_view);
        // Converts view pixels to photo pixels: with the 300 px photo shown 600 px wide the scale
        // is 0.5, so a 400 px wide rectangle gives a 200 px wide cut-out, truncated by the cast.
        float scale = 300f / image.getWidth();
        assertEquals((int) (rect.getWidth() * scale), edit.getWidth());
        // Points 3 px inside opposite corners of the rectangle lie outside the head, so the
        // background there must be cut out to alpha 0.
        assertEquals(0, Color.alpha(edit.getPixel(3, 3)));
        assertEquals(0, Color.alpha(edit.getPixel(edit.getWidth() - 3, edit.getHeight() - 3)));
        float[] head = {150, 165};
        // The head's centre in photo coordinates goes through the current image matrix, after the
        // drag and the pinch, into view coordinates.
        image.getImageMatrix().mapPoints(head);
        // Taking the rectangle's position off and scaling back to photo pixels gives the same
        // point in the cut-out, which must keep the exact skin tone.
        assertEquals(Color.rgb(220, 170, 140), edit.getPixel((int) ((head[0] - rect.getX()) * scale), (int) ((head[1] - rect.getY()) * scale)));
    }

    @Test
    public void noFaceOrFailedRequestShowsToast() {
        PreviewActivity activity = preview(photo(false));
        next(activity);
        assertEquals(activity.getString(R.string.id_check_face_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The segmentation service refuses a key pair it does not know.
        ShadowToast.reset();
        loadServedConfig();
        // Replaces the configured key pairs with a single key and secret pair; the refusal must
        // surface as the network-failure toast with no screen started.
        IDConfig.getInstance().mConfigData.idFaceArr = new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("bad-key", "bad-secret"))));
        activity = preview(photo(true));
        next(activity);
        assertEquals(activity.getString(R.string.id_network_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void maskKeepsPixelsWhoseMaskMeanIsAtLeast180() throws Exception {
        PreviewActivity activity = preview(photo(false));
        int[] source = {Color.RED, Color.GREEN, Color.BLUE, Color.rgb(10, 20, 30), Color.WHITE};
        int[] mask = {Color.rgb(179, 180, 180), Color.rgb(180, 180, 180), Color.rgb(200, 170, 180), Color.rgb(255, 0, 255), Color.BLACK};
        Bitmap origin = Bitmap.createBitmap(source, 5, 1, Bitmap.Config.ARGB_8888);
        // idPhoto is private, so it is called by reflection with the source pixels first and the
        // mask second.
        Method idPhoto = PreviewActivity.class.getDeclaredMethod("idPhoto", Bitmap.class, Bitmap.class);
        idPhoto.setAccessible(true);
        Bitmap result = (Bitmap) idPhoto.invoke(activity, origin, Bitmap.createBitmap(mask, 5, 1, Bitmap.Config.ARGB_8888));
        // A pixel survives when its mask's mean of red, green and blue is at least 180: (179, 180,
        // 180) averages about 179.7 and is dropped, (180, 180, 180) averages 180 and is kept,
        // (200, 170, 180) averages about 183.3 and is kept, (255, 0, 255) averages 170 and black
        // 0, both dropped.
        int[] expected = {Color.TRANSPARENT, Color.GREEN, Color.BLUE, Color.TRANSPARENT, Color.TRANSPARENT};
        for (int x = 0; x < 5; x++) {
            assertEquals("pixel " + x, expected[x], result.getPixel(x, 0));
        }
    }
}
