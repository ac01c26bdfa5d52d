// Stand-in for the Tencent COS v4 SDK's COSRequest (the SDK can't be had): bucket, path and sign of a request.
package com.tencent.cos.model;

public class COSRequest {
    private String mBucket;
    private String mCosPath;
    private String mSign;

    public void setBucket(String bucket) {
        mBucket = bucket;
    }

    public String getBucket() {
        return mBucket;
    }

    public void setCosPath(String cosPath) {
        mCosPath = cosPath;
    }

    public String getCosPath() {
        return mCosPath;
    }

    public void setSign(String sign) {
        mSign = sign;
    }

    public String getSign() {
        return mSign;
    }
}
