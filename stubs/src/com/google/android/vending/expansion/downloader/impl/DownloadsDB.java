// Stand-in for the Play expansion downloader library's DownloadsDB: the stored download state,
// kept in memory. Nothing here records downloads, so it holds none.
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;

public class DownloadsDB {
    private static DownloadsDB sInstance;

    public int mVersionCode = -1;
    public int mStatus;

    public static synchronized DownloadsDB getDB(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadsDB();
        }
        return sInstance;
    }

    public DownloadInfo[] getDownloads() {
        return null;
    }

    public void updateStatus(int status) {
        mStatus = status;
    }
}
