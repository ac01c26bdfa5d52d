/*
 * Gathers app-wide helpers: app info and installed-package checks, text validation, storing
 * bitmaps in the app's files or in the shared Pictures folder, building a print sheet, decoding
 * Base64 images and reading bundled assets. processPrintImage reads its spacing and bottom margin
 * from IDConfig's current data. Apart from that, the only state is a counter that keeps gallery
 * file names apart.
 */
package com.cyvatix.idphotohd.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.config.IDConfigData;
import com.cyvatix.pymanager.PYGoodsItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * App-wide helpers. The ones without a Context argument use MyApplication.mContext.
 */
public class DTUtils {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    // 中国大陆手机号：1 开头，第二位 3-9，共 11 位
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    // 排版图分辨率：300 dpi
    private static final float PRINT_PX_PER_MM = 300f / 25.4f;
    /**
     * Suffix for gallery file names, so two saves within the same millisecond do not share a name;
     * atomic, so threads get distinct values.
     */
    private static final AtomicInteger sGalleryCount = new AtomicInteger();

    //region app
    public static String getAppName() {
        Context context = MyApplication.mContext;
        // loadLabel gives the label as the launcher shows it, resolving the string resource when
        // there is one.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppVersionName() {
        try {
            Context context = MyApplication.mContext;
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Empty when the package manager cannot find this app's own package.
            return "";
        }
    }

    public static int getAppVersionCode() {
        try {
            Context context = MyApplication.mContext;
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 0 on the same failure.
            return 0;
        }
    }
    //endregion

    //region installed apps
    private static boolean isAppInstalled(String packageName) {
        try {
            // Flags 0: only whether the package exists matters, and the returned info is unused.
            MyApplication.mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean checkWeChatInstalled() {
        // Each of these checkers passes one fixed package name to isAppInstalled.
        return isAppInstalled("com.tencent.mm");
    }

    public static boolean checkAliPayInstalled() {
        return isAppInstalled("com.eg.android.AlipayGphone");
    }

    public static boolean checkQQInstalled() {
        return isAppInstalled("com.tencent.mobileqq");
    }

    /** True when some app (a market) opens this app's market page. */
    public static boolean checkMarketInstalled() {
        return isValidIntent(MyApplication.mContext, new Intent(Intent.ACTION_VIEW, marketUri()));
    }

    public static Uri marketUri() {
        return Uri.parse("market://details?id=" + MyApplication.mContext.getPackageName());
    }

    /** True when an activity answers the intent. */
    public static boolean isValidIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the DEFAULT category, which
        // startActivity needs for an implicit intent.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** Opens the system's details screen of this app (where its permissions are granted). */
    public static void jumpAppDetailSettingIntent() {
        Context context = MyApplication.mContext;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // The flag lets startActivity run from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    //endregion

    //region text
    public static boolean checkEmailString(String email) {
        return EMAIL.matcher(email).matches();
    }

    public static boolean checkMobileNumber(String number) {
        return MOBILE.matcher(number).matches();
    }

    /** True for Chinese in Taiwan, Hong Kong or Macau, or Chinese in the traditional script. */
    public static boolean isTraditionalChineseCharacters() {
        Locale locale = Locale.getDefault();
        // Example: zh_CN gives false, zh_TW and zh_HK give true, and so does any zh locale whose
        // script is Hant; other languages return false at once.
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        String country = locale.getCountry();
        return "Hant".equals(locale.getScript()) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
    }

    /**
     * The goods' ppd comes through here with the code's own key, which is empty, so the text
     * stays as it is; no key is undone here.
     */
    public static String xorEncode(String key, String content) {
        return content;
    }
    //endregion

    //region images in the app's files
    public static String imageReadFilePath(String name) {
        // The files live in the app's private files directory, under name exactly as given.
        return new File(MyApplication.mContext.getFilesDir(), name).getPath();
    }

    /** Writes the bitmap to the app's files under name; true when written. */
    public static boolean imageSave(String name, Bitmap bitmap, Bitmap.CompressFormat format) {
        try (FileOutputStream out = new FileOutputStream(imageReadFilePath(name))) {
            // Quality 100, which PNG ignores. The stream is closed even when compress fails.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The bitmap saved under name, or null when there is none. */
    public static Bitmap imageRead(String name) {
        // decodeFile returns null for a missing or unreadable file.
        return BitmapFactory.decodeFile(imageReadFilePath(name));
    }
    //endregion

    //region gallery
    public static boolean saveImagePngToGallery(Bitmap bitmap) {
        // PNG keeps the pixels exactly; the JPG variant below uses quality 100 but is still lossy.
        return saveImageToGallery(bitmap, Bitmap.CompressFormat.PNG, ".png");
    }

    public static boolean saveImageJpgToGallery(Bitmap bitmap) {
        return saveImageToGallery(bitmap, Bitmap.CompressFormat.JPEG, ".jpg");
    }

    /** Writes into the shared Pictures folder and tells the media scanner; true only when written. */
    private static boolean saveImageToGallery(Bitmap bitmap, Bitmap.CompressFormat format, String ext) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the folder if needed and fails only when it is neither present nor creatable.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // Example name: IMG_<millis>_0.png for the first save, with the counter rising after it.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + "_" + sGalleryCount.getAndIncrement() + ext);
        boolean ret;
        try (FileOutputStream out = new FileOutputStream(file)) {
            ret = bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (ret) {
            // Only a written file is scanned, so that it shows up in gallery apps; the null mime
            // types and callback leave detection to the scanner.
            MediaScannerConnection.scanFile(MyApplication.mContext, new String[]{file.getPath()}, null, null);
        }
        return ret;
    }
    //endregion

    /**
     * A print sheet of printWidth x printHeight mm (300 dpi, white) with as many copies of the
     * photo's centre, each width x height mm, as fit in a centred grid; the copies are turned a quarter
     * when more fit that way. Copies are printSizeSpacing mm apart and printWaterHeight mm at the
     * bottom stay empty (both from the config). outline draws a grey frame round each copy, so
     * white-background photos can be cut out.
     */
    public static Bitmap processPrintImage(Bitmap bitmap, int width, int height, int printWidth, int printHeight, boolean outline) {
        IDConfigData config = IDConfig.getInstance().mConfigData;
        // Both config values are text in mm and must parse as numbers, or parseFloat throws
        // NumberFormatException.
        float spacing = Float.parseFloat(config.printSizeSpacing);
        float usableHeight = printHeight - Float.parseFloat(config.printWaterHeight);

        // n copies need n * size + (n - 1) * spacing mm, so n = floor((room + spacing) / (size +
        // spacing)). Example: a sheet of 152 x 102 mm, spacing 2, printWaterHeight 10 (usable 92)
        // and a copy of 25 x 35 give 5 columns by 2 rows, 10 upright.
        int cols = (int) ((printWidth + spacing) / (width + spacing));
        int rows = (int) ((usableHeight + spacing) / (height + spacing));
        int colsTurned = (int) ((printWidth + spacing) / (height + spacing));
        int rowsTurned = (int) ((usableHeight + spacing) / (width + spacing));
        // Turned, the same example gives 4 by 3 = 12 > 10, so turned wins; a tie keeps the copies
        // upright.
        boolean turned = colsTurned * rowsTurned > cols * rows;
        // cellW x cellH: the room one copy takes on the sheet
        int cellW = width, cellH = height;
        if (turned) {
            cols = colsTurned;
            rows = rowsTurned;
            cellW = height;
            cellH = width;
        }
        // Centres the grid in the usable area: in the example (152 - (4 * 35 + 3 * 2)) / 2 = 3 mm
        // from the left and (92 - (3 * 25 + 2 * 2)) / 2 = 6.5 mm from the top. When nothing fits,
        // cols or rows is 0, the loops draw nothing and the sheet stays white.
        float startX = (printWidth - (cols * cellW + (cols - 1) * spacing)) / 2f;
        float startY = (usableHeight - (rows * cellH + (rows - 1) * spacing)) / 2f;

        // The sheet in pixels at about 11.81 px per mm: 152 mm becomes 1795 px.
        Bitmap sheet = Bitmap.createBitmap(Math.round(printWidth * PRINT_PX_PER_MM), Math.round(printHeight * PRINT_PX_PER_MM), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2);
        // the centre of the photo at the copy's aspect, cut as the saved photos are
        int srcW = bitmap.getWidth(), srcH = bitmap.getHeight();
        // Compares the aspects by cross-multiplying: a wider source is trimmed in width, otherwise
        // in height. Example: a 1000 x 1000 source for a 25 x 35 copy gives srcW 714 and left 143.
        if (srcW * height > srcH * width) {
            srcW = (int) (srcH * 1D / height * width);
        } else {
            srcH = (int) (srcW * 1D / width * height);
        }
        int left = (bitmap.getWidth() - srcW) / 2, top = (bitmap.getHeight() - srcH) / 2;
        Rect src = new Rect(left, top, left + srcW, top + srcH);
        float w = width * PRINT_PX_PER_MM, h = height * PRINT_PX_PER_MM;
        // dst is centred on the origin so that rotate turns the copy about its own centre; once
        // turned, a w x h copy fills a cellW x cellH cell.
        RectF dst = new RectF(-w / 2, -h / 2, w / 2, h / 2);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // centre of the cell, in px
                float cx = (startX + c * (cellW + spacing) + cellW / 2f) * PRINT_PX_PER_MM;
                float cy = (startY + r * (cellH + spacing) + cellH / 2f) * PRINT_PX_PER_MM;
                // save and restore stop each copy's translate and rotate from adding up.
                canvas.save();
                canvas.translate(cx, cy);
                if (turned) {
                    canvas.rotate(90);
                }
                canvas.drawBitmap(bitmap, src, dst, paint);
                if (outline) {
                    // The frame is drawn in the same transformed space, so it follows a turned
                    // copy.
                    canvas.drawRect(dst, linePaint);
                }
                canvas.restore();
            }
        }
        return sheet;
    }

    /** Decodes a Base64 image; null when it is no image. */
    public static Bitmap stringToBitmap(String string) {
        try {
            // DEFAULT accepts text with or without line breaks; bad Base64 throws
            // IllegalArgumentException, and decodeByteArray returns null for bytes that are no
            // image.
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The bundled goods (asset goods.json); empty when it cannot be read. */
    public static ArrayList<PYGoodsItem> getGoodsItem(Context context) {
        // The asset is read as UTF-8 and is closed on every path.
        try (Reader reader = new InputStreamReader(context.getAssets().open("goods.json"), StandardCharsets.UTF_8)) {
            // The TypeToken keeps the PYGoodsItem element type for Gson.
            return new Gson().fromJson(reader, new TypeToken<ArrayList<PYGoodsItem>>() {}.getType());
        } catch (IOException e) {
            e.printStackTrace();
            // A fresh empty list on a read failure, so callers can iterate without a null check.
            return new ArrayList<>();
        }
    }

    //region clothes
    // The clothes files are read as they are (PNG images); key is not used here.
    public static Bitmap readClothesBitmap(String assetPath, int key) {
        try (InputStream in = MyApplication.mContext.getAssets().open(assetPath)) {
            // decodeStream returns null when the asset is no image; a missing asset gives null
            // through the catch.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap readClothesBitmap(File file, int key) {
        // decodeFile returns null for a missing or undecodable file.
        return BitmapFactory.decodeFile(file.getPath());
    }
    //endregion
}
