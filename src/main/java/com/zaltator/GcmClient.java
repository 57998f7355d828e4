package com.zaltator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers with GCM and gets a registration Id.
 */
final class GcmClient {

	private static final String REGISTRATION_ID_KEY = "registration_id";
	private static final String APP_VERSION_KEY = "appVersion";
	
	/** cache of reg Id during app's life cycle, so we won't need disk I/O every time already checked if found */
	private static String cachedRegistrationId = null;
	
	/**
     * @return Assigned registration Id. Will ask GCM for a new one if locally stored isn't usable 
     * Will fallback to null if the registration failed or didn't finish within the wait time
     */
	public static String getRegistrationId(Context context) {
		// Once a non-null id is cached, later app version changes are not seen until the process
		// restarts.
		if (cachedRegistrationId != null) {
			return cachedRegistrationId; // we've already checked, don't need to get from disk again.
		}
		cachedRegistrationId = getStoredRegistrationId(context);
		// Registration must not run on the main thread, because this blocks the calling thread for
		// up to 10 seconds.
		if (cachedRegistrationId == null || cachedRegistrationId.equals("")) {
			MyLog.debug("GcmClient: GCM regId wasn't found by: getGcmRegistrationId. Registering now...");
			EventTracker.getInstance(context).track(GcmTrackingEvents.registrationRequested(context, "get GCM registration ID"));
	    	// block current thread until registration finished - either succeeded or failed
	    	final Object lock = new Object();
	    	// Set with the notify, so a result that comes before the wait is not missed.
	    	final boolean[] finished = {false};
	    	registerAsync(context, new IGcmRegisterationListener() {
				
				@Override
				public void onGcmRegistrationFailed() {
					synchronized (lock) {
						finished[0] = true;
						lock.notify();
					}
				}
				
				@Override
				public void onGcmRegistered(String regId) {
					synchronized (lock) {
						finished[0] = true;
						lock.notify();
					}
				}
			});
	    	
	    	boolean isWaiting = true;
	    	
    		while (isWaiting) {
    			synchronized (lock) {
    				try {
    					// Waits at most 10000 ms; a timeout also ends the loop, and the id is then
    					// read again from preferences, possibly still null.
    					if (!finished[0]) {
    						lock.wait(10000);
    					}
    					isWaiting = false;
    				} catch (InterruptedException e) {
    					// The caller is cancelled: stop waiting and keep its interrupt.
    					isWaiting = false;
    					Thread.currentThread().interrupt();
    				}
    			}
    		}
    		
			// The id comes from preferences, not the callback, so it exists only if
			// RegistrationTask stored it first.
			cachedRegistrationId = getStoredRegistrationId(context);
		}
		return cachedRegistrationId;
	}

	/**
	 * Passes the stored registration ID to the listener, or registers
	 * asynchronously if no usable one is stored.
	 */
	public static void requestRegistration(Context context, IGcmRegisterationListener listener) {
		try {
			MyLog.debug("GcmClient: Registering for GCM...");
			Context appContext = context.getApplicationContext(); 
			
	    	MyLog.debug("GcmClient: Looking for GCM regId locally");
	    	String regId = getStoredRegistrationId(appContext);
	    	if (regId == null) {
	    		EventTracker.getInstance(context).track(GcmTrackingEvents.registrationRequested(context, "explicit request"));
				MyLog.debug("GcmClient: GCM regId not found." );
		    	registerAsync(appContext, listener);
			} else {
				MyLog.debug("GcmClient: GCM regId found: " + regId);
				listener.onGcmRegistered(regId);
			}
    		
		} catch (Exception e) {
			MyLog.info("GcmClient: GCM registration failed: " + Log.getStackTraceString(e));
			EventTracker.getInstance(context).track(GcmTrackingEvents.registrationFailed(context, "Exception: " + e.getMessage()));
			// The listener hears about any exception in the lookup or the start of registration.
			listener.onGcmRegistrationFailed();
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return registration ID, or null if there is no existing
	 *         registration ID stored or app version has changed.
	 */
	private static String getStoredRegistrationId(Context context) {
		
	    final SharedPreferences prefs = ZaltatorUtils.getPreferences(context);
	    String registrationId = prefs.getString(REGISTRATION_ID_KEY, null);
	    if ((registrationId == null) || ("".equals(registrationId))) {
	        MyLog.info("GcmClient: GCM registration ID not found in Prefs.");
	        return null;
	    }
	    // Check if app was updated; if so, the stored registration ID is not used (it may have changed in GCM side)
	    int registeredVersion = prefs.getInt(APP_VERSION_KEY, 0);
	    int currentVersion;
		try {
			currentVersion = ZaltatorUtils.getAppVersionCode(context);
		} catch (PackageManager.NameNotFoundException e) {
			MyLog.warn("GcmClient: Failed to get current app version. must register new GCM.");
			return null;
		}
	    if (registeredVersion != currentVersion) {
	        MyLog.info(String.format("GcmClient: App version changed. registered: %s. New: %s", registeredVersion, currentVersion));
	        return null;
	    }
	    return registrationId;
	}

	private static void registerAsync(Context context, IGcmRegisterationListener listener) {
		MyLog.info("GcmClient: Async registering GCM...");
	    // RegistrationTask posts its callbacks and retries through a Handler, so it runs on a
	    // background thread that has a Looper.
	    HandlerThread thread = new HandlerThread("GcmClient");
	    thread.start();
	    new Handler(thread.getLooper()).post(new RegistrationTask(context, listener));
	}

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     * @throws PackageManager.NameNotFoundException 
     */
    private static void storeRegistrationId(Context context, String regId) throws PackageManager.NameNotFoundException {
        final SharedPreferences prefs = ZaltatorUtils.getPreferences(context);
        int appVersion = ZaltatorUtils.getAppVersionCode(context);
        MyLog.info("GcmClient: Storing locally GCM regId on app version: " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REGISTRATION_ID_KEY, regId);
        editor.putInt(APP_VERSION_KEY, appVersion);
        // apply writes to disk asynchronously; getStoredRegistrationId in the same process still
        // sees the new values.
        editor.apply();
    }
    
    /**
     * Each failed try posts a new task with twice the delay: 1 s after the first failure, 2 s
     * after the second, and failure after the third.
     */
    final static class RegistrationTask implements Runnable {
    	
    	private static final int MAX_RETRIES = 3;
		private static final int BACKOFF_MULTIPLIER = 2;
		
		private Context context;
    	IGcmRegisterationListener listener;
    	private int retryCount;
    	private long retryDelayMillis;
    	
    	public RegistrationTask(Context context, IGcmRegisterationListener listener) {
    		this(context, listener, 1000, 1);
		}
		
		private RegistrationTask(Context context, IGcmRegisterationListener listener, long retryDelayMillis, int retryCount) {
			super();
			this.context = context;
			this.listener = listener;
			this.retryCount = retryCount;
			this.retryDelayMillis = retryDelayMillis; 
		}
		
		@Override
		public final void run() {
			// Runs on registerAsync's HandlerThread, whose Looper this Handler uses.
			final Handler handler = new Handler();
	        try {
	            //Register on GCM and get a reg id and if it doesn't work, check again later
	            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
	            String senderId = SdkConfig.getGcmSenderId(context);
	            MyLog.info("GcmClient: Registering GCM with senderId: " + senderId);
				final String regId = gcm.register(senderId);
				
				MyLog.info("GcmClient: Registered successfully. regId: " + regId);
	            
	            // notify caller that the registration ID was retrieved
	            handler.post(new Runnable() { public void run() { listener.onGcmRegistered(regId); } });
	            EventTracker tracker = EventTracker.getInstance(context);
	            EventData eventData = new EventData(context);
	            eventData.regId = regId;
	            tracker.track(new TrackingEvent("Tmzp_Gcm_Register_Succeeded", eventData));

	            // Persist the regID - no need to register again.
		        storeRegistrationId(context, regId);
		        MyLog.debug("GcmClient: GCM regId stored locally.");
	        } catch (IOException ex) {
	        	MyLog.info("GcmClient: GCM registration failed: " + ex.getMessage());
	            EventTracker.getInstance(context).track(GcmTrackingEvents.registrationFailed(context, "Exception in registerInBackground: " + ex.getMessage()));
				if (retryCount >= MAX_RETRIES) {
					//Did not manage to register
					handler.post(new Runnable() { public void run() { listener.onGcmRegistrationFailed(); } });
				} else {
					// try again later with exponential backoff
					handler.postDelayed(new RegistrationTask(context, listener, retryDelayMillis * BACKOFF_MULTIPLIER, retryCount + 1), retryDelayMillis);
				}
	            
	        } catch (PackageManager.NameNotFoundException e) {
	        	// Registration worked but the id is not saved, so the next lookup registers again.
	        	MyLog.error("GcmClient: Failed to store GCM regId", e);
			}
	    }
				
	}
    
    
    public interface IGcmRegisterationListener {
    	public void onGcmRegistered(String regId);
    	public void onGcmRegistrationFailed();
    }
}
