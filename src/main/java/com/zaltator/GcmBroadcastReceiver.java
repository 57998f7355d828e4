/*
 * Handles incoming GCM intents. Send-error and deleted-messages types are only logged. A data
 * message starts a GcmMessageReceivedTask thread and is then routed by its "type" extra. "sec"
 * only shows a notification. "promo" tells NotificationsEngine, shows a notification and
 * broadcasts the local PROMO action. Anything else, including no type, reports a normal message,
 * shows a notification and broadcasts the local SYNC action. Every notification goes through
 * showNotification under one fixed ID. The "silent" extra suppresses the notification without
 * skipping the other steps. The static test helpers replay the promo path without GCM.
 */
package com.zaltator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	// values from GCM:
	private static final String TYPE_KEY = "type";
	private static final String TITLE_KEY = "title";
	private static final String SHORT_MESSAGE_KEY = "short_message";
	private static final String LONG_MESSAGE_KEY = "long_message";
	private static final String ORIG_ICON_KEY = "orig_icon";
	private static final String SILENT_KEY = "silent";
	private static final String SEC_TYPE = "sec";
	private static final String PROMO_TYPE = "promo";
	private static final String NORMAL_TYPE = "normal";
	/**
	 * This is the "on" value for the "silent" and "orig_icon" extras; any other value, or a
	 * missing key, counts as off.
	 */
	private static final String ENABLED_VALUE = "1";
	private static final String ENABLED_FLAG_VALUE = "1";
	
	/**
	 * Every notification is posted under this one ID, so a new push replaces the one still showing
	 * instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 2064;

    @Override
    public void onReceive(Context context, Intent intent) {
    	
        MyLog.info("PushReceiver onReceive called");

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // This is the type of the GCM intent itself, which is separate from the "type" extra read
        // below.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any message type not
			 * handled here is ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				MyLog.warn("GcmBroadcastReceiver: GCM message received: Send error");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				MyLog.warn("GcmBroadcastReceiver: GCM message received: Deleted messages on server");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				// A null type falls through to the normal-message branch.
				String msgType = (String) extras.get(TYPE_KEY);
				// The constant is compared against the extra, so a missing key simply means not
				// silent. For example, silent="0" or no silent key still shows the notification.
				final boolean isMsgSilent = ENABLED_VALUE.equals(extras.get(SILENT_KEY));
				// The task starts for every data message before the type is checked, and it runs
				// whether or not the message is silent.
				new Thread(new GcmMessageReceivedTask(this, context, msgType, isMsgSilent)).start();
				// Security messages only surface a notification, with no NotificationsEngine call
				// and no local broadcast.
				if (SEC_TYPE.equals(msgType)) {
					
					// security notifications
					String title = (String) extras.get(TITLE_KEY);
					String message = (String) extras.get(SHORT_MESSAGE_KEY);
					String longMessage = (String) extras.get(LONG_MESSAGE_KEY);
					String origIcon = (String) extras.get(ORIG_ICON_KEY);
					
					if (!isMsgSilent) {
						// An orig_icon value of "1" asks showNotification for the app's own icon
						// as the large icon.
						showNotification(context, title, message, longMessage, ENABLED_VALUE.equals(origIcon));
					}
					
				} else if (PROMO_TYPE.equals(msgType)) {
					
					// promo notifications
					String title = (String) extras.get(TITLE_KEY);
					String message = (String) extras.get(SHORT_MESSAGE_KEY);
					String longMessage = (String) extras.get(LONG_MESSAGE_KEY);
					String origIcon = (String) extras.get(ORIG_ICON_KEY);
					
					// The engine is called even for silent messages; only the notification depends
					// on the silent flag.
					NotificationsEngine.onPromoMessage(context, true);
	
					if (!isMsgSilent) {
						showNotification(context, title, message, longMessage, ENABLED_VALUE.equals(origIcon));
					}
					// send broadcast to the promo listeners
					sendPromoBroadcast(context);
				
				} else {
					// any other type (or no type at all) is handled as a
					// normal message that is meant to be synced
					
					String title = (String) extras.get(TITLE_KEY);
					String message = (String) extras.get(SHORT_MESSAGE_KEY);
					String longMessage = (String) extras.get(LONG_MESSAGE_KEY);
					String origIcon = (String) extras.get(ORIG_ICON_KEY);
					
					NotificationsEngine.onNormalMessage(context, true);
					
					if (!isMsgSilent) {
						showNotification(context, title, message, longMessage, ENABLED_VALUE.equals(origIcon));
					}
					
					// Exceptions are caught and logged so a failed sync broadcast doesn't throw
					// out of onReceive after the notification was posted.
					try{
						Intent syncIntent = new Intent(context, NotificationBroadcastReceiver.class);
						syncIntent.setAction("com.zaltator.intent.ACTION.SYNC");
						LocalBroadcastManager.getInstance(context).sendBroadcast(syncIntent);
					}catch(Exception e){
						MyLog.error("GcmBroadcastReceiver: exception while sending sync intent to LocalBroadcastReceiver", e);
					}
					// This logs the whole bundle, including the message text, at debug level.
					MyLog.debug("GcmBroadcastReceiver: GCM normal message received: " + extras.toString());
				}
			}
		}
    }

	public static void sendTestPush(Context context) {
		// Always shows the test notification, unlike sendTestPushAndSync, which can skip it.
		sendTestPushAndSync(context, true);
	}
    
    /**
     * send broadcast to the sync message listeners thru LocalBroadCastManager
     * @param context
     */
    private static void sendSyncBroadcast(Context context) {
		try{
			Intent syncIntent = new Intent(context, NotificationBroadcastReceiver.class);
			syncIntent.setAction("com.zaltator.intent.ACTION.SYNC");
			LocalBroadcastManager.getInstance(context).sendBroadcast(syncIntent);
		}catch(Exception e){
			MyLog.error("GcmBroadcastReceiver: exception while sending sync intent to LocalBroadcastReceiver", e);
		}
    }
    
    /**
     * Handles a message from the given bundle: passes it to the notifications engine,
     * shows a notification unless silent, and sends the promo broadcast.
     * @param context
     * @param bundle
     * @param silentMode if true, no notification is shown
     */
    private static void handleSyncMessage(Context context, Bundle bundle, boolean silentMode) {
     	
		String title = (String)bundle.get(TITLE_KEY);
		String message = (String)bundle.get(SHORT_MESSAGE_KEY);
		String longMessage = (String)bundle.get(LONG_MESSAGE_KEY);
		String origIcon = (String)bundle.get(ORIG_ICON_KEY);
		
		// Reports the message to the engine as a promo one and ends with the PROMO broadcast, so
		// it follows the promo branch of onReceive rather than the sync branch.
		NotificationsEngine.onPromoMessage(context, true);

		if (!silentMode) {
			showNotification(context, title, message, longMessage, ENABLED_VALUE.equals(origIcon));
		}
		
		sendPromoBroadcast(context);
    }
    
    /**
     * send broadcast to the promo message listeners thru LocalBroadCastManager
     * @param context
     */
    private static void sendPromoBroadcast(Context context) {
    	
		// Local broadcasts stay inside this app's process, and exceptions are logged instead of
		// passed on.
		try{
			Intent syncIntent = new Intent(context, NotificationBroadcastReceiver.class);
			syncIntent.setAction("com.zaltator.intent.ACTION.PROMO");
			LocalBroadcastManager.getInstance(context).sendBroadcast(syncIntent);
		}catch(Exception e){
			MyLog.error("GcmBroadcastReceiver: exception while sending promo intent to LocalBroadcastReceiver", e);
		}
    }
    
    /**
     * Handle 'normal' message incoming through GCM: will result in notification shown to user and user's device will be flagged of "incoming message."
     * @param context
     * @param bundle
     * @param isMsgSilent if true, no notification is shown
     */
    private static void handleNormalMessage(Context context, Bundle bundle, boolean isMsgSilent) {
    	
		String title = (String)bundle.get(TITLE_KEY);
		String message = (String)bundle.get(SHORT_MESSAGE_KEY);
		String longMessage = (String)bundle.get(LONG_MESSAGE_KEY);
		String origIcon = (String)bundle.get(ORIG_ICON_KEY);

		// These are the same steps as the default branch of onReceive, with the silent flag passed
		// in.
		NotificationsEngine.onNormalMessage(context, true);
		
		
		if (!isMsgSilent) {
			showNotification(context, title, message, longMessage, ENABLED_VALUE.equals(origIcon));
		}
		
		// send sync broadcast to the local listeners
		
		try{
			Intent syncIntent = new Intent(context, NotificationBroadcastReceiver.class);
			syncIntent.setAction("com.zaltator.intent.ACTION.SYNC");
			LocalBroadcastManager.getInstance(context).sendBroadcast(syncIntent);
		}catch(Exception e){
			MyLog.error("GcmBroadcastReceiver: exception while sending sync intent to LocalBroadcastReceiver", e);
		}
		MyLog.debug("GcmBroadcastReceiver: GCM normal message received: " + bundle.toString());
    }
    
    /**
     * Shows the bundle's notification unless silent, with no engine call or broadcast, like the
     * sec branch of onReceive.
     */
    private static void showBundleNotification(Context context, Bundle bundle, boolean silentMode) {
		String title = (String)bundle.get(TITLE_KEY);
		String message = (String)bundle.get(SHORT_MESSAGE_KEY);
		String longMessage = (String)bundle.get(LONG_MESSAGE_KEY);
		String origIcon = (String)bundle.get(ORIG_ICON_KEY);
		
		if (!silentMode) {
			showNotification(context, title, message, longMessage, ENABLED_VALUE.equals(origIcon));
		}
    }
    
    /**
     * shows the notification 
     */
    private static void showNotification(Context context, String title, String message, String longMessage, boolean useOriginalAppIcon) {
    	
    	// The default notification sound is set explicitly because defaults is cleared to 0 after
    	// build.
    	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        Resources resources = context.getResources();
        
        // get an icon for the notification
        Bitmap largeBitmap = null;
        // The app's own icon is tried first. A missing package or a null conversion result leaves
        // largeBitmap null, and the bundled icon below is used instead.
        if (useOriginalAppIcon) {
		        
			Drawable appIcon = null;
			try {
				appIcon = context.getPackageManager().getApplicationIcon(context.getPackageName());
			} catch (PackageManager.NameNotFoundException e) { }
			
			if (appIcon != null) {
				largeBitmap = ZaltatorUtils.drawableToBitmap(appIcon);
			}
        }
        
        if (largeBitmap == null) {
        	// failed to get original icon - use this one instead
        	largeBitmap = BitmapFactory.decodeResource(resources, R.drawable.zaltator_icon);
        	// From Honeycomb on, the bundled icon is scaled to the system's large-icon size. For
        	// example, if the dimens resolve to 64 by 64 px, the bitmap becomes 64x64 whatever its
        	// source size. Older versions use the decoded bitmap as it is.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		// getDimension returns pixels as a float, and the cast drops the fraction.
        		int height = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
        		int width = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        		largeBitmap = Bitmap.createScaledBitmap(largeBitmap, width, height, false);
        	}
        }
        
        // Tapping the notification reopens the app's launcher activity.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    	launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); 
    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it for each
    	// new notification.
    	PendingIntent pending = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);   

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);
        // The long message shows when expanded and the short message when collapsed. The lights
        // alternate 500 ms on and 500 ms off.
        builder.setSmallIcon(R.drawable.ic_notification_zaltator)
               .setLargeIcon(largeBitmap)
               .setStyle(new NotificationCompat.BigTextStyle().bigText(longMessage))
               .setContentTitle(title)
               .setContentText(message)
               .setSound(soundUri)
               .setLights(Color.rgb(0xFF, 0x88, 0x00), 500, 500)
               .setContentIntent(pending);
        
        // vibrate only if the app holds the VIBRATE permission
        if (ZaltatorUtils.hasPermission(context, "android.permission.VIBRATE")) {
        	// The pattern is off/on pairs: wait 200 ms, then vibrate 500 ms, three times, for 2100
        	// ms in all.
        	builder.setVibrate(new long[]{200, 500, 200, 500, 200, 500});
        }
        
        Notification notification = builder.build();

        // These are set on the built object. Auto-cancel removes the notification when tapped, and
        // the ticker text shows the title.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = title;
        // Clearing defaults keeps only the sound, lights and vibration set explicitly on the
        // builder.
        notification.defaults = 0;
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

	/**
     * Simulates a promo notification sent from GCM: passes it to the notifications engine,
     * optionally shows a test notification, and sends the promo broadcast.
     */
    public static void sendTestPushAndSync(Context context, boolean shouldShowTestPush) {
    	
		// The order matches the promo branch: engine first, then the optional notification, then
		// the PROMO broadcast.
		NotificationsEngine.onPromoMessage(context, true);
		
		if (shouldShowTestPush) {
			// Passing true asks for the app icon, so the test also exercises the icon lookup and
			// its fallback.
			showNotification(context, "Test notification", "click here", "click here", true);
		}

		// send broadcast
		sendPromoBroadcast(context);
    }

}
