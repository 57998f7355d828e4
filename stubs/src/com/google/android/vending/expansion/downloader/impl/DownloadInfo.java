// Stand-in for the Play expansion downloader library's DownloadInfo: one expansion file's record.
package com.google.android.vending.expansion.downloader.impl;

public class DownloadInfo {
    public String mFileName;
    public long mTotalBytes;
}
