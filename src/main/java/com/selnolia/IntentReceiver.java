package com.selnolia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.push.PushManager;

/**
 * Receiver of the UAirship push intents: logs each one and brings the game to front when a
 * notification has been opened.
 */
public class IntentReceiver extends BroadcastReceiver
{
	private static final String TAG = "IntentReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Every action is logged, and only the two below do more.
		Log.i(TAG, "Received intent: " + action);

		if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action))
		{
			Log.i(TAG, "Registration complete. APID: " + intent.getStringExtra(PushManager.EXTRA_APID));
		}
		else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action))
		{
			// Opens the game's launcher activity. NEW_TASK is required because a receiver's
			// context is not an activity.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
	}
}
