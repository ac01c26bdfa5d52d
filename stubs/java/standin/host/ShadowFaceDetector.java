// Host stand-in for android.media.FaceDetector, whose native detector Robolectric lacks (there
// findFaces always gives 0): a Robolectric shadow that reports one face where the picture has a
// skin-toned region, placed on that region, and none otherwise. Registered in
// robolectric.properties (shadows=standin.host.ShadowFaceDetector).
package standin.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    /** Samples per side of the picture that are looked at. */
    private static final int SAMPLES = 200;

    @RealObject
    private FaceDetector mRealDetector;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int step = Math.max(1, Math.max(width, height) / SAMPLES);
        int[] row = new int[width];
        int samples = 0;
        int skin = 0;
        long sumX = 0;
        int left = width;
        int right = -1;
        int top = height;
        int bottom = -1;
        for (int y = 0; y < height; y += step) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x += step) {
                samples++;
                if (isSkin(row[x])) {
                    skin++;
                    sumX += x;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // A face needs a skin region of at least a two-hundredth of the picture.
        if (faces.length == 0 || skin < 20 || skin * 200 < samples) {
            return 0;
        }
        float boxWidth = right - left + step;
        float boxHeight = bottom - top + step;
        float boxSamples = (boxWidth / step) * (boxHeight / step);
        try {
            Constructor<FaceDetector.Face> constructor = FaceDetector.Face.class.getDeclaredConstructor(FaceDetector.class);
            constructor.setAccessible(true);
            FaceDetector.Face face = constructor.newInstance(mRealDetector);
            // The eyes sit about two fifths down the region, about two fifths of its width apart.
            set(face, "mMidPointX", (float) sumX / skin);
            set(face, "mMidPointY", top + boxHeight * 0.4f);
            set(face, "mEyesDist", boxWidth * 0.4f);
            set(face, "mConfidence", FaceDetector.Face.CONFIDENCE_THRESHOLD
                    + (1 - FaceDetector.Face.CONFIDENCE_THRESHOLD) * Math.min(1f, skin / boxSamples));
            faces[0] = face;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return 1;
    }

    /** A common RGB skin rule: reddish, not grey, red above green above or near blue. */
    private static boolean isSkin(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
    }

    private static void set(FaceDetector.Face face, String name, float value) throws ReflectiveOperationException {
        Field field = FaceDetector.Face.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setFloat(face, value);
    }
}
