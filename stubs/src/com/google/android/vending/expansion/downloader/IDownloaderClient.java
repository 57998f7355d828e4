// Stand-in for the Play expansion downloader library's IDownloaderClient: what a downloader
// service tells its client. The state values are this project's own.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_DOWNLOADING = 1;
    int STATE_COMPLETED = 2;
    int STATE_PAUSED_BY_REQUEST = 3;
    int STATE_PAUSED_NETWORK_UNAVAILABLE = 4;
    int STATE_FAILED_UNLICENSED = 5;
    int STATE_FAILED = 6;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
