// Stand-in for the Play expansion downloader library's IDownloaderService: the requests a client
// makes of a running downloader service.
package com.google.android.vending.expansion.downloader;

public interface IDownloaderService {
    void requestPauseDownload();

    void requestContinueDownload();
}
