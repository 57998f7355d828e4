/*
 * Forwards Group Play connection changes to Unity by sending "Connected" or "Disconnected" to the
 * ReceiveAndroidMessage method of the Unity object named below.
 */
package com.sm.plugin.SamsungGroupPlay;

import com.samsung.android.sdk.groupplay.SgpGroupPlay;
import com.unity3d.player.UnityPlayer;

public class SMSgpConnectionStatusListener implements SgpGroupPlay.SgpConnectionStatusListener {
		
	/**
	 * This must match the name of the Unity GameObject, or UnitySendMessage has no receiver.
	 */
	private static String sm_unityObjectName = "SMSamsungGroupPlay";
	
	private SgpGroupPlay m_sgpGroupPlaySdk;
	
	private void UnityLog(String message) { }		
		
	@Override
	public void onConnected(SgpGroupPlay sgpGroupPlaySdk) 
	{
		UnityLog("OnConnected()");
		UnityPlayer.UnitySendMessage(sm_unityObjectName, "ReceiveAndroidMessage", "Connected");
	}

	@Override
	public void onDisconnected() 
	{
		UnityLog("OnDisconnected()");
		UnityPlayer.UnitySendMessage(sm_unityObjectName, "ReceiveAndroidMessage", "Disconnected");
	}	
	
}
