/*
 * Bridges a Unity game to the device's IAP service. StartIapService binds the service and calls
 * init, and only after the listener gets OnServiceConnected do LoadItems and RestoreItems have a
 * connector to query. Each result or failure goes back through UnitySendMessage to the object
 * named by the static m_listenerName, as OnItemsLoaded/OnItemsLoadFail,
 * OnItemsRestored/OnItemsRestoreFail or one of the OnService* callbacks. Service calls run on the
 * captured activity's UI thread. The bound flag, connector and connection are shared by the
 * connection callbacks, DeInit and the query methods. Package checks, the install prompt, the
 * account screen and purchases are separate entry points that use the same captured activity.
 */
package com.belronia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.sec.android.iap.IAPConnector;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class SamsungInApp
{
	/**
	 * API level that InstallIapPackage compares with Build.VERSION.SDK_INT to decide whether the
	 * stopped-packages flag may be added to the deep-link intent.
	 */
	private static final int HONEYCOMB_MR1 = 12;
	
    // IAP request result
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    
    // IAP request code
    public static final int REQUEST_CODE_IS_IAP_PAYMENT = 1;
    public static final int REQUEST_CODE_IS_ACCOUNT_CERTIFICATION = 2;
    
    // IAP Service Connection.
    private IAPConnector m_IAPConnector = null;
    /**
     * Kept even when init fails, so StartIapService can unbind it before binding again and DeInit
     * can release it.
     */
    private ServiceConnection m_serviceConn = null;
    private Activity m_mainActivity = null;
    
    /**
     * Set to true only after init reports IAP_ERROR_NONE. StartIapService reads it to skip
     * rebinding, and each failure path, the disconnect callback and DeInit set it back to false.
     */
    public boolean m_isBind = false;
    /**
     * Passed unchanged to init and getItemList. Set it through SetDeveloperFlag before
     * StartIapService, because init reads it only when the connection arrives.
     */
    int m_mode = 0;

    /**
     * Static, so every instance and GetListenerName share the name given to the latest
     * constructor. DeInit blanks it, after which messages go to an empty object name.
     */
    private static String m_listenerName = "";
    
    // IAP error code
    public static final int IAP_ERROR_NONE                          = 0;
    public static final int IAP_ERROR_INITIALIZATION                = -1000;
    public static final int IAP_ERROR_NEED_APP_UPGRADE              = -1001;
    public static final int IAP_ERROR_COMMON                        = -1002;
    public static final int IAP_ERROR_ALREADY_PURCHASED             = -1003;
    public static final int IAP_ERROR_WHILE_RUNNING                 = -1004;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST        = -1005;
    public static final int IAP_ERROR_CONFIRM_INBOX                 = -1006;
    
    /**
     * Sets the running IAP mode.
     * @param _iapMode - IAP mode.
     */
    public void SetDeveloperFlag(int _iapMode) 
    {
    	m_mode = _iapMode;
    }
    
    /**
     * Gets the running IAP mode.
     * @return The running IAP mode.
     */
    public int GetDeveloperFlag() 
    {
    	return m_mode;
    }
    
    // IAP package info.
    public static final String IAP_PACKAGE_NAME        	    = "com.sec.android.iap";
    public static final String IAP_SERVICE_NAME      		= "com.sec.android.iap.service.iapService";
    /**
     * Compared in IsValidIapPackage with the hashCode of the first signing signature of the IAP
     * package.
     */
    public static final int IAP_SIGNATURE_HASHCODE       	= 2055122763;
    
    // key name
    public static final String KEY_NAME_RESULT_OBJECT       = "RESULT_OBJECT";
    public static final String KEY_NAME_IAP_UPGRADE_URL     = "IAP_UPGRADE_URL";
    public static final String KEY_NAME_ERROR_STRING        = "ERROR_STRING";
    public static final String KEY_NAME_STATUS_CODE         = "STATUS_CODE";
    public static final String KEY_NAME_RESULT_LIST         = "RESULT_LIST";
    public static final String KEY_NAME_ITEM_GROUP_ID       = "ITEM_GROUP_ID";
    public static final String KEY_NAME_ITEM_ID             = "ITEM_ID";	
    public static final String KEY_NAME_THIRD_PARTY_NAME    = "THIRD_PARTY_NAME";
    
    // Item type
    public static final String ITEM_TYPE_CONSUMABLE = "00";
    public static final String ITEM_TYPE_NON_CONSUMABLE = "01";
    public static final String ITEM_TYPE_SUBSCRIPTION = "02";
    public static final String ITEM_TYPE_ALL = "10";
    
    // Intent flags
    public static final int FLAG_INCLUDE_STOPPED_PACKAGES = 0x20;
    
    private static void Log( String _text )
    {
    }
    
    /**
     * constructor
     */
    public SamsungInApp( String _listenerName )
    {
    	Log("constructor with " + String.valueOf(m_mode));
    	// Captures whatever activity is current at construction. All later binding, UI-thread
    	// posting and activity launches use it, so construct this object after the Unity activity
    	// exists.
    	m_mainActivity = UnityPlayer.currentActivity;   
    	m_listenerName = _listenerName;
    }
    
    /**
     * de-init
     */
    public void DeInit()
    {
    	// Unbind IAP service
        if( m_serviceConn != null ) 
        {
        	if( null != m_mainActivity )
        	{
        		m_mainActivity.unbindService( m_serviceConn );
        	}
            // Clearing the connector and bound flag along with the connection makes a later
            // StartIapService bind anew instead of just repeating OnServiceConnected.
            m_serviceConn     = null;
            m_IAPConnector 	  = null;
            m_isBind          = false;
            m_listenerName = "";
        }
    }
    
    /**
     * Fetches the item list for one group and reports it to Unity as a JSON object. It
     * dereferences m_IAPConnector, so it must follow a successful StartIapService.
     */
    public void LoadItems( final String _itemGroup, final int _maxCount )
    {
    	Log("LoadItems for '" + _itemGroup + "'");

		m_mainActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	
		        Bundle bundleListParams = null;
		        
		        try 
		        {
		        	// Requests items 1 through _maxCount of every item type (ITEM_TYPE_ALL) for
		        	// this app's own package in the current m_mode.
		        	bundleListParams = m_IAPConnector.getItemList(m_mode, m_mainActivity.getPackageName(), _itemGroup, 1, _maxCount, SamsungInApp.ITEM_TYPE_ALL);
		        } catch (RemoteException e) 
		        {
					Log(e.getMessage());
					e.printStackTrace();
					
					UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsLoadFail", e.getMessage());
					return;
				}
				
				if(bundleListParams == null)
				{
					Log("LoadItems == null");
					UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsLoadFail", "List of items is null");
				}
				else 
				{
					int statusCode  = bundleListParams.getInt(KEY_NAME_STATUS_CODE);
					if(statusCode != IAP_ERROR_NONE)
					{
						Log("StatusCode is " + String.valueOf(statusCode));
						UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsLoadFail", "StatusCode is " + String.valueOf(statusCode));
					}
					else
					{
						ArrayList<String> listArray = bundleListParams.getStringArrayList(KEY_NAME_RESULT_LIST);
						if(null != listArray)
						{
					    	// Re-keys the string list by index so Unity receives an object. For
					    	// ["a","b"] the names are ["0","1"] and the result is
					    	// {"0":"a","1":"b"}.
					    	JSONArray jsonArray = new JSONArray(listArray);
							JSONArray nameArray = new JSONArray();
							
							for( int i = 0; i < jsonArray.length(); i++ )
							{
								nameArray.put(String.valueOf(i));
							}
							
							try 
							{
								// toJSONObject answers null when there are no items
								String result = (jsonArray.length() == 0) ? "{}" : jsonArray.toJSONObject(nameArray).toString();
	
								UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsLoaded", result);
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
								Log(e.getMessage());
								UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsLoadFail", e.getMessage());
							}
						}
						else
						{
							Log("List of items is null");
							UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsLoadFail", "List of items is incorrect ArrayList");
						}
					}
				}
	        }
		});
    }
    
    /**
     * Obtains list of items purchased by user 
     */
    public void RestoreItems( final String _itemGroup, final int _maxCount )
    {
    	Log("RestoreItems for '" + _itemGroup + "'");
	
		// Same flow as LoadItems, but it queries the purchase inbox and reports OnItemsRestored or
		// OnItemsRestoreFail.
		m_mainActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	
	        	Bundle inboxListParams = null;
	            try 
	            {
	            	// Today's date
	                Date today = new Date();
	                // End of the inbox date range, formatted as yyyyMMdd in the same form as the
	                // fixed start date passed below.
	                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	                String todayDateString = sdf.format(today);
	                
	                Log("DateTime_NOW: " + todayDateString);	            	
	            	
	                // Asks for inbox entries 1 through _maxCount of the group, bounded by the
	                // fixed start date and today.
	                inboxListParams = m_IAPConnector.getItemsInbox(
	                		m_mainActivity.getPackageName(), 
	                		_itemGroup, 
	                		1, 
	                		_maxCount, 
	                		"20130720", 
	                		todayDateString);
	            } catch (RemoteException e) 
	            {
					Log(e.getMessage());
					e.printStackTrace();
					UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsRestoreFail", e.getMessage());
					return;
				}
	    		if( null == inboxListParams )
	    		{
	    			Log("LoadItems == null");
	    			UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsRestoreFail", "LoadItems == null");
	    		}
	    		else
	    		{
	    			int statusCode = inboxListParams.getInt(KEY_NAME_STATUS_CODE); 
	    			if(statusCode != IAP_ERROR_NONE)
	    			{
	    				Log("statusCode is " + String.valueOf(statusCode));
	    				UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsRestoreFail", "statusCode is " + String.valueOf(statusCode));
	    			}
	    			else
	    			{
						ArrayList<String> listArray = inboxListParams.getStringArrayList(KEY_NAME_RESULT_LIST); 
						if(null != listArray)
						{
					    	JSONArray jsonArray = new JSONArray(listArray);
							
							JSONArray nameArray = new JSONArray();
							for( int i = 0; i < jsonArray.length(); i++ )
							{
								nameArray.put(String.valueOf(i));
							}
							
							try 
							{
								// toJSONObject answers null when there are no items
								String result = (jsonArray.length() == 0) ? "{}" : jsonArray.toJSONObject(nameArray).toString();
	
								UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsRestored", result);
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
								Log(e.getMessage());
								UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsRestoreFail", e.getMessage());
							}        			
						}
						else
						{
							Log("List of items is null");
							UnityPlayer.UnitySendMessage(m_listenerName, "OnItemsRestoreFail", "List of items is null");
						}
	    			}
	    		}
	        }
		});
    }
    
    /**
     * Starts account activity
     */
    public void StartAccountActivity()
    {
		// Opens AccountActivity on top of the Unity activity. It uses startActivity rather than
		// startActivityForResult, so no result comes back through this class.
		Intent intent = new Intent(m_mainActivity, AccountActivity.class);
		m_mainActivity.startActivity(intent);
    }
    
    /**
     * Install Iap package
     * @param _title - title
     * @param _message - message
     */
    public void InstallIapPackage( String _title, String _message )
    {
    	// Runs only when the user presses OK in the dialog, and opens the store's product page for
    	// the IAP package through a deep link.
    	Runnable OkBtnRunnable = new Runnable() 
    	{
			@SuppressLint("InlinedApi") 
			public void run() 
			{
				Uri deepLinkUri = Uri.parse("samsungapps://ProductDetail/" + SamsungInApp.IAP_PACKAGE_NAME);
		        Intent intent = new Intent();
		        intent.setData(deepLinkUri);
		        // FLAG_INCLUDE_STOPPED_PACKAGES is added only on API level 12 or later. Both
		        // branches add NEW_TASK and CLEAR_TOP.
		        if (android.os.Build.VERSION.SDK_INT >= HONEYCOMB_MR1) {
		        	intent.addFlags(SamsungInApp.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		        }else{
		        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				}
		        m_mainActivity.startActivity(intent);
			}
    	};
    	
    	// finishActivity is false, so OK or cancel only closes the dialog and leaves the Unity
    	// activity running.
    	showIapDialog(m_mainActivity, _title, _message, false, OkBtnRunnable);
    }
    /**
     * Check Iap package Installation
     * @return true - installed, false - not installed
     */
    public boolean IsInstalledIapPackage()
    {
    	try {
    	   // Any installed package under IAP_PACKAGE_NAME counts, and NameNotFoundException means
    	   // it is absent. The signature is checked separately by IsValidIapPackage.
    	   m_mainActivity.getPackageManager().getApplicationInfo(
    			   SamsungInApp.IAP_PACKAGE_NAME, PackageManager.GET_META_DATA);
    	} catch (PackageManager.NameNotFoundException e) {
    	   e.printStackTrace();
    	   return false;
    	}
    	return true;
    }

    /**
     * Validate Iap package 
     * @return true - valid, false - not valid
     */
    public boolean IsValidIapPackage() 
    {
        try 
        {
        	PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        	PackageInfo packageInfo = packageManager.getPackageInfo(SamsungInApp.IAP_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
            // Only the first signature is compared. A missing package, a null or empty signatures
            // array, or any other exception lands in the catch and yields false.
            if (packageInfo.signatures[0].hashCode() != SamsungInApp.IAP_SIGNATURE_HASHCODE) 
            {
                return false;
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Binds the IAP service and initializes the connector once it is connected.
     */
    public void StartIapService() 
    {
    	Log("StartIapService");
    	
    	// Already initialized, so success is reported again without rebinding.
    	if(m_isBind == true)
    	{
    		UnityPlayer.UnitySendMessage(m_listenerName, "OnServiceConnected", "");
    	}
    	else
    	{
	        // Bind Service, releasing the binding of an earlier failed start first
	        if( m_serviceConn != null )
	        {
	        	m_mainActivity.unbindService( m_serviceConn );
	        }
	        // Android delivers these callbacks on the main thread. The connection is stored so
	        // that DeInit or a later start can unbind it.
	        m_serviceConn = new ServiceConnection()
	        {
				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					Log("IAP Service Disconnected...");
					// Clearing the flag lets the next StartIapService bind again rather than
					// short-circuit.
					m_IAPConnector = null;
					m_isBind = false;
					
					UnityPlayer.UnitySendMessage(m_listenerName, "OnServiceDisconnected", "Unknown error");
				}

				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					Log("IAP Service Connected recieve...");
					
					// Wraps the binder in its AIDL proxy; a null proxy is reported as
					// OnServiceConnectFail.
					m_IAPConnector = IAPConnector.Stub.asInterface(service);
					if( m_IAPConnector == null )
			    	{
						Log("IAP m_IAPConnector is NULL!..");
			    		m_isBind  = false;
			    		
			    		UnityPlayer.UnitySendMessage(m_listenerName, "OnServiceConnectFail", "Unknown error");
			    	}
					else
					{
						Toast.makeText(m_mainActivity,"Connected. Start init IAP", Toast.LENGTH_LONG).show();
						// init is posted to the UI thread and its status decides m_isBind.
						// IAP_ERROR_NONE sets it and sends OnServiceConnected, while any other
						// code sends OnServiceConnectFail with the bundle's ERROR_STRING.
						m_mainActivity.runOnUiThread(new Runnable() { 
							@Override
					        public void run() { 
								try
								{			
									Log("Start initing connector");
									Bundle inBundle = m_IAPConnector.init(m_mode);
									Log("connector inited!");
									
							    	if(inBundle == null)
							    	{
							    		Log("IAP m_IAPConnector bundle == null!");
							    		m_isBind  = false;
							    		
							    		UnityPlayer.UnitySendMessage(m_listenerName, "OnServiceConnectFail", "Inited bundle is null");
							    	}
							    	else
							    	{
							    		int nStatusCode  = inBundle.getInt(KEY_NAME_STATUS_CODE);
							    		if(nStatusCode != IAP_ERROR_NONE)
							    		{
							    			Log("IAP m_IAPConnector statusCode is " + String.valueOf(nStatusCode));
							    			m_isBind  = false;
							    			
							    			UnityPlayer.UnitySendMessage(m_listenerName, "OnServiceConnectFail", inBundle.getString(KEY_NAME_ERROR_STRING));
							    		}
							    		else
							    		{
							    			Log("OnServiceConnected Succesfull!");
							    			m_isBind  = true;
							    			
							    			UnityPlayer.UnitySendMessage(m_listenerName, "OnServiceConnected", "");
							    		}
							    	}
								} catch (RemoteException e) 
								{
									m_isBind  = false;
									e.printStackTrace();
									
									UnityPlayer.UnitySendMessage(m_listenerName, "OnServiceConnectFail", e.getMessage());
								}
					        }
						});
					}
				}
	        };
	        
	        // Setting the package makes the action intent explicit, which newer Android versions
	        // require for bindService. BIND_AUTO_CREATE starts the service if it is not already
	        // running.
	        Intent serviceIntent = new Intent(SamsungInApp.IAP_SERVICE_NAME);
	        serviceIntent.setPackage(SamsungInApp.IAP_PACKAGE_NAME);
	        m_mainActivity.bindService( serviceIntent, m_serviceConn, Context.BIND_AUTO_CREATE );
    	}
    }
    
	/**
	 * Start IAP Payment
	 * @param _itemGroupId - item group id
	 * @param _itemId - item id
	 */
    public void StartPurchase(String _itemGroupId, String _itemId ) 
	{
    	Log("StartPurchase " + _itemGroupId + "   " + _itemId);
    	
		// Passes the group and item ids to PurchaseActivity as extras under KEY_NAME_ITEM_GROUP_ID
		// and KEY_NAME_ITEM_ID.
		Intent purchaseIntent = new Intent(m_mainActivity, PurchaseActivity.class);

		Bundle b = new Bundle();
		b.putString(KEY_NAME_ITEM_GROUP_ID, _itemGroupId);
		b.putString(KEY_NAME_ITEM_ID, _itemId);
		purchaseIntent.putExtras(b);		
		
    	m_mainActivity.startActivity(purchaseIntent);
	}    	
    
    /**
     * Builds and shows an OK dialog on the UI thread. OK runs onClickRunable before dismissing,
     * and when finishActivity is true, both OK and a cancel finish the given activity.
     */
    private void showIapDialog(final Activity activity,	final String title, final String message,
    		final boolean finishActivity, final Runnable onClickRunable)
    {
            m_mainActivity.runOnUiThread(new Runnable() 
            {
            	public void run() 
            	{
    	            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    
    	            alert.setTitle(title);
    	            alert.setMessage(message);
    	    
    	            alert.setPositiveButton(android.R.string.ok,
    	                    new DialogInterface.OnClickListener() {
    	                            public void onClick(DialogInterface dialog, int whichButton) 
    	                            {
    	                            		if(onClickRunable != null)
    	                                    	onClickRunable.run();
    	                            		dialog.dismiss();
    	                            		if(finishActivity == true)
    	                                    	activity.finish();
    	                            }
    	                    });
    	    
    	            if(finishActivity == true)
    	            {
        	            alert.setOnCancelListener(new DialogInterface.OnCancelListener() 
        	            {
        					@Override
        					public void onCancel(DialogInterface dialog) {
        						activity.finish();
        					}
        	            });    	            	
    	            }
    	            alert.show();
                }
            });
    }    
	
	/**
	 * Static access to the shared listener name, which stays valid until DeInit clears it.
	 */
	public static String GetListenerName() { return m_listenerName; }
}
