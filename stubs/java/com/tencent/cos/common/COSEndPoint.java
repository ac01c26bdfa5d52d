// Stand-in for the Tencent COS v4 SDK's COSEndPoint (the SDK can't be had): the region COSManager names.
package com.tencent.cos.common;

public enum COSEndPoint {
    COS_GZ
}
