// Stand-in for the Tencent COS v4 SDK's COSClientConfig (the SDK can't be had). Uploads go to the
// stand-in server's storage at mHost (a setting; runs and tests point it at the stand-in server).
package com.tencent.cos;

import com.tencent.cos.common.COSEndPoint;

public class COSClientConfig {
    public static String mHost = "http://api.example/cos";

    private COSEndPoint mEndPoint;

    public void setEndPoint(COSEndPoint endPoint) {
        mEndPoint = endPoint;
    }
}
