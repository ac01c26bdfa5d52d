// Stand-in for the Tencent COS v4 SDK's PutObjectResult (the SDK can't be had): the uploaded object's addresses.
package com.tencent.cos.model;

public class PutObjectResult extends COSResult {
    public String access_url;
    public String resource_path;
    public String url;
}
