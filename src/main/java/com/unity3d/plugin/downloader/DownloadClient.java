package com.unity3d.plugin.downloader;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.unity3d.player.UnityPlayer;

/**
 * Bridges the expansion-file downloader to Unity. All download settings are static, so every
 * instance shares the values set by the last StartDownloadOBB call.
 */
public class DownloadClient
        implements IDownloaderClient
{      
/**
 * Starting obb download with an empty public key. Assign uri address, file name and obb file
 * size, and remember whether the download state needs to be refreshed.
 *
 * @param uri          Custom download url address, empty to download from google server
 * @param fileName     Expansion file name 
 * @param obbSize      Size of Obb
 * @param needDeleteTmp Is a temporary download file present
 */
public void StartDownloadOBB(String uri, String fileName, long obbSize, boolean needDeleteTmp)
{
	UnityLog("StartDownloadOBB() uri: " + uri + " fileName: " + fileName + 
			"obbSize: " + obbSize + "IsTempFileExist: " + needDeleteTmp);	
	// Only recorded here, and read back through IsNeedRefreshDownloadState; nothing in this class
	// deletes a temporary file.
	m_isNeedRefreshDownloadState = needDeleteTmp;	
	sm_expansionFileName = fileName;
	sm_obbFileSize = obbSize;
	// The public key is always empty on this path. Name and size must be stored before this call,
	// because the service started there may read them through the static getters.
	StartDownloadOBB("", uri);
}

/**
 * Start donwload process with a public key and a download uri.
 *
 * @param publicKey    Public key for LVL check
 * @param uri          Custom download url address, empty to download from google server
 */
public void StartDownloadOBB(String publicKey, String uri)
{	
	UnityLog("StartDownloadOBB()  publicKey: " + publicKey);	
	// Throws on a null uri, so callers pass "" to mean the Google server. On that branch
	// sm_downloadURI keeps whatever value an earlier call set.
	if(!uri.equals("")) 
	{
		sm_downloadURI = uri;
		sm_isDownloadFromGoogleServer = false;
	}
	else
	{
		sm_isDownloadFromGoogleServer = true;
	}
	UnityLog("sm_isDownloadFromGoogleServer: " + sm_isDownloadFromGoogleServer);
	Log.d("Unity", "ON start download obb!");
	// Stores this instance in a static field, so the most recent caller replaces any earlier
	// client.
	thisClient = this;
	// Set before startService so the service sees the key on its first run.
	UnityDownloaderService.BASE64_PUBLIC_KEY = publicKey;	
	Intent serviceIntent = new Intent(UnityPlayer.currentActivity,
			UnityDownloaderService.class);

	UnityPlayer.currentActivity.startService(serviceIntent);
}

// <summary>
// Get required result about download service.
// </summary>
// <returns>1 lvlCheck required || 2 downloadSevice required</returns>
private int GetRequiredResult()
{
	// Outcome 0 means neither a license check nor a download is needed. Outcome 2 overrides 1 when
	// both apply.
	int requiredResult = 0;

	String packageName = UnityPlayer.currentActivity.getPackageName();

	PackageInfo pi = null;
	try
	{
		// On failure pi stays null, and isLVLCheckRequired then throws when it reads
		// pi.versionCode.
		pi = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
	}
	catch (Exception e)
	{
		UnityLog("PackageInfo exception: " + e.getMessage());
	}

	DownloadsDB db = DownloadsDB.getDB(UnityPlayer.currentActivity);
	if (isLVLCheckRequired(db, pi))
	{
		UnityLog("Lvl check request");		
		requiredResult = 1;
	}

	//Check if any obb files are downloading
	if (db.mStatus == 0)
	{		
		DownloadInfo[] infos = db.getDownloads();
		
		if(infos != null)
			UnityLog("QuantitOfDownloads = " + infos.length);
		else
			UnityLog("infos NULLLL!");
		
		if(infos != null)
		{			
			for (DownloadInfo info : infos)
			{
				UnityLog("GET DOWNLOAD DATA!!");
				// The first expansion file that is absent or has the wrong size forces a download.
				// Status is set to -1 so the stored state no longer reads as complete, and the
				// loop stops at that file.
				if (!Helpers.doesFileExist(UnityPlayer.currentActivity, info.mFileName, info.mTotalBytes, true))
				{					
					requiredResult = 2;
					db.updateStatus(-1);
					break;
				}
			}
		}
	}
	else
	{
		// Any non-zero stored status counts as an unfinished download.
		requiredResult = 2;
	}	
	return requiredResult;
}

/**
 * Check if download from google server or not
 *
 * @return Is download from google server or not
 */
public static boolean IsDownloadFromGoogleServer()
{
	return sm_isDownloadFromGoogleServer;
}

/**
 * Get obb file size
 *
 * @return obb file size
 */
public static long GetExpansionFileSize()
{
	return sm_obbFileSize;	
}

/**
 * Get obb file name
 *
 * @return obb file name
 */
public static String GetExpansionFileName()
{
	return sm_expansionFileName;
}

/**
 * Get url donwload address
 *
 * @return url download address
 */
public static String GetDownloadURI()
{
	return sm_downloadURI;
}

private static void UnityLog(String msg)
{	
	Log.d("Unity", "Download client: " + msg);
}

static IDownloaderService mRemoteService;
public static IDownloaderClient thisClient;

// Is download from google server or not
private static boolean sm_isDownloadFromGoogleServer = true;

private static long sm_obbFileSize;
private static String sm_expansionFileName;

// Custom download url address
private static String sm_downloadURI = null;

private static final String LOG_TAG = "OBB";
private static final String UNITY_OBJECT = "ObbDownloaderJavaListener";

// Whether the download state needs to be refreshed, set when a temporary download file exists.
private static boolean m_isNeedRefreshDownloadState = false;

private int mState;

/**
 * Checking version of a current app with a version of a saved in downloadDB app.
 *
 * @param db Loaded from a downloadDB
 * @param pi Current package info
 *
 * @return True if dbVersionCode differ from versionCode of a current package.
 */
private static boolean isLVLCheckRequired(DownloadsDB db, PackageInfo pi)
{
	// Any change in versionCode, upward or downward, asks for a new license check.
	if (db.mVersionCode != pi.versionCode)
	{
		UnityLog("dbVersCode: " + db.mVersionCode + " piVersionCode: " + pi.versionCode);
		return true;
	}
	else
	{
		UnityLog("dbVersCode: " + db.mVersionCode + " piVersionCode: " + pi.versionCode);
		return false;
	}	
}

/**
 * Pause button click functionality
 */
public static void OnResumeButtonClick()
{
	UnityLog("OnResumeButtonClick()");
	// The names are swapped: the resume handler pauses the download and the pause handler
	// continues it.
	mRemoteService.requestPauseDownload();
}

/**
 * Continue download button click functionality
 */
public static void OnPauseButtonClick()
{
	UnityLog("OnPauseButtonClick()");
	mRemoteService.requestContinueDownload();
}

public static void OnWiFiSettingButtonClick()
{
	UnityLog("OnWiFiSettingButtonClick");
	UnityPlayer.currentActivity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
}

public static void SendProgressToUnityDownloader(DownloadProgressInfo progress)
{
	UnityLog("SendProgressToUnityDownloader():  total:" + progress.mOverallTotal + " overal: " + progress.mOverallProgress + " ");
	// Messages are semicolon-separated with a trailing ';', for example "NewProgress;1000;250;".
	// The Unity object named by UNITY_OBJECT must exist to receive them.
	UnityPlayer.UnitySendMessage(UNITY_OBJECT, "AndroidReceiveMessage", 
			"NewProgress;" + progress.mOverallTotal + ";" + progress.mOverallProgress + ";");
}

public static void SendInfoAboutUnavailableNetwork()
{
	UnityLog("SendInfoAboutUnavailableNetwork()");
	UnityPlayer.UnitySendMessage(UNITY_OBJECT, "AndroidReceiveMessage", 
			"UnavailableNetvork;");
}

public static void SendDownloadComplete()
{
	UnityLog("SendDownloadComplete()");
	
	// This stops DownloaderService, while OnStopButtonClick stops UnityDownloaderService.
	UnityPlayer.currentActivity.stopService(new Intent(UnityPlayer.currentActivity,
			DownloaderService.class));
	
	UnityPlayer.UnitySendMessage(UNITY_OBJECT, "AndroidReceiveMessage", 
			"DownloadComplete;");		
}

public static void SendContinueDownloading()
{
	UnityLog("SendContinueDownloading()");
	UnityPlayer.UnitySendMessage(UNITY_OBJECT, "AndroidReceiveMessage", 
			"DownloadContinued;");	
}

public static void SendDownloadMessage(String message)
{
	// A message that contains ';' will split into extra fields on the receiving side.
	UnityPlayer.UnitySendMessage(UNITY_OBJECT, "AndroidReceiveMessage", 
			"DownloadMessage;" 
			+ message + ";");
}

public static void OnStopButtonClick()
{
	UnityLog(" OnStopButtonClick() ");
		
	Intent serviceIntent = new Intent(UnityPlayer.currentActivity,
			UnityDownloaderService.class);

	UnityPlayer.currentActivity.stopService(serviceIntent);
}

@Override
public void onServiceConnected(Messenger m)
{
	UnityLog("***OnServiceConnected() msg: " + m);
}

@Override
public void onDownloadStateChanged(int newState)
{
	UnityLog("***onDownloadStateChanged() state: " + newState);	
}

/**
 * Get state about refreshing 
 *
 */
public static boolean IsNeedRefreshDownloadState()
{
	return m_isNeedRefreshDownloadState;
}

@Override
public void onDownloadProgress(DownloadProgressInfo progress)
{	
	UnityLog("***onDownloadProgress()");
}
}
