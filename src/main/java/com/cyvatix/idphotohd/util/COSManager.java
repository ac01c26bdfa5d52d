/*
 * Uploads local image files to one fixed bucket through the COS SDK, from a lazily created
 * singleton. getInstance builds the shared client config once, setting the endpoint and the
 * directory prefix mImgDir, made from the app version and the day's date. Each upload call creates
 * a new COSClient, builds a put request from the caller's object name, local path and signature,
 * and starts it; results arrive later through a listener. One overload only logs the outcome,
 * while the other reports success or failure to a COSUploadCallbackListener.
 */
package com.cyvatix.idphotohd.util;

import android.content.Context;
import android.util.Log;

import com.tencent.cos.COSClient;
import com.tencent.cos.COSClientConfig;
import com.tencent.cos.common.COSEndPoint;
import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class COSManager {

    private static final String mPersistenceID = "YOUR_COS_PERSISTENCE_ID";
    private static final String mAppid = "YOUR_COS_APP_ID";
    private static final String mBucket = "idphoto";
    private COSClientConfig mConfig;
    private volatile static COSManager instance = null;

    /**
     * Built once in initData, so its date part stays at the day of creation for the whole process.
     */
    public String mImgDir;

    private COSManager() {

    }

    public static COSManager getInstance() {

        synchronized (COSManager.class) {
            if (instance == null) {
                instance = new COSManager();
                // initData runs inside the lock right after construction, so no caller gets the
                // instance before mConfig is set.
                instance.initData();
            }
            return instance;
        }

    }


    private void initData() {
        mConfig = new COSClientConfig();
        mConfig.setEndPoint(COSEndPoint.COS_GZ);

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateStr = sdf.format(date);

        // With version name 1.2 the path reads /android_idphotohd/v1.2/image/, then the yyyyMMdd
        // date and a closing slash.
        mImgDir = "/android_idphotohd/v" + DTUtils.getAppVersionName() + "/image/" + dateStr + "/";
    }




    public void uploadImage(Context context, String sign, String objectFileName, String localPath) {

        // A new client is made for every upload, from the shared config.
        COSClient client = new COSClient(context, mAppid, mConfig, mPersistenceID);

        // The object name is used as the path as given; concatenation turns a null into the text
        // null.
        String cosPath = "" + objectFileName;
        PutObjectRequest putObjectRequest = new PutObjectRequest();

        //设置 bucket
        putObjectRequest.setBucket(mBucket);

        //设置上传路径
        putObjectRequest.setCosPath(cosPath);


        //设置本地文件
        putObjectRequest.setSrcPath(localPath);

        //设置签名
        putObjectRequest.setSign(sign);



        putObjectRequest.setListener(new IUploadTaskListener() {
            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                PutObjectResult result = (PutObjectResult) cosResult;
                if (result != null) {
                    Log.w("TEST", " 上传结果： ret=" + result.code + "; msg =" + result.msg + "\n"
                            + " access_url= " + (result.access_url == null ? "null" : result.access_url + "\n")
                            + " resource_path= " + (result.resource_path == null ? "null" : result.resource_path + "\n")
                            + " url= " + (result.url == null ? "null" : result.url));
                }
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                Log.w("TEST", "上传出错： ret =" + cosResult.code + "; msg =" + cosResult.msg);
            }

            @Override
            public void onProgress(COSRequest cosRequest, long currentSize, long totalSize) {
                // Example: 512 of 2048 gives 25.0, truncated to 25 for the log.
                float progress = (float) currentSize / totalSize * 100;
                int percent = (int) progress;
                Log.w("TEST", "进度：  " + percent + "%");
            }

            @Override
            public void onCancel(COSRequest cosRequest, COSResult cosResult) {

            }

        });
        // Starts the upload; the listener methods run later, when the SDK reports.
        client.putObject(putObjectRequest);
    }

    //带回调
    public void uploadImage(Context context, String sign, String objectFileName, String localPath, COSUploadCallbackListener listener) {
        COSClient client = new COSClient(context, mAppid, mConfig, mPersistenceID);
        String cosPath = "" + objectFileName;
        PutObjectRequest putObjectRequest = new PutObjectRequest();
        putObjectRequest.setBucket(mBucket);//设置 bucket
        putObjectRequest.setCosPath(cosPath);//设置上传路径
        putObjectRequest.setSrcPath(localPath);//设置本地文件
        putObjectRequest.setSign(sign);//设置签名


        putObjectRequest.setListener(new IUploadTaskListener() {
            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                // listener is called without a null check, so this overload needs a non-null one;
                // cancel and progress are never passed on to it.
                listener.callback(true);

            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                listener.callback(false);
            }

            @Override
            public void onProgress(COSRequest cosRequest, long currentSize, long totalSize) {

            }

            @Override
            public void onCancel(COSRequest cosRequest, COSResult cosResult) {

            }
        });
        client.putObject(putObjectRequest);
    }

    public interface COSUploadCallbackListener {
        void callback(boolean success);

    }

}
