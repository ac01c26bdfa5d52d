/*
 * Smooths and whitens a bitmap entirely in Java arrays. getGPUImage splits the pixels into an
 * alpha plane and alpha-weighted colour planes, and boxSum blurs each plane in place. Each pixel
 * is then pulled towards its local mean unless that mean differs too much, and a lookup table
 * brightens it. Nothing is kept between calls; each call allocates its own arrays.
 */
package com.cyvatix.idphotohd.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Beauty filter worked out on the CPU: an edge-keeping blur smooths the skin, then a
 * brightening curve whitens it. Transparent pixels stay as they are.
 */
public class GPUImageBeautyFilter {
    // Colour differences above this count as an edge and are not smoothed.
    private static final float EDGE = 48f;

    /**
     * smooth and white run from 0 (no change) to 1 (strongest); returns a new bitmap.
     */
    public static Bitmap getGPUImage(Context context, Bitmap bitmap, float smooth, float white) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int n = w * h;
        int[] px = new int[n];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);

        // Alpha and alpha-weighted colour planes, so the see-through background does not bleed in.
        int[] pa = new int[n], pr = new int[n], pg = new int[n], pb = new int[n];
        for (int i = 0; i < n; i++) {
            // >>> keeps alpha in 0..255 even when the top bit is set.
            int a = px[i] >>> 24;
            pa[i] = a;
            // Weighting by alpha means a pixel at alpha 128 counts half as much in the mean as an
            // opaque one.
            pr[i] = ((px[i] >> 16) & 0xff) * a;
            pg[i] = ((px[i] >> 8) & 0xff) * a;
            pb[i] = (px[i] & 0xff) * a;
        }
        // The blur radius grows with the shorter side: 600 x 800 gives 6, a 13 x 13 window, and
        // tiny images still get 1.
        int radius = Math.max(1, Math.min(w, h) / 100);
        int[] tmp = new int[n];
        // tmp is scratch space shared by the four calls; each call fills it completely before
        // reading it.
        boxSum(pa, tmp, w, h, radius);
        boxSum(pr, tmp, w, h, radius);
        boxSum(pg, tmp, w, h, radius);
        boxSum(pb, tmp, w, h, radius);

        // Whitening curve: log(1 + b * v) / log(1 + b), b grows with white.
        int[] lut = new int[256];
        float beta = white * 8f;
        for (int v = 0; v < 256; v++) {
            // Example: white 0.5 gives beta 4, which maps 128 to 174 while 0 and 255 stay fixed;
            // white 0 leaves the table as the identity.
            lut[v] = beta > 0 ? Math.round((float) (255 * Math.log1p(beta * v / 255f) / Math.log1p(beta))) : v;
        }

        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int a = px[i] >>> 24;
            if (a == 0) {
                out[i] = px[i];
                continue;
            }
            int r = (px[i] >> 16) & 0xff, g = (px[i] >> 8) & 0xff, b = px[i] & 0xff;
            // Dividing the summed colour by the summed alpha gives the alpha-weighted local mean;
            // pa[i] > 0 because the window includes this opaque-enough pixel.
            float br = (float) pr[i] / pa[i], bg = (float) pg[i] / pa[i], bb = (float) pb[i] / pa[i];
            float diff = (Math.abs(br - r) + Math.abs(bg - g) + Math.abs(bb - b)) / 3f;
            // k falls linearly from smooth at no difference to 0 at EDGE: an average difference of
            // 24 halves it.
            float k = smooth * Math.max(0f, 1f - diff / EDGE);
            // Each channel moves k of the way towards the mean, so the table index stays within
            // 0..255.
            r = lut[Math.round(r + k * (br - r))];
            g = lut[Math.round(g + k * (bg - g))];
            b = lut[Math.round(b + k * (bb - b))];
            // Alpha is kept from the source; only the colour changes.
            out[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    /** Replaces each value by the sum over the (2r+1) x (2r+1) square round it, clipped at the edges. */
    private static void boxSum(int[] plane, int[] tmp, int w, int h, int r) {
        // Separable: a sliding row sum goes into tmp, then a sliding column sum of tmp goes back
        // into plane, costing O(w * h) whatever r is.
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sum = 0;
            // Starts with the window for x = 0, which covers 0..r clipped to the row.
            for (int x = 0; x <= Math.min(r, w - 1); x++) {
                sum += plane[row + x];
            }
            for (int x = 0; x < w; x++) {
                tmp[row + x] = sum;
                // Steps the window one place to the right: adds the entering value at x + r + 1
                // and drops the leaving one at x - r, each only when inside the row.
                if (x + r + 1 < w) sum += plane[row + x + r + 1];
                if (x - r >= 0) sum -= plane[row + x - r];
            }
        }
        for (int x = 0; x < w; x++) {
            int sum = 0;
            for (int y = 0; y <= Math.min(r, h - 1); y++) {
                sum += tmp[y * w + x];
            }
            for (int y = 0; y < h; y++) {
                plane[y * w + x] = sum;
                if (y + r + 1 < h) sum += tmp[(y + r + 1) * w + x];
                if (y - r >= 0) sum -= tmp[(y - r) * w + x];
            }
        }
    }
}
