package com.cyvatix.dmadvertisement.model;

/**
 * 下载文件内容信息
 */
public class DMAdDownloadContentInfo {
    // 源数据类型,0:SD卡,1:assets,2:网络; -1: 无本地数据
    public int sourceType = -1;
    // 文件内容
    public String data;
    // 网络内容与本地内容相同
    public boolean isSame;
}
