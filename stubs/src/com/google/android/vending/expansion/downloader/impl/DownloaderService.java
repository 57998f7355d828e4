// Stand-in for the Play expansion downloader library's DownloaderService: the service base class
// that a game's downloader service extends; the subclass does the download.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;

import com.google.android.vending.expansion.downloader.IDownloaderService;

public abstract class DownloaderService extends Service implements IDownloaderService {
}
