// Stand-in for the Tencent COS v4 SDK's COSResult (the SDK can't be had): the storage's code (0 = success) and message.
package com.tencent.cos.model;

public class COSResult {
    public int code;
    public String msg;
}
