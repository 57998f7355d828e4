/*
 * Starts Urban Airship push for the app: the constructor takes off with the application and
 * registers IntentReceiver as the push receiver, and the other methods switch push on or off and
 * read the push ID.
 */
package com.selnolia;

import android.app.Application;
import android.util.Log;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class UrbanAirShip
{
	private Application m_savedApp = null;
	
	public UrbanAirShip(Application app)
	{
		m_savedApp = app;
		
		UAirship.takeOff(m_savedApp);
		PushManager.init();
		
		// Setting the receiver is skipped when it is already IntentReceiver, and a failure is only
		// logged.
		if (PushManager.shared().getIntentReceiver() != IntentReceiver.class) 
		{
		    try
		    {
		    	PushManager.shared().setIntentReceiver(IntentReceiver.class);
		    } 
		    catch(Exception ex) 
		    {
		    	Log.e("Unity","PushManager.shared().setIntentReceiver exception: " + ex);
		    }
		}
	}
	
	public void EnablePush()
	{
		try 
		{
			PushManager.enablePush();
		} 
		catch(Exception ex) 
		{
			Log.e("Unity","PushManager.enablePush() exception: " + ex);
		}
		
		// Runs even when enablePush threw.
		PushManager.init();
	}
	
	public void DisablePush()
	{
		PushManager.disablePush();
		PushManager.init();
	}
	
	public String GetApID()
	{
		// Stays empty if getAPID throws; a returned null is passed through.
		String apid = "";
		
		try 
		{
			apid = PushManager.shared().getAPID();
		} 
		catch(Exception ex) 
		{
			Log.e("Unity","PushManager.shared().getAPID() exception: " + ex);
		}
		
		return apid;
	}
}
