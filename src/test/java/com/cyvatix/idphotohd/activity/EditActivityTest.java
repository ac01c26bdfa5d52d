/*
 * Drives the edit screen end to end under Robolectric: a hand-drawn cut-out person and a size item
 * are put into the ImageManager singleton before the activity is built, then one test walks the
 * beauty, women's clothes, men's clothes, eraser and colour tabs in that order and checks the
 * composed result after Next. The helpers switch tabs, send single-pointer taps, click list rows
 * and read the bitmap an ImageView currently shows, idling the main looper where a click posts
 * work so assertions see settled views. The steps build on each other: the result is checked
 * against pixels the beauty and eraser steps already changed.
 */
package com.cyvatix.idphotohd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvatix.idphotohd.AppTest;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.activity.view.DMTabBarView;
import com.cyvatix.idphotohd.activity.view.EditClothingView;
import com.cyvatix.idphotohd.activity.view.EditColorView;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.ProjectManager;
import com.cyvatix.idphotohd.util.clothes.ClothesManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;

public class EditActivityTest extends AppTest {
    /**
     * Set inside the test; tab and shown read it, so they work only after the activity is built.
     */
    private EditActivity mActivity;

    /**
     * Finds the tab by its string tag anywhere in the decor view and clicks its inner button;
     * idling the main looper runs what the click posted, so the tab's panel is in place before the
     * next assertion.
     */
    private void tab(String tag) {
        ((DMTabBarView) mActivity.getWindow().getDecorView().findViewWithTag(tag)).mButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down and lifted at (x, y) of a view. */
    private static void tap(View view, float x, float y) {
        // DOWN then UP at the same point with no movement; the eraser step relies on such a tap at
        // x setting a SeekBar's progress to that position.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    private static void pick(RecyclerView list, int position) {
        // Scrolling first makes sure the row is laid out, since findViewHolderForAdapterPosition
        // returns null for a row that has no holder; the idle after the scroll lays it out and the
        // idle after the click runs the selection work the click posted.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap shown(int viewID) {
        // Assumes the view's drawable is a BitmapDrawable; any other drawable type makes the cast
        // throw.
        return ((BitmapDrawable) ((ImageView) mActivity.findViewById(viewID)).getDrawable()).getBitmap();
    }

    @Test
    public void beautyClothesEraserAndColourComposeResult() throws Exception {
        // The cut-out person from the preview: transparent around a skin-toned head.
        Bitmap cutOut = Bitmap.createBitmap(210, 270, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(220, 170, 140));
        // The oval spans x 55 to 155 and y 40 to 200 of the 210 x 270 bitmap, so (105, 60), (105,
        // 80) and (105, 88) lie on the head while (5, 5) and (105, 265) stay transparent.
        new Canvas(cutOut).drawOval(55, 40, 155, 200, paint);
        // Size and photo go into the singleton before buildActivity, so the activity starts with
        // them.
        ImageManager.getInstance().mSizeItem = SizeItem.init(ProjectManager.getInstance().mGoodsMap.get("1004"));
        ImageManager.getInstance().mBitmapEdit = cutOut;
        mActivity = Robolectric.buildActivity(EditActivity.class).setup().get();
        ImageView photo = mActivity.findViewById(R.id.edit_image_view);
        // A width above zero proves layout ran; the eraser step later divides by this width.
        assertTrue(photo.getWidth() > 0);

        // Beauty: both sliders to the end brighten the shown face.
        mActivity.findViewById(R.id.edit_tool_button_beauty).performClick();
        tab("0");
        // (105, 60) is inside the oval, so it is skin-toned before the sliders move.
        int before = shown(R.id.edit_image_view).getPixel(105, 60);
        for (int id : new int[]{R.id.edit_filter_seek_bar0, R.id.edit_filter_seek_bar1}) {
            SeekBar bar = mActivity.findViewById(id);
            // A tap one pixel short of the right edge pushes each slider to its end.
            tap(bar, bar.getWidth() - 1, bar.getHeight() / 2f);
        }
        int after = shown(R.id.edit_image_view).getPixel(105, 60);
        // Only the green and blue channels are compared; both must rise for the face to count as
        // brightened.
        assertTrue(Color.green(after) > Color.green(before) && Color.blue(after) > Color.blue(before));
        // (5, 5) lies outside the head, so beauty must leave the see-through area at alpha 0.
        assertEquals(0, Color.alpha(shown(R.id.edit_image_view).getPixel(5, 5)));

        // Women's clothes, bundled: the picked one is shown.
        mActivity.findViewById(R.id.edit_tool_button_clothes).performClick();
        tab("4");
        EditClothingView women = mActivity.findViewById(R.id.edit_tool_clothing_view_women);
        assertEquals(View.VISIBLE, women.getVisibility());
        // Row 1 of the women's list must select clothes ID "11", and the overlay must match the
        // bundled asset pixel for pixel through sameAs.
        pick(women.mRecyclerViewClothes, 1);
        assertEquals("11", ClothesManager.getInstance().mCurrentClothesID);
        try (InputStream in = mActivity.getAssets().open("clothes/women_suit_red.png.dat")) {
            assertTrue(BitmapFactory.decodeStream(in).sameAs(shown(R.id.edit_image_view_clothing)));
        }

        // Men's clothes downloaded while the screen is open join the list; the picked one is shown.
        tab("5");
        EditClothingView men = mActivity.findViewById(R.id.edit_tool_clothing_view_man);
        assertEquals(View.VISIBLE, men.getVisibility());
        // Starts loading the remote clothes while the men's list is visible; waitFor holds until
        // the list has grown to 4 rows, the last of which (position 3) is picked.
        ClothesManager.getInstance().loadRemoteData(mActivity);
        waitFor(() -> men.mRecyclerViewClothes.getAdapter().getItemCount() == 4);
        pick(men.mRecyclerViewClothes, 3);
        assertEquals("101", ClothesManager.getInstance().mCurrentClothesID);
        // The expected image is read from a path relative to the test's working directory.
        assertTrue(BitmapFactory.decodeFile(new File("stubs/data/clothes/man_suit_green.png.dat").getPath())
                .sameAs(shown(R.id.edit_image_view_clothing)));
        // A tap on the clothes leaves them where they are (the result below still shows the suit).
        tap(mActivity.findViewById(R.id.edit_image_view_clothing), 100, 100);

        // Eraser at the smallest size: a tap clears the head around it, 5 px wide.
        tab("6");
        SeekBar size = mActivity.findViewById(R.id.edit_tool_eraser).findViewById(R.id.edit_seek_bar_seek);
        // A tap at x 0 sets the size slider to its minimum, which the activity records as size
        // index 0.
        tap(size, 0, size.getHeight() / 2f);
        assertEquals(0, mActivity.mEraserSizeIndex);
        // Converts bitmap pixels to view pixels, assuming the 210 px wide bitmap fills the view's
        // width from its top-left corner: with a 420 px wide view the ratio is 0.5 and bitmap
        // point (105, 80) becomes the view tap (210, 160).
        float ratio = 210f / photo.getWidth();
        tap(photo, 105 / ratio, 80 / ratio);
        Bitmap erased = shown(R.id.edit_image_view);
        // The tapped centre is cleared, while (105, 88), 8 px below, lies outside the 5 px brush
        // and stays opaque.
        assertEquals(0, Color.alpha(erased.getPixel(105, 80)));
        assertEquals(255, Color.alpha(erased.getPixel(105, 88)));

        // Blue background, then Next: blue where the photo is see-through or erased, the clothes over the photo.
        tab("7");
        // Position 1 of the colour list is the blue background; mResultColor records that same
        // index at the end.
        pick(((EditColorView) mActivity.findViewById(R.id.edit_tool_color)).recyclerView, 1);
        mActivity.findViewById(R.id.edit_button_next).performClick();
        // Next starts ResultActivity and leaves the composed bitmap in ImageManager.mBitmapResult.
        assertEquals(ResultActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        Bitmap result = ImageManager.getInstance().mBitmapResult;
        int blue = mActivity.getColor(R.color.colorEditBlue);
        // The result keeps the cut-out's 210 px width.
        assertEquals(210, result.getWidth());
        assertEquals(blue, result.getPixel(5, 5));
        // Both the originally transparent corner and the erased head point show the blue
        // background.
        assertEquals(blue, result.getPixel(105, 80));
        // A head pixel that the eraser missed matches the shown (beautified) image, so beauty
        // carries into the result and the clothes do not cover this point.
        assertEquals(erased.getPixel(105, 60), result.getPixel(105, 60));
        // Near the bottom, outside the head, the expected value is a colour other than the blue,
        // from the men's suit picked last, so the clothes are drawn over the background.
        assertEquals(Color.rgb(30, 132, 73), result.getPixel(105, 265));
        assertEquals(1, ImageManager.getInstance().mResultColor);
    }
}
