// Stand-in for the Tencent COS v4 SDK's PutObjectRequest (the SDK can't be had): the local file and its listener.
package com.tencent.cos.model;

import com.tencent.cos.task.listener.IUploadTaskListener;

public class PutObjectRequest extends COSRequest {
    private String mSrcPath;
    private IUploadTaskListener mListener;

    public void setSrcPath(String srcPath) {
        mSrcPath = srcPath;
    }

    public String getSrcPath() {
        return mSrcPath;
    }

    public void setListener(IUploadTaskListener listener) {
        mListener = listener;
    }

    public IUploadTaskListener getListener() {
        return mListener;
    }
}
