/*
 * Exposes Samsung Group Play to Unity. Initialize sets up the Sgp SDK object with the application
 * context of Unity's current activity. StartSgpGroupPlay creates and starts the SgpGroupPlay
 * object, whose listener forwards connection events to Unity. The session methods check for that
 * object or need it, so the expected order is Initialize, then StartSgpGroupPlay, then the session
 * and status calls. The version getters only need Initialize.
 */
package com.sm.plugin.SamsungGroupPlay;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.groupplay.Sgp;
import com.samsung.android.sdk.groupplay.SgpGroupPlay;
import com.unity3d.player.UnityPlayer;

public class SMSamsungGroupPlay 
{
    /**
     * The declaration order fixes the ints that RunGroupPlay returns through ordinal(): 0 means a
     * session is already running, 1 means launched, 2 means the launch failed. Reordering the
     * constants changes what the Unity side receives.
     */
    private enum GroupPlaySdkLaunchResult
    {
        SessionAlreadyRunned,
        SuccessLaunchig,
        UnsuccessLaunching
    }

	private Sgp m_sgp;
	private SgpGroupPlay m_sgpGroupPlaySdk;
	private SMSgpConnectionStatusListener m_sgpConnectionListener;
	
	public void UnityLog(String message)	{ }
	
	public boolean Initialize()
	{
		UnityLog("Initialize");
		boolean result = false;
		// This is assigned before initialize runs, so the version getters call into this object
		// even when initialize threw.
		m_sgp = new Sgp();
		try
		{
            m_sgp.initialize(UnityPlayer.currentActivity.getApplicationContext());
            result = true;
        }
		catch (SsdkUnsupportedException e)
		{
			UnityLog("Initialize exception: " + e.getMessage());
			result = false;
		}
		return result;
	}
	
	public void StartSgpGroupPlay()
	{
		UnityLog("StartSgpGroupPlay");
		// Each call replaces the previous listener and SDK object.
		m_sgpConnectionListener = new SMSgpConnectionStatusListener();
		m_sgpGroupPlaySdk = new SgpGroupPlay(m_sgpConnectionListener);
		m_sgpGroupPlaySdk.start();
	}
	
	public void SendParticipantInfo(boolean isAvaliable)
	{
		UnityLog("SendParticipantInfo() isAvaliable: " + isAvaliable);		
		// Without a started SDK object or an active session, the call only logs and sends nothing.
		if (m_sgpGroupPlaySdk == null)
			UnityLog("SendParticipantInfo() m_sgpGroupPlaySdk = null");
		else if (!m_sgpGroupPlaySdk.hasSession())
			UnityLog("SendParticipantInfo() HasntSession()");
		else
			m_sgpGroupPlaySdk.setParticipantInfo(isAvaliable);
	}
	
	
	public int RunGroupPlay()
	{
        if (m_sgpGroupPlaySdk == null)
            UnityLog("RunGroupPlay() m_sgpGroupPlaySdk = null");
		else 
        {
            GroupPlaySdkLaunchResult runResult;

			if (m_sgpGroupPlaySdk.hasSession())
            {
			    UnityLog("RunGroupPlay() SessionAlreadyRunned");
                runResult = GroupPlaySdkLaunchResult.SessionAlreadyRunned;
            }
            else
            {
                if (m_sgpGroupPlaySdk.runGroupPlay())
                {
                    UnityLog("RunGroupPlay() SuccessLaunchig");
                    runResult = GroupPlaySdkLaunchResult.SuccessLaunchig;
                }
                else
                {
                    UnityLog("RunGroupPlay() UnsuccessLaunching");
                    runResult = GroupPlaySdkLaunchResult.UnsuccessLaunching;
                }
            }

            return runResult.ordinal();
        }

        // This is reached only when StartSgpGroupPlay hasn't run, because every other path returns
        // inside the else.
        return -1;
	}
	
	public boolean IsGroupPlayHasSession()
	{
		// The field is used without a null check, so StartSgpGroupPlay must have run first.
		boolean result = m_sgpGroupPlaySdk.hasSession();
		UnityLog("IsGroupPlayHasSession: " + result);
		return result;
	}
	
	public int GetVersionCode() 
	{
		// The code stays -1 when Initialize hasn't run, and the name below stays empty in the same
		// case.
		int code = -1;
		
		if (m_sgp != null)
			code = m_sgp.getVersionCode();
		
		return code;
	}

	public String GetVersionName()
	{
		String name = "";
		
		if (m_sgp != null)
			name = m_sgp.getVersionName();
		
		return name;
	}
		
	public int GetGroupStatus()
	{
		int status = -1;
		
		// The status stays -1 until StartSgpGroupPlay has created the SDK object.
		if (m_sgpGroupPlaySdk != null)
			status = m_sgpGroupPlaySdk.getGroupPlayStatus();
		
		return status;
	}

}
