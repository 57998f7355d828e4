/*
 * Wraps a Zirconia license checker for Unity. The constructor registers this object as its
 * listener, CheckLicense starts a check, and the two callbacks report the outcome to the named
 * Unity object as OnLicenseChecked with "1" for valid and "0" for invalid.
 */
package com.belronia;

import android.app.Activity;

import com.samsung.zirconia.LicenseCheckListener;
import com.samsung.zirconia.Zirconia;
import com.unity3d.player.UnityPlayer;

public class ZirconiaClass implements LicenseCheckListener
{
	private String m_listenerName = null;
	private Zirconia m_zirconia = null;
	
	public ZirconiaClass( Activity _mainActivity, String _inListenerName )
	{
		m_listenerName = _inListenerName;
		
		m_zirconia = new Zirconia ( _mainActivity );
		m_zirconia.setLicenseCheckListener( this );
	}
	
	/**
	 * Both flags are passed through unchanged, and the outcome arrives only through the listener
	 * callbacks below.
	 */
	public void CheckLicense( boolean localOnly, boolean dontUseThread )
	{
		m_zirconia.checkLicense( localOnly, dontUseThread );
	}
	
	public boolean IsWorking()
	{
		return m_zirconia.isWorking();
	}
	
	public boolean DeleteLicense()
	{
		return m_zirconia.deleteLicense();
	}
	
	public int GetError()
	{
		return m_zirconia.getError();
	}

	@Override
	public void licenseCheckedAsInvalid() 
	{
		UnityPlayer.UnitySendMessage( m_listenerName , "OnLicenseChecked" , "0" );			
	}

	@Override
	public void licenseCheckedAsValid() 
	{
		UnityPlayer.UnitySendMessage( m_listenerName , "OnLicenseChecked" , "1" );
	}
}
