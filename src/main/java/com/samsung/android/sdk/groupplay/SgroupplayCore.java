/*
 * Keeps one process-wide binding to the Group Play state service and answers session and status
 * queries through it. The first getInstance call that gets a non-Activity context builds the
 * singleton and starts an asynchronous bind. The binder proxy in mState arrives later in
 * onServiceConnected, so queries made before then report no session or unknown status. Connection
 * changes are forwarded to the SgpGroupPlay that the singleton was created with. The same core
 * also launches Group Play and broadcasts join or leave messages to its package.
 */
package com.samsung.android.sdk.groupplay;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.samsung.groupcast.service.IGroupPlayState;

import java.util.Iterator;
import java.util.List;

class SgroupplayCore implements ServiceConnection {
    private static final String TAG = SgroupplayCore.class.getName();

    private static final String KEY_IS_START_FROM_GPSDK = "APPLICATION_INTERFACE_IS_START_FROM_GPSDK";
    static final String KEY_TYPE = "APPLICATION_INTERFACE_TYPE";
    static final String KEY_NEXT_ACTION = "APPLICATION_INTERFACE_NEXT_ACTION";
    static final String INTENT_GP_FOR_EXTERNAL = "com.samsung.groupcast.action.SEND_GPSDK";
    static final int TYPE_DEFAULT = 0;
    static final int TYPE_CREATE = 1;
    static final int TYPE_JOIN = 2;

    static final String GP_PACKAGE_NAME = "com.samsung.groupcast";
    static final String GP_STATE_SERVICE = "com.samsung.groupcast.service.GroupPlayState";
    
    static final String WIFI_AP_HOST_IP = "192.168.43.1";
    
    static final String GAME_ACTION_GAMER_JOINED = "GROUPPLAY GAMER JOINED";
    static final String GAME_ACTION_GAMER_LEFT = "GROUPPLAY GAMER LEFT";    
    static final String GAME_ACTION_EXTRA_GAME_NAME = "GAME NAME";
    
    /**
     * Single shared instance; created once and never replaced by getInstance, so arguments passed
     * on later calls are ignored.
     */
    private static SgroupplayCore mGPSDK = null;
    private final Context mContext;
    /**
     * Receives connection callbacks; stays null when the singleton was first built through the
     * one-argument getInstance.
     */
    private SgpGroupPlay mSgpGroupPlay = null;

    /**
     * Remote proxy; null until the service connects and reset to null on disconnect, which is what
     * every query checks first.
     */
    private IGroupPlayState mState;

    static synchronized SgroupplayCore getInstance(Context context, SgpGroupPlay sgpGroupPlay) {
        Log.d(TAG, "[getInstance]");
        if (mGPSDK == null) {
            // An Activity context is refused, presumably because the singleton outlives it; the
            // caller then gets null and no binding is made.
            if (context instanceof Activity) {
                Log.e(TAG, "[getInstance] : Context is not Application Context");
                return null;
            } else {
                mGPSDK = new SgroupplayCore(context, sgpGroupPlay);
                mGPSDK.init();
            }
        }

        return mGPSDK;
    }
    static synchronized SgroupplayCore getInstance(Context context) {
        return getInstance(context, null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "[onServiceConnected]");
        // Turns the raw binder into the typed interface that hasSession and getGroupPlayStatus
        // call into.
        mState = IGroupPlayState.Stub.asInterface(service);

        if (mSgpGroupPlay != null)
            mSgpGroupPlay.onServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "[onServiceDisconnected]");
        mState = null;
        // Because mState was just cleared, init falls through to bind and requests a fresh
        // connection before the listener hears of the loss.
        mGPSDK.init();

        if (mSgpGroupPlay != null) {
            mSgpGroupPlay.onServiceDisconnected();
        }
    }

    private SgroupplayCore(Context applicationContext, SgpGroupPlay sgpGroupPlay) {
        Log.d(TAG, "[SgroupplayCore]");
        mContext = applicationContext;
        mSgpGroupPlay = sgpGroupPlay;
    }

    @SuppressWarnings("unused")
	@Override
    protected void finalize() {
        Log.e(TAG, "[finalize]");
        terminate();
    }

	private boolean isGroupPlayRunning() {
		Log.d(TAG, "[isGroupPlayRunning]");

		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans every running task and stops at the first one whose base activity belongs to the
		// Group Play package.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);

		Iterator<ActivityManager.RunningTaskInfo> taskItr = tasks.iterator();
		while (taskItr.hasNext()) {
			ActivityManager.RunningTaskInfo rap = taskItr.next();

			if (rap.baseActivity.getPackageName().equals(GP_PACKAGE_NAME)) { 
				Log.d(TAG, "[isGroupPlayRunning] Found GroupPlay task - id : " + rap.id + ", TopActivity : " + rap.topActivity);
				Log.d(TAG, "[isGroupPlayRunning] running");
				return true;
			}
		}

		Log.d(TAG, "[isGroupPlayRunning] not running");
		return false;
	}
	
    private boolean init() {
        Log.d(TAG, "[init]");

        // Already connected, so no second bind is requested.
        if (mState != null) 
            return true;

        // True only means the bind request was accepted; mState is filled in later on the
        // callback.
        return bind();
    }    
  
    private void terminate() {
        Log.d(TAG, "[terminate]");
        if (mContext != null) {
            unbind();
            mState = null;
        }
    }

    private boolean bind() {
        Log.d(TAG, "[bind]");
        Intent intent = new Intent(GP_STATE_SERVICE);
        intent.setPackage(GP_PACKAGE_NAME);
        return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    private void unbind() {
        Log.d(TAG, "[unbind]");
        mContext.unbindService(this);
    }

	boolean hasSession() {
		Log.d(TAG, "[hasSession]");
		boolean bSession = false;

		// A false result therefore covers both no session and no connection yet.
		if (mState == null) {
			Log.e(TAG, "[hasSession] initialization is not completed");
			return bSession;
		}

		try {
			bSession = mState.hasSession();
			if (bSession) {
				Log.d(TAG, "[hasSession] has session");
			} else {
				Log.d(TAG, "[hasSession] has not session");
			}
		} catch (Exception e) {
			Log.e(TAG, "[hasSession] " + e.getMessage());
			// Any failure of the remote call is rethrown as a plain RuntimeException, which
			// SgpGroupPlay logs and passes on.
			throw new RuntimeException("Group Play's session information is unknown.");
		}

		return bSession;
	}

	int getGroupPlayStatus() {
		Log.d(TAG, "[getGroupPlayStatus]");
		// Stays unknown when not connected or when the remote call throws.
		int status = SgpGroupPlay.STATUS_UNKNOWN;

		if (mState == null) {
			Log.e(TAG, "[getGroupPlayStatus] initialization is not completed");
		} else {
			try {
				if (mState.hasSession()) {
					String myIP = getWifiIP();
					if (myIP == null) {
						Log.e(TAG, "[getGroupPlayStatus] has session. But can't discriminate host or client");
					} else if (myIP.equals(WIFI_AP_HOST_IP)) {
						Log.d(TAG, "[getGroupPlayStatus] host");
						return SgpGroupPlay.STATUS_HAS_SESSION_AS_HOST;
					} else {
						Log.d(TAG, "[getGroupPlayStatus] client");
						return SgpGroupPlay.STATUS_HAS_SESSION_AS_CLIENT;
					}
				} else {
					status = SgpGroupPlay.STATUS_NO_SESSION;
				}
			} catch (Exception e) {
				Log.e(TAG, "[getGroupPlayStatus] " + e.getMessage());
			}
		}

		return status;
	}
	
	private String getWifiIP() {
		Log.d(TAG, "[getWifiIP]");

		WifiManager wifimanager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		int ipint = wifimanager.getConnectionInfo().getIpAddress();

		// No Wi-Fi client address means this device is the AP host
		return (ipint == 0) ? WIFI_AP_HOST_IP : intToIP(ipint);
	}

	private String intToIP(int i) {
		return new StringBuilder().append(i & 255).append(".").append(i >> 8 & 255).append(".").append(i >> 16 & 255)
				.append(".").append(i >> 24 & 255).toString();
	}

	boolean runGroupPlay() {
		Log.d(TAG, "[runGroupPlay]");
		boolean bSuccess = false;

		try {
			// Launches the Group Play entry activity with the SDK extras, naming this app's
			// package as the next action.
			Intent intent = new Intent(INTENT_GP_FOR_EXTERNAL);
			addExtraIntent(intent, SgroupplayCore.TYPE_DEFAULT, mContext.getPackageName());
			mContext.startActivity(intent);
			bSuccess = true;
		} catch (Exception e) {
			Log.e(TAG, "[runGroupPlay] " + e.getMessage());
		}

		return bSuccess;
	}

	static void addExtraIntent(Intent intent, int type, String nextAction) {
		Log.d(TAG, "[addExtraIntent] - Type : " + type + ", NextAction : " + nextAction);

		intent.putExtra(KEY_IS_START_FROM_GPSDK, true);
		intent.putExtra(KEY_TYPE, type);
		intent.putExtra(KEY_NEXT_ACTION, nextAction);
		// The new-task flag is required because the activity is started from an application
		// context rather than an Activity; setFlags replaces any flags already set.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

    boolean setParticipantInfo(boolean bJoin) {
        Log.d(TAG, "[setParticipantInfo]");
        boolean bSuccess = false;
        if(mContext == null) {
            Log.e(TAG, "[setParticipantInfo] Context is null");
            return bSuccess;
        }
        
        // Only broadcasts while a Group Play task is running and a session exists; hasSession runs
        // outside the try, so its RuntimeException reaches the caller instead of turning into
        // false.
        if(!isGroupPlayRunning() || !hasSession())
            return bSuccess;
 
        try {
            String action = null;
            if(bJoin)
                action = GAME_ACTION_GAMER_JOINED;
            else
                action = GAME_ACTION_GAMER_LEFT;
                
            Intent intent = new Intent(action);
            // Restricting the broadcast to the Group Play package keeps other apps from receiving
            // it.
            intent.setPackage(GP_PACKAGE_NAME);
            intent.putExtra(GAME_ACTION_EXTRA_GAME_NAME, mContext.getApplicationInfo().packageName);
            mContext.sendBroadcast(intent);
        	bSuccess = true;
        } catch(Exception e){
        	Log.e(TAG, "[setParticipantInfo] error : " + e.getMessage());
        }
        return bSuccess;
    }
}
