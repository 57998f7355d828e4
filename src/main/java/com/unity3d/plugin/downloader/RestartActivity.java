/*
 * Relaunches the activity class whose name arrives in the "unityplayer.Activity" extra, then
 * closes itself, so this activity only passes control on.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

public class RestartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d( "Unity", "RestartActivity onCreate()" );

		super.onCreate(savedInstanceState);

		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Class<?> classname;	//activity you want to restart
		try {
			// A missing extra or an unknown class name throws here, and the error is only logged.
			classname = Class.forName(getIntent().getStringExtra("unityplayer.Activity"));
			Intent intent = new Intent(this, classname);
			startActivity(intent);
		}
		catch (Exception e)
		{ 
			Log.d("Unity", "ERROR: " + e.getMessage()); 
		}
		// Runs whether or not the launch succeeded.
		finish();
	}
}
