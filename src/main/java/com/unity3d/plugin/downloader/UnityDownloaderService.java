/*
 * Runs each start command on a new thread that either starts the licence check or downloads the
 * expansion file over HTTP, and then stops itself for that start id. The download writes to a .tmp
 * file beside the target, reports progress after each buffer, and renames the file into place only
 * if no stop came. Pause, continue and destroy share the service's monitor with the download
 * thread: a pause makes the loop wait, continue and destroy wake it, and destroy ends it.
 */
package com.unity3d.plugin.downloader;

import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the expansion file named through DownloadClient's static getters into the app's OBB
 * folder and reports to Unity through DownloadClient. The Google server path asks the licence
 * check first. The running service is the one DownloadClient's pause and continue buttons reach.
 */
public class UnityDownloaderService extends DownloaderService
{
	// Public key for the licence check, set by DownloadClient before it starts the service.
	public static String BASE64_PUBLIC_KEY = "";

	private boolean mPaused;
	/**
	 * Volatile because the download thread also reads it outside the monitor, at the rename check.
	 */
	private volatile boolean mStopped;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Registered as soon as the service exists, so DownloadClient's pause and continue calls
		// reach this instance.
		DownloadClient.mRemoteService = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				if (DownloadClient.IsDownloadFromGoogleServer())
					checkLicense();
				else
					download();
				// stopSelf(startId) stops the service only if no later start command has arrived
				// since this one.
				stopSelf(startId);
			}
		}).start();
		// The system will not restart the service by itself after killing it.
		return START_NOT_STICKY;
	}

	private void checkLicense()
	{
		new LicenseChecker(BASE64_PUBLIC_KEY).checkAccess(new LicenseCheckerCallback()
		{
			public void dontAllow()
			{
				DownloadClient.SendDownloadMessage("The licence check refused this copy of the game");
				setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
		});
	}

	private void download()
	{
		File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + getPackageName());
		folder.mkdirs();
		File file = new File(folder, DownloadClient.GetExpansionFileName());
		// Written under a temporary name until it is complete.
		File tmp = new File(file.getPath() + ".tmp");
		// The total comes from DownloadClient, not from the response, so progress is measured
		// against that size.
		long total = DownloadClient.GetExpansionFileSize();
		long done = 0;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(DownloadClient.GetDownloadURI()).openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					DownloadClient.SendDownloadMessage("The server answered " + connection.getResponseCode());
					setState(IDownloaderClient.STATE_FAILED);
					return;
				}
				setState(IDownloaderClient.STATE_DOWNLOADING);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				try
				{
					byte[] buffer = new byte[65536];
					int n;
					// The read runs before the pause check, so a buffer read just before a stop is
					// dropped; the loop also ends once read returns -1 at the end of the stream.
					while ((n = in.read(buffer)) > 0 && waitWhilePaused())
					{
						out.write(buffer, 0, n);
						done += n;
						// Example: with a total of 1,000,000 bytes and full 65,536-byte reads,
						// progress goes 65,536, then 131,072 and so on.
						DownloadProgressInfo progress = new DownloadProgressInfo(total, done);
						DownloadClient.SendProgressToUnityDownloader(progress);
						DownloadClient.thisClient.onDownloadProgress(progress);
					}
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			// Any I/O error, while connecting or while reading, is reported as an unavailable
			// network, and the .tmp file stays as written so far.
			DownloadClient.SendInfoAboutUnavailableNetwork();
			setState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
			return;
		}
		// A stop or a failed rename ends the download with no completion message and no state
		// change.
		if (mStopped || !tmp.renameTo(file))
			return;
		DownloadClient.SendDownloadComplete();
		setState(IDownloaderClient.STATE_COMPLETED);
	}

	// Holds the download while it is paused; false once the service is stopped.
	private synchronized boolean waitWhilePaused()
	{
		try
		{
			// The condition is checked again after each wakeup, so the thread waits until continue
			// or destroy actually changes a flag.
			while (mPaused && !mStopped)
				wait();
		}
		catch (InterruptedException e)
		{
			// An interrupt ends the download the same way a stop does.
			return false;
		}
		return !mStopped;
	}

	private void setState(int state)
	{
		DownloadClient.thisClient.onDownloadStateChanged(state);
	}

	@Override
	public synchronized void requestPauseDownload()
	{
		// Only sets the flag; the download thread stops at its next check, after the buffer it is
		// writing.
		mPaused = true;
		setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
	}

	@Override
	public synchronized void requestContinueDownload()
	{
		mPaused = false;
		// Wakes the download thread if it is waiting in waitWhilePaused.
		notifyAll();
		DownloadClient.SendContinueDownloading();
		setState(IDownloaderClient.STATE_DOWNLOADING);
	}

	@Override
	public synchronized void onDestroy()
	{
		// The flag is set before the wakeup, so a paused download ends instead of going on
		// waiting.
		mStopped = true;
		notifyAll();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
