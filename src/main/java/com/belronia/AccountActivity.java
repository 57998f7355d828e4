/*
 * Starts the in-app purchase package's account activity as soon as it is created, then reports the
 * result to the Unity listener named by SamsungInApp.GetListenerName and closes itself.
 */
package com.belronia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class AccountActivity extends Activity {

	/**
	 * The body is empty, so every Log call in this class has no effect.
	 */
	private static void Log(String _text)
	{
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log("OnCreate");

		ComponentName cname = new ComponentName("com.sec.android.iap", "com.sec.android.iap.activity.AccountActivity");
		Intent i = new Intent();
		i.setComponent(cname);
		this.startActivityForResult(i, SamsungInApp.REQUEST_CODE_IS_ACCOUNT_CERTIFICATION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log("onActivityResult");

		// Results are matched against this local value 2; a result under any other request code
		// takes the default branch, which reports OnAuthenticationFail with an empty message.
		final int IS_ACCOUNT_CERTIFICATION = 2;
		switch (requestCode) {
            case IS_ACCOUNT_CERTIFICATION:
                // Any result other than RESULT_OK, including a user cancel, is a failure whose
                // message carries the numeric result code.
                if (resultCode != Activity.RESULT_OK) {
                	Log("resultCode not OK but (" + String.valueOf(resultCode) + ")");
                	UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnAuthenticationFail", "resultCode not OK but (" + String.valueOf(resultCode) + ")");
                	finish();
                }
                else {
                	UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnAuthenticated", "");
                	finish();
                }
                break;

            default:
            	Log("requestCode not IS_ACCOUNT_CERTIFICATION (" + String.valueOf(requestCode) + ")");
            	UnityPlayer.UnitySendMessage(SamsungInApp.GetListenerName(), "OnAuthenticationFail", "");
            	finish();
                break;
		}
	}
}
