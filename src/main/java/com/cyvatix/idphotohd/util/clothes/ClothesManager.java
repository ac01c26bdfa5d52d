/*
 * Keeps the clothing catalogue as one ClothesData snapshot. loadLocalData builds it from the
 * bundled list. loadRemoteData fetches the remote list on an OkHttp thread, downloads each item's
 * two images, and then on the main thread builds a new snapshot from the current one plus the
 * remote items. Merging always goes into a fresh ClothesData, so mClothesData changes by a single
 * assignment rather than being edited in place. loadLocalData replaces the snapshot outright, so
 * calling it after a remote load drops the remote items.
 */
package com.cyvatix.idphotohd.util.clothes;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/*
1.维护衣服数据: 内置衣服 (assets/clothes/clothes.json) 与远程衣服 (mUrlHost + "clothes.json")。
2.远程衣服的图片下载到外部文件目录，下载完成后合并到同名分类 (无同名分类时追加)，并通知 mLoadRemoteDataInterface。
列表格式: {"mBarArrMan":[{"mNameSimplified":"","mNameTraditional":"","mClothesArr":[{"mClothesID":"","mFileName":"","mKey":"0"}]}],"mBarArrWomen":[...]}
 */
public class ClothesManager {
    private static final String TAG = "ClothesManager";
    private static final String LIST_NAME = "clothes.json";

    /**
     * One catalogue snapshot. The two bar lists come from JSON; mClothesMap is filled only by
     * merge and indexes every item of both lists by mClothesID, so an ID appears once in the whole
     * catalogue.
     */
    public static class ClothesData {
        /**
         * Gson builds this class with its no-argument constructor, so a list key missing from the
         * JSON leaves the empty list in place rather than null.
         */
        public ArrayList<ClothingBarItem> mBarArrMan = new ArrayList<>();
        public ArrayList<ClothingBarItem> mBarArrWomen = new ArrayList<>();
        public HashMap<String, ClothingItem> mClothesMap = new HashMap<>();
    }

    public interface LoadRemoteDataInterface {
        void loadRemoteData();
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile ClothesManager instance;

    // 远程衣服地址 (列表与图片所在目录)
    public String mUrlHost = "http://api.example/clothes/";

    public ClothesData mClothesData = new ClothesData();
    // 当前选中的衣服id, "-1" 为无衣服
    public String mCurrentClothesID = "-1";
    /**
     * Called on the main thread after each successful remote merge; it is not called when the
     * remote load fails.
     */
    public LoadRemoteDataInterface mLoadRemoteDataInterface;

    /**
     * One client is shared by the list request and every image download.
     */
    private final OkHttpClient mClient = new OkHttpClient();

    private ClothesManager() {
    }

    public static ClothesManager getInstance() {
        if (instance == null) {
            synchronized (ClothesManager.class) {
                if (instance == null) {
                    instance = new ClothesManager();
                }
            }
        }
        return instance;
    }

    public void resetCurrentClothesID() {
        mCurrentClothesID = "-1";
    }

    /**
     * Compares against the current ID, so passing null returns false and "-1" matches when nothing
     * is chosen.
     */
    public boolean clothesSelectedWithID(String clothesID) {
        return mCurrentClothesID.equals(clothesID);
    }

    //加载内置衣服
    public void loadLocalData(Context context) {
        try {
            // Any failure here, including a missing asset or bad JSON, is caught below and leaves
            // mClothesData unchanged.
            InputStreamReader reader = new InputStreamReader(context.getAssets().open("clothes/" + LIST_NAME), StandardCharsets.UTF_8);
            ClothesData data = new Gson().fromJson(reader, ClothesData.class);
            reader.close();
            for (ClothingBarItem bar : allBars(data)) {
                for (ClothingItem item : bar.mClothesArr) {
                    // Built-in items are marked as clothes held locally before merging, so the
                    // merged snapshot carries these flags.
                    item.mType = 1;
                    item.mIsLocal = true;
                }
            }
            ClothesData newData = new ClothesData();
            // Merging into an empty target drops later duplicates of an ID and joins bars with the
            // same simplified name.
            merge(newData, data);
            mClothesData = newData;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //下载远程衣服
    public void loadRemoteData(Context context) {
        // Resolved on the calling thread before the request starts, so the callback does not need
        // the Context.
        final File dir = context.getExternalFilesDirs(Environment.MEDIA_MOUNTED)[0];
        Request request = new Request.Builder().url(mUrlHost + LIST_NAME).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "loadRemoteData: failure");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx reply is logged and the response closed; the catalogue and the
                    // listener are left untouched.
                    if (!response.isSuccessful()) {
                        Log.i(TAG, "loadRemoteData: " + response.code());
                        response.close();
                        return;
                    }
                    // string() reads the whole body and closes it, so no explicit close is needed
                    // on this path.
                    ClothesData data = new Gson().fromJson(response.body().string(), ClothesData.class);
                    // 只保留图片下载成功的衣服
                    for (ClothingBarItem bar : allBars(data)) {
                        ArrayList<ClothingItem> loaded = new ArrayList<>();
                        for (ClothingItem item : bar.mClothesArr) {
                            // The thumbnail is fetched first; && skips the full image when it
                            // fails, and an item missing either file is dropped.
                            if (download(item.mFileName + "_small.png", dir) && download(item.mFileName + ".png.dat", dir)) {
                                item.mType = 1;
                                loaded.add(item);
                            }
                        }
                        // allBars holds the same bar objects as data, so replacing the list here
                        // filters data itself.
                        bar.mClothesArr = loaded;
                    }
                    // The snapshot swap and the listener both run on the main thread, so UI code
                    // reading mClothesData sees either the old or the new snapshot, never a
                    // half-merged one.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        ClothesData newData = new ClothesData();
                        // The current items are merged first, so when a remote item has an ID
                        // already present, the existing item is kept.
                        merge(newData, mClothesData);
                        merge(newData, data);
                        mClothesData = newData;
                        if (mLoadRemoteDataInterface != null) {
                            mLoadRemoteDataInterface.loadRemoteData();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 已存在的文件不再下载
    private boolean download(String fileName, File dir) {
        File file = new File(dir, fileName);
        // An existing file counts as downloaded, so items cached by an earlier run are kept
        // without a request.
        if (file.exists()) {
            return true;
        }
        // Writing to a .tmp file and renaming it afterwards means a partial download never sits
        // under the final name and is never taken as cached.
        File temp = new File(dir, fileName + ".tmp");
        Request request = new Request.Builder().url(mUrlHost + fileName).build();
        try (Response response = mClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            BufferedSink sink = Okio.buffer(Okio.sink(temp));
            sink.writeAll(response.body().source());
            sink.close();
            // A failed rename returns false, and that item is dropped.
            return temp.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static ArrayList<ClothingBarItem> allBars(ClothesData data) {
        // Men's bars come first, then women's; the list is new but the bars are shared with data.
        ArrayList<ClothingBarItem> bars = new ArrayList<>(data.mBarArrMan);
        bars.addAll(data.mBarArrWomen);
        return bars;
    }

    // 把 data 的分类并入 target (新建列表，不改动界面正在使用的列表)
    private static void merge(ClothesData target, ClothesData data) {
        // Both lists share target.mClothesMap, so an ID already placed among the men's bars is
        // skipped in the women's.
        mergeBars(target, target.mBarArrMan, data.mBarArrMan);
        mergeBars(target, target.mBarArrWomen, data.mBarArrWomen);
    }

    private static void mergeBars(ClothesData target, ArrayList<ClothingBarItem> targetBars, ArrayList<ClothingBarItem> bars) {
        for (ClothingBarItem bar : bars) {
            ClothingBarItem targetBar = null;
            // No break: if several target bars share a name, the last one receives the items.
            for (ClothingBarItem existingBar : targetBars) {
                if (existingBar.mNameSimplified.equals(bar.mNameSimplified)) {
                    targetBar = existingBar;
                }
            }
            // A bar with a new name is copied into a new bar appended at the end, so source bars
            // are never added to the target.
            if (targetBar == null) {
                targetBar = new ClothingBarItem();
                targetBar.mNameSimplified = bar.mNameSimplified;
                targetBar.mNameTraditional = bar.mNameTraditional;
                targetBars.add(targetBar);
            }
            for (ClothingItem item : bar.mClothesArr) {
                // Example: the target bar "A" holds ID "1" and data has bar "A" with "1","2" plus
                // bar "B" with "3"; "2" is appended to "A", a new bar "B" gets "3", and "1" is
                // skipped.
                if (!target.mClothesMap.containsKey(item.mClothesID)) {
                    targetBar.mClothesArr.add(item);
                    target.mClothesMap.put(item.mClothesID, item);
                }
            }
        }
    }
}
