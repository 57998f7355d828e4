/*
 * Connects the web layer to the native PrimaryActivity host through named Cordova actions. execute
 * matches each action string to a private handler, and most handlers require the current activity
 * to be a PrimaryActivity, replying with error code 6 otherwise. Immediate handlers read or store
 * state on that activity, such as the selected contact, barter id, selfie, products and
 * notification, and reply at once. Asynchronous handlers store their callback in the shared
 * callbackContext field, hand a task to the Cordova thread pool and reply NO_RESULT with
 * keepCallback so the task can answer later. Ending a flow, or any exception in execute, posts an
 * activity result on the main thread.
 */
package com.zaltator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles actions from the web layer, reading and writing state on PrimaryActivity. The numeric
 * constants below are the codes exchanged with the web side.
 */
public class ZaltatorWebApp extends CordovaPlugin {

	/**
	 * Contact kinds are read as "type" by selectContact and written back as "type" by
	 * getSelectedContact, so the web side must use the same two numbers in both directions.
	 */
	private static final int CONTACT_TYPE_USER = 1;
	private static final int CONTACT_TYPE_PHONE = 2;
	/**
	 * Copied unchanged into the POST_NOTIFICATION_SCREEN extra by buildPostNotificationIntent.
	 */
	private static final int NEXT_SCREEN_CLOSE = 1;
	private static final int NEXT_SCREEN_SHOP = 2;
	private static final int NEXT_SCREEN_FLOW = 3;
	private static final int ERROR_CODE_ONE = 1;
	private static final int ERROR_CODE_TWO = 2;
	private static final int ERROR_CODE_THREE = 3;
	private static final int ERROR_CODE_FOUR = 4;
	/**
	 * Reported when a required JSON key is missing or has the wrong type, when an unknown contact
	 * type is given, or when a requested value such as the contact, barter id or selfie is not
	 * set.
	 */
	private static final int ERROR_CODE_INVALID_INPUT = 5;
	/**
	 * Reported when cordova.getActivity() is not a PrimaryActivity, because every field and method
	 * these handlers use belongs to that class.
	 */
	private static final int ERROR_CODE_NOT_ACTIVITY = 6;
	private static final int STATUS_ONE = 1;
	private static final int STATUS_TWO = 2;
	private static final int STATUS_THREE = 3;
	/**
	 * Passed to startActivityForResult for the SMS composer; onActivityResult acts only on this
	 * code.
	 */
	private static final int REQUEST_CODE_SMS = 100;
	/**
	 * Preference key for the first-run flag; a missing key reads as true, so a fresh install
	 * counts as a first run.
	 */
	private static final String PREF_IS_FIRST = "is_first";

	/**
	 * These strings must match the action names the web layer passes to execute; any other name
	 * gets "Invalid action".
	 */
	public static final String ACTION_IS_FIRST_RUN = "isFirstRun";
	public static final String ACTION_GET_GOOGLE_USER_ID = "getGoogleUserId";
	public static final String ACTION_GET_APP_ICON = "getAppIcon";
	public static final String ACTION_GET_LOCALE = "getLocale";
	public static final String ACTION_PURCHASE_READY = "purchaseReady";
	public static final String ACTION_GET_PRODUCT_DETAILS = "getProductDetails";
	public static final String ACTION_GET_GIFT_DETAILS = "getGiftDetails";
	public static final String ACTION_GET_ASSOCIATED_PARENTS = "getAssociatedParents";
	public static final String ACTION_SELECTED_CONTACT = "selectedContact";
	public static final String ACTION_CHOSE_BARTER = "choseBarter";
	public static final String ACTION_TOOK_SELFIE = "tookSelfie";
	public static final String ACTION_GET_SHARING_APPS = "getSharingApps";
	public static final String ACTION_SHARE = "share";
	public static final String ACTION_GET_SHARE_URL = "getShareUrl";
	public static final String ACTION_GET_SCREENSHOT_URI = "getScreenshotUri";
	public static final String ACTION_GET_SELECTED_CONTACT = "getSelectedContact";
	public static final String ACTION_GET_SELECTED_BARTER_ID = "getSelectedBarterId";
	public static final String ACTION_GET_SELFIE_URI = "getSelfieUri";
	public static final String ACTION_CANCEL_FLOW = "cancelFlow";
	public static final String ACTION_CLOSE_FLOW = "closeFlow";
	public static final String ACTION_OVERWRITE_PURCHASE = "overwritePurchase";
	public static final String ACTION_GET_NOTIFICATION_REPLY_OPTION_ID = "getNotificationReplyOptionId";
	public static final String ACTION_GET_NOTIFICATION_CONTACT_NAME = "getNotificationContactName";
	public static final String ACTION_STATUS_READY = "statusReady";
	public static final String ACTION_MARKETING_READY = "marketingReady";
	public static final String ACTION_GET_PROMO_SKU = "getPromoSku";
	public static final String ACTION_CLOSE_NOTIFICATION = "closeNotification";
	/**
	 * Callback of the latest asynchronous call. It stays null until share, markPurchaseReady,
	 * getAssociatedParents, markStatusReady or markMarketingReady runs, and both
	 * startUploadService and the error branch of onActivityResult reply through it.
	 */
	CallbackContext callbackContext = null;

	/**
	 * Builds the SMS composer intent for the contact's phone number. From KitKat on it uses a
	 * SENDTO smsto: intent, pinned to the default SMS app when one is set; before KitKat it uses a
	 * VIEW sms: intent with the MMS-SMS type. The intent is then resolved, and it is kept only if
	 * 1 to 3 activities match. The number and body extras are added to whichever intent survives.
	 */
	private static Intent buildSmsIntent(final Activity activity, final ContactItem target, final String body) {

		Intent primaryIntent = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			MyLog.log("ZaltatorWebApp: building 'sendto' style intent (kitkat). Target: " + target.getPhoneNumber());

			Uri uri = Uri.parse("smsto:" + target.getPhoneNumber());
			primaryIntent = new Intent(Intent.ACTION_SENDTO, uri);
			primaryIntent.setData(uri);

			// Returns null when no default SMS app is set; the intent then stays unpinned and may
			// match several apps.
			String smsAppPackage = Telephony.Sms.getDefaultSmsPackage(activity);
			if (smsAppPackage != null) {

				MyLog.log("ZaltatorWebApp: adding package specific info to intent. SMS app: " + smsAppPackage);
				primaryIntent.setPackage(smsAppPackage);

			}

		} else {
			MyLog.log("ZaltatorWebApp: building 'view' style intent. Target: " + target.getPhoneNumber());

			primaryIntent = new Intent(Intent.ACTION_VIEW);
			primaryIntent.setData(Uri.parse("sms:" + target.getPhoneNumber()));
			primaryIntent.setType("vnd.android-dir/mms-sms");

		}

		// get list of potential activities and ensure number is correct
		List<ResolveInfo> potentialActivities = activity.getPackageManager()
				.queryIntentActivities(primaryIntent, PackageManager.MATCH_DEFAULT_ONLY);

		MyLog.log(String.format("ZaltatorWebApp: potential activities: %s", potentialActivities));

		int numActivities = potentialActivities.size();
		// Example: 2 matches keep the intent built above. 0 matches, or 4 or more, replace it with
		// a bare VIEW sms: intent that has no type and no package.
		if (numActivities > 0 && numActivities <= 3) {

			// success - just continue

		} else {

			// fallback to old style if error
			MyLog.log("ZaltatorWebApp: Building old style intent.");
			primaryIntent = new Intent(Intent.ACTION_VIEW);
			primaryIntent.setData(Uri.parse("sms:" + target.getPhoneNumber()));

		}

		// add extras to primary intent.
		primaryIntent.putExtra("address", target.getPhoneNumber());
		primaryIntent.putExtra(Intent.EXTRA_TEXT, body);
		primaryIntent.putExtra("sms_body", body);
		primaryIntent.putExtra("exit_on_sent", true);

		return primaryIntent;

	}

	/**
	 * Maps "nextScreen" (1, 2 or 3) to the post-notification screen extra; screen 3 also carries
	 * the promo SKU when there is one. A missing or non-integer value defaults to screen 1, while
	 * any other integer adds no screen extra at all.
	 */
	private static Intent buildPostNotificationIntent(final JSONObject data, final PrimaryActivity activity) {

		// The intent has no action or component of its own; postActivityResult only uses it to
		// carry the screen extras.
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		try {

			switch (data.getInt("nextScreen")) {
				case NEXT_SCREEN_CLOSE: {
					extras.putInt("com.zaltator.intent.EXTRAS.POST_NOTIFICATION_SCREEN", NEXT_SCREEN_CLOSE);
					break;
				}
				case NEXT_SCREEN_SHOP: {
					extras.putInt("com.zaltator.intent.EXTRAS.POST_NOTIFICATION_SCREEN", NEXT_SCREEN_SHOP);
					break;
				}
				case NEXT_SCREEN_FLOW: {
					extras.putInt("com.zaltator.intent.EXTRAS.POST_NOTIFICATION_SCREEN", NEXT_SCREEN_FLOW);
					// Without a promo product the screen goes without a SKU.
					if (activity.promoProduct != null)
						extras.putString("com.zaltator.intent.EXTRAS.POST_NOTIFICATION_SKU", activity.promoProduct.sku);
					break;
				}
			}

		} catch (JSONException e) {
			extras.putInt("com.zaltator.intent.EXTRAS.POST_NOTIFICATION_SCREEN", NEXT_SCREEN_CLOSE);
		}
		intent.putExtras(extras);

		return intent;

	}

	/**
	 * Explicitly targets SendOnlyIntentService with the UPLOAD action and passes the selfie path,
	 * upload URL and purchase id taken from the activity. It replies through the shared
	 * callbackContext field rather than a parameter, so that field must already hold the waiting
	 * call.
	 */
	private void startUploadService() {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;
			ComponentName component = new ComponentName(primaryActivity.getPackageName(),
					SendOnlyIntentService.class.getName());
			Intent sendIntent = new Intent("com.zaltator.intent.ACTION.UPLOAD");
			sendIntent.setComponent(component);
			sendIntent.putExtra("file_path", primaryActivity.getSelfieUri());
			sendIntent.putExtra("upload_url", primaryActivity.uploadUrl);
			sendIntent.putExtra("purchase_id", primaryActivity.purchaseId);
			primaryActivity.startService(sendIntent);

			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

		}

		else {

			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
		}

	}

	/**
	 * Posts to the main looper so that SetResultRunnable runs on the UI thread, no matter whether
	 * execute or a pool thread made the call. The result is therefore applied only after the
	 * current handler has returned and replied.
	 */
	private void postActivityResult(final int resultCode, final Intent intent) {

		new Handler(Looper.getMainLooper()).post(new SetResultRunnable(this, intent, resultCode));

	}

	/**
	 * Starts the same task as getAssociatedParents, but does not set the callbackContext field and
	 * sends no NO_RESULT.
	 */
	private void fetchAssociatedParents(final PrimaryActivity activity) {

		cordova.getThreadPool().execute(new AssociatedParentsTask(this, activity));

	}

	/**
	 * Reads the flag with a default of true, then stores false. The first call after install
	 * returns 1 and every later call returns 0. apply writes to disk in the background, but the
	 * in-memory value changes at once, so a second call made right away still sees false.
	 */
	private void checkFirstRun(final CallbackContext callbackContext) {

		SharedPreferences pref = StorageUtils.getPreferences(cordova.getActivity());
		boolean isFirstRun = pref.getBoolean(PREF_IS_FIRST, true);

		// Set is_first to false.
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_IS_FIRST, false);
		editor.apply();

		callbackContext.success(isFirstRun ? 1 : 0);

	}

	/**
	 * Requires "type", "contactName" and "identifier", and "uri" is optional. Example:
	 * {"type":2,"contactName":"Ann","identifier":"5551234"} stores a phone contact. With type 1
	 * the identifier becomes a user id. Any other type answers error 5 and leaves the earlier
	 * selection in place.
	 */
	private void selectContact(final JSONObject data, final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;

			try {
				int type = data.getInt("type");
				String name = data.getString("contactName");
				String inputId = data.getString("identifier");
				String uri = null;
				if (data.has("uri")) {
					uri = data.getString("uri");
				}

				// The item is built before the type is checked. With an unknown type it is
				// dropped, and the earlier selection stays.
				ContactItem item = new ContactItem(name, uri);

				switch (type) {
					case CONTACT_TYPE_USER: {
						item.setUserId(inputId);
						primaryActivity.setSelectedContact(item);
						callbackContext.success();
						break;
					}
					case CONTACT_TYPE_PHONE: {
						item.setPhoneNumber(inputId);
						primaryActivity.setSelectedContact(item);
						callbackContext.success();
						break;
					}
					default: {
						callbackContext.error(ERROR_CODE_INVALID_INPUT);
						break;
					}
				}
			}

			catch (JSONException e) {
				callbackContext.error(ERROR_CODE_INVALID_INPUT);
			}

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Expects a selected contact that has a phone number. The composer's return arrives in
	 * onActivityResult under REQUEST_CODE_SMS.
	 */
	private void launchSmsComposer(final PrimaryActivity primaryActivity) {

		ContactItem phone = primaryActivity.getSelectedContact();

		String composedMessage = primaryActivity.shareMessage;
		final Intent smsIntent = buildSmsIntent(primaryActivity, phone, composedMessage);

		cordova.startActivityForResult(this, smsIntent, REQUEST_CODE_SMS);

	}

	/**
	 * Any failure while reading the account is swallowed, so this action always replies success,
	 * carrying either the id or null.
	 */
	private void getGoogleUserId(final CallbackContext callbackContext) {

		String userId = null;
		try {
			ZaltatorAccount account = ZaltatorAccount.getInstance(cordova.getActivity());
			userId = account.getGoogleUserId();
		} catch (Exception userIdException) {
			// The id stays null if it cannot be read.
		}
		callbackContext.success(userId);

	}

	/**
	 * "barterId" is required as a string. getSelectedBarterId reads it back.
	 */
	private void chooseBarter(final JSONObject data, final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;

			try {
				primaryActivity.setSelectedBarterId(data.getString("barterId"));
				callbackContext.success();
			}

			catch (JSONException e) {
				callbackContext.error(ERROR_CODE_INVALID_INPUT);
			}

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Runs on the Cordova thread pool. The task receives this plugin and the activity, not a
	 * callback.
	 */
	private void runSelfieShareTask(final PrimaryActivity activity) {

		cordova.getThreadPool().execute(new SelfieShareTask(this, activity));

	}

	/**
	 * Replies with a file: URI to app_icon.png in the app storage directory. Unlike
	 * getSharingApps, it does not check that the file exists.
	 */
	private void getAppIcon(final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			File iconFile = new File(StorageUtils.getStorageDir(activity), "app_icon.png");
			callbackContext.success(iconFile.toURI().toString());

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}
	}

	/**
	 * All five keys are read while the arguments are evaluated, before setSelfie is called. A
	 * missing or non-integer key therefore throws first and leaves the earlier selfie unchanged.
	 */
	private void takeSelfie(final JSONObject data, final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;

			try {
				primaryActivity.setSelfie(data.getString("selfieUri"), data.getInt("x"), data.getInt("y"),
						data.getInt("width"), data.getInt("height"));
				callbackContext.success();
			}

			catch (JSONException e) {
				callbackContext.error(ERROR_CODE_INVALID_INPUT);
			}

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Thread-pool counterpart of runSelfieShareTask, used for contacts that have a user id.
	 */
	private void runContactShareTask(final PrimaryActivity activity) {

		cordova.getThreadPool().execute(new ContactShareTask(this, activity));

	}

	/**
	 * Replies with the language part of the JVM default locale only, for example "en" for en_US.
	 * It needs no PrimaryActivity.
	 */
	private static void getLocale(final CallbackContext callbackContext) {

		callbackContext.success(Locale.getDefault().getLanguage());

	}

	/**
	 * Branches on the required "sendToContact" flag. True with no contact gives error 5. A contact
	 * without a user id opens the SMS composer. A contact with a user id runs ContactShareTask.
	 * False runs SelfieShareTask.
	 */
	private void share(final JSONObject data, final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {
			final PrimaryActivity primaryActivity = (PrimaryActivity) activity;

			try {
				// The shared callbackContext field is overwritten by each async action; a
				// background task keeps the one that was set when it was created, while the SMS
				// return in onActivityResult reports to the last started call.
				this.callbackContext = callbackContext;

				// IF SENDING TO CONTACT VERSION
				if (data.getBoolean("sendToContact")) {

					ContactItem phone = primaryActivity.getSelectedContact();
					if (phone == null) {
						callbackContext.error(ERROR_CODE_INVALID_INPUT);
					} else if (phone.getUserId() == null) {

						ContactItem target = primaryActivity.getSelectedContact();

						Intent smsIntent;
						// The message is read when share is called; later changes to shareMessage
						// do not reach this intent.
						String body = primaryActivity.shareMessage;
						// The same cut-off as in buildSmsIntent; this block repeats that method's
						// logic, so a change to one must be mirrored in the other.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

							MyLog.log(
									"ZaltatorWebApp: building 'sendto' style intent (kitkat). Target: " + target.getPhoneNumber());

							Uri uri = Uri.parse("smsto:" + target.getPhoneNumber());
							smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
							smsIntent.setData(uri);

							String smsAppPackage = Telephony.Sms.getDefaultSmsPackage(primaryActivity);
							if (smsAppPackage != null) {

								MyLog.log("ZaltatorWebApp: adding package specific info to intent. SMS app: "
										+ smsAppPackage);
								smsIntent.setPackage(smsAppPackage);

							}

						} else {
							MyLog.log("ZaltatorWebApp: building 'view' style intent. Target: " + target.getPhoneNumber());

							smsIntent = new Intent(Intent.ACTION_VIEW);
							smsIntent.setData(Uri.parse("sms:" + target.getPhoneNumber()));
							smsIntent.setType("vnd.android-dir/mms-sms");

						}

						// get list of potential activities and ensure number is
						// correct
						List<ResolveInfo> potentialActivities = primaryActivity.getPackageManager()
								.queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);

						MyLog.log(String.format("ZaltatorWebApp: potential activities: %s", potentialActivities));

						int numActivities = potentialActivities.size();
						// Same window as buildSmsIntent: 1 to 3 resolved activities keep the
						// intent, and any other count falls back to a bare VIEW sms: intent.
						if (numActivities > 0 && numActivities <= 3) {

							// success - just continue

						} else {

							// fallback to old style if error
							MyLog.log("ZaltatorWebApp: Building old style intent.");
							smsIntent = new Intent(Intent.ACTION_VIEW);
							smsIntent.setData(Uri.parse("sms:" + target.getPhoneNumber()));

						}

						// add extras to primary intent.
						smsIntent.putExtra("address", target.getPhoneNumber());
						smsIntent.putExtra(Intent.EXTRA_TEXT, body);
						smsIntent.putExtra("sms_body", body);
						smsIntent.putExtra("exit_on_sent", true);

						// When the composer returns, onActivityResult starts the selfie share
						// task, so SMS sharing goes on to the selfie step as well.
						cordova.startActivityForResult(this, smsIntent, REQUEST_CODE_SMS);

					}

					else {
						// Contacts with a user id skip SMS entirely and are shared by the
						// background task.
						runContactShareTask(primaryActivity);
					}

				}

				// OTHERWISE RUN THE SELFIE SHARE TASK
				else {
					runSelfieShareTask(primaryActivity);
				}

				// Keeps the JavaScript callback open so that a task or onActivityResult can send
				// the final result later. This reply is sent on every path through the try block.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			}

			catch (JSONException e) {
				callbackContext.error(ERROR_CODE_INVALID_INPUT);
			}

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * PurchaseReadyTask receives only the plugin, so it can reply only through the callbackContext
	 * field stored just before it starts.
	 */
	private void markPurchaseReady(final CallbackContext callbackContext) {

		if (cordova.getActivity() instanceof PrimaryActivity) {
			this.callbackContext = callbackContext;
			cordova.getThreadPool().execute(new PurchaseReadyTask(this));
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * The service is told to cancel only when the activity has a purchase id; otherwise nothing is
	 * sent. In both cases the call replies success and then posts RESULT_CANCELED with no data.
	 */
	private void cancelFlow(final JSONObject data, final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;

			// Let service handle the cancel action.
			String purchaseId = primaryActivity.purchaseId;
			if (purchaseId != null) {

				ComponentName component = new ComponentName(primaryActivity.getPackageName(),
						SendOnlyIntentService.class.getName());
				Intent sendIntent = new Intent("com.zaltator.intent.ACTION.CANCEL");
				sendIntent.setComponent(component);
				sendIntent.putExtra("purchase_id", purchaseId);

				// Add cancel reason (Optional)
				try {
					// "reason" is optional; when it is missing the cancel_reason extra is simply
					// absent.
					sendIntent.putExtra("cancel_reason", data.getString("reason"));
				} catch (JSONException e) {
					// Ignore if reason not passed in.
				}

				primaryActivity.startService(sendIntent);

			}
			// The reply goes out first. The result is posted to the main looper and is applied
			// after this handler returns.
			callbackContext.success();
			postActivityResult(Activity.RESULT_CANCELED, null);

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Copies sku, title, description and price from the activity's main product into a JSON
	 * object.
	 */
	private void getProductDetails(final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;
			Product product = primaryActivity.product;

			// Create json object.
			JSONObject data = new JSONObject();
			try {
				data.put("sku", product.sku);
				data.put("title", product.title);
				data.put("description", product.description);
				data.put("price", product.price);
			} catch (JSONException e) {
				MyLog.logError("ZaltatorWebApp: getProductDetails error", e);
				callbackContext.error(ERROR_CODE_INVALID_INPUT);
			}
			callbackContext.success(data);

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Replies success before reading any input. "giveGift" defaults to false when it is missing or
	 * not a boolean, and it is returned as the GIVE_GIFT extra with RESULT_OK.
	 */
	private void closeFlow(final JSONObject data, final CallbackContext callbackContext) {

		if (cordova.getActivity() instanceof PrimaryActivity) {
			callbackContext.success();
			boolean giveGift = false;
			try {
				giveGift = data.getBoolean("giveGift");
			} catch (JSONException e) {
				// Default value is false.
			}
			Intent resultIntent = new Intent();
			resultIntent.putExtra("com.zaltator.intent.EXTRAS.GIVE_GIFT", giveGift);
			postActivityResult(Activity.RESULT_OK, resultIntent);
		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Same four product fields as getProductDetails, but for giftProduct. When no gift is set, the
	 * error reply carries an empty message instead of a numeric code.
	 */
	private void getGiftDetails(final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;
			Product product = primaryActivity.giftProduct;

			if (product != null) {

				// Create json object.
				JSONObject data = new JSONObject();
				try {
					data.put("sku", product.sku);
					data.put("title", product.title);
					data.put("description", product.description);
					data.put("price", product.price);
				} catch (JSONException e) {
					MyLog.logError("ZaltatorWebApp: getGiftingProductDetails error", e);
					callbackContext.error(ERROR_CODE_INVALID_INPUT);
				}
				callbackContext.success(data);

			}

			else {
				// No gift product is set.
				callbackContext.error("");
			}

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * When a notification is held, the service is asked to handle it under its purchase id. The
	 * call then replies success and posts RESULT_OK with screen extras built from data.nextScreen.
	 */
	private void closeNotification(final JSONObject data, final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;

			// Let service handle the notification.
			Notification notif = primaryActivity.getNotification();
			if (notif != null) {

				ComponentName component = new ComponentName(primaryActivity.getPackageName(),
						SendOnlyIntentService.class.getName());
				Intent sendIntent = new Intent("com.zaltator.intent.ACTION.HANDLE");
				sendIntent.setComponent(component);
				sendIntent.putExtra("purchase_id", notif.getPurchaseId());
				primaryActivity.startService(sendIntent);

			}
			callbackContext.success();
			postActivityResult(Activity.RESULT_OK, buildPostNotificationIntent(data, primaryActivity));

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Stores the callback in the shared field, runs AssociatedParentsTask on the pool and keeps
	 * the JavaScript call open for the task's reply.
	 */
	private void getAssociatedParents(final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;
			this.callbackContext = callbackContext;
			cordova.getThreadPool().execute(new AssociatedParentsTask(this, primaryActivity));
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Lists every activity that accepts a text/plain ACTION_SEND. Flag 0 means no
	 * MATCH_DEFAULT_ONLY filter, and the placeholder extras play no part in resolution. Each entry
	 * has a label and a packageName, plus an iconUri only when a cached <package>.png file exists.
	 * An app with several such activities appears once per activity. A JSON failure discards the
	 * partial list and replies error 5.
	 */
	private void getSharingApps(final CallbackContext callbackContext) {

		// Create sharing intent.
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "msg");
		sendIntent.putExtra("sms_body", "msg");

		List<ResolveInfo> potentialActivities = cordova.getActivity().getPackageManager()
				.queryIntentActivities(sendIntent, 0);

		JSONArray sharingApps = new JSONArray();
		JSONObject app = null;
		try {
			for (ResolveInfo r : potentialActivities) {

				app = new JSONObject();
				app.put("label",
						r.loadLabel(cordova.getActivity().getPackageManager()).toString());
				app.put("packageName", r.activityInfo.packageName);

				File iconFile = new File(StorageUtils.getStorageDir(cordova.getActivity()),
						r.activityInfo.packageName + ".png");
				if (iconFile.isFile()) {
					app.put("iconUri", iconFile.toURI().toString());
				}

				sharingApps.put(app);

			}

			callbackContext.success(sharingApps);

		} catch (JSONException e) {
			MyLog.logError("ZaltatorWebApp: getSharingApps error", e);
			callbackContext.error(ERROR_CODE_INVALID_INPUT);
		}

	}

	/**
	 * Returns type 1 with the user id when one is set, and otherwise type 2 with the phone number,
	 * mirroring selectContact. Because org.json's put with a null value removes the key, "uri" is
	 * absent when the contact has no URI.
	 */
	private void getSelectedContact(final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;
			ContactItem item = primaryActivity.getSelectedContact();

			if (item == null) {
				callbackContext.error(ERROR_CODE_INVALID_INPUT);
			} else {

				// Create json object.
				JSONObject data = new JSONObject();
				try {

					if (item.getUserId() != null) {

						data.put("type", CONTACT_TYPE_USER);
						data.put("identifier", item.getUserId());

					} else {

						data.put("type", CONTACT_TYPE_PHONE);
						data.put("identifier", item.getPhoneNumber());
					}

					data.put("name", item.getName());
					data.put("uri", item.getUri());

				} catch (JSONException e) {
					MyLog.logError("ZaltatorWebApp: getProductDetails error", e);
					callbackContext.error(ERROR_CODE_INVALID_INPUT);
				}
				callbackContext.success(data);

			}

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * A barter id that was never chosen gives error 5 rather than an empty success.
	 */
	private void getSelectedBarterId(final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;
			String barterId = primaryActivity.getSelectedBarterId();

			if (barterId == null) {
				callbackContext.error(ERROR_CODE_INVALID_INPUT);
			} else {
				callbackContext.success(barterId);
			}

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Replies with the selfie URI stored by takeSelfie, or error 5 when none has been stored.
	 */
	private void getSelfieUri(final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;
			String mediaUri = primaryActivity.getSelfieUri();

			if (mediaUri == null) {
				callbackContext.error(ERROR_CODE_INVALID_INPUT);
			} else {
				callbackContext.success(mediaUri);
			}

		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Passes shareUrl through as it is, including null, with no check.
	 */
	private void getShareUrl(final CallbackContext callbackContext) {

		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {
			callbackContext.success(((PrimaryActivity) activity).shareUrl);
		}

		else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Replies with a plain file path to screen.jpg, not a file: URI as getAppIcon gives. The file
	 * is not checked to exist.
	 */
	private void getScreenshotUri(CallbackContext callbackContext) {
		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {
			// Screenshot is stored in the app's storage directory
			File cacheDir = StorageUtils.getStorageDir(activity);
			File screenshotFile = new File(cacheDir, "screen.jpg");
			callbackContext.success(screenshotFile.toString());
		} else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Resets retryCount to 0, starts a PurchaseTask bound to the activity with true, and sends the
	 * "overwrite" web request. It replies success at once without waiting for either of them.
	 */
	private void overwritePurchase(CallbackContext callbackContext) {
		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {
			PrimaryActivity primaryActivity = (PrimaryActivity) activity;

			primaryActivity.retryCount = 0;

			primaryActivity.new PurchaseTask().execute(true);
			WebRequestManager.getInstance(primaryActivity).send(WebRequests.createRequest(primaryActivity, "overwrite"));

			callbackContext.success();
		} else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Error 5 when the activity holds no notification; otherwise replies with its reply option id.
	 */
	private void getNotificationReplyOptionId(CallbackContext callbackContext) {
		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {
			PrimaryActivity primaryActivity = (PrimaryActivity) activity;

			// Get reply option id.
			Notification notif = primaryActivity.getNotification();
			if (notif == null) {
				callbackContext.error(ERROR_CODE_INVALID_INPUT);
			} else {
				callbackContext.success(notif.getReplyOptionId());
			}
		} else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Same null rule as getNotificationReplyOptionId, but replies with the notification's contact
	 * name.
	 */
	private void getNotificationContactName(CallbackContext callbackContext) {
		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {
			PrimaryActivity primaryActivity = (PrimaryActivity) activity;

			// Get contact name.
			Notification notif = primaryActivity.getNotification();
			if (notif == null) {
				callbackContext.error(ERROR_CODE_INVALID_INPUT);
			} else {
				callbackContext.success(notif.getContactName());
			}
		} else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Same asynchronous pattern as markPurchaseReady, with StatusReadyTask.
	 */
	private void markStatusReady(final CallbackContext callbackContext) {
		if (cordova.getActivity() instanceof PrimaryActivity) {
			this.callbackContext = callbackContext;
			cordova.getThreadPool().execute(new StatusReadyTask(this));
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
		} else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Same asynchronous pattern as markPurchaseReady, with MarketingReadyTask.
	 */
	private void markMarketingReady(CallbackContext callbackContext) {
		if (cordova.getActivity() instanceof PrimaryActivity) {
			this.callbackContext = callbackContext;
			cordova.getThreadPool().execute(new MarketingReadyTask(this));
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
		} else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Despite the action name, replies with the whole promo product (sku, title, description,
	 * price). When no promo is set, the error reply carries an empty message.
	 */
	private void getPromoSku(CallbackContext callbackContext) {
		Activity activity = cordova.getActivity();
		if (activity instanceof PrimaryActivity) {

			PrimaryActivity primaryActivity = (PrimaryActivity) activity;
			Product promo = primaryActivity.promoProduct;

			if (promo != null) {
				// Create json object.
				JSONObject data = new JSONObject();
				try {
					data.put("sku", promo.sku);
					data.put("title", promo.title);
					data.put("description", promo.description);
					data.put("price", promo.price);
				} catch (JSONException e) {
					MyLog.logError("ZaltatorWebApp: getPromoProductDetails error", e);
					callbackContext.error(ERROR_CODE_INVALID_INPUT);
				}
				callbackContext.success(data);
			} else {
				// No promo product is set.
				callbackContext.error("");
			}

		} else {
			callbackContext.error(ERROR_CODE_NOT_ACTIVITY);
		}

	}

	/**
	 * Dispatches on the action string and returns true once a handler has been called. An unknown
	 * action replies "Invalid action" and returns false. Any exception, such as
	 * args.getJSONObject(0) throwing when the first argument is missing, or a runtime exception
	 * from a handler, replies with its message, posts RESULT_CANCELED and returns false.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

		try {

			MyLog.log("ZaltatorWebApp: action received: " + action);

			if (ACTION_IS_FIRST_RUN.equals(action)) {

				checkFirstRun(callbackContext);

			}

			else if (ACTION_GET_GOOGLE_USER_ID.equals(action)) {

				getGoogleUserId(callbackContext);

			}

			else if (ACTION_GET_APP_ICON.equals(action)) {

				getAppIcon(callbackContext);

			}

			else if (ACTION_GET_LOCALE.equals(action)) {

				getLocale(callbackContext);

			}

			else if (ACTION_CLOSE_NOTIFICATION.equals(action)) {

				closeNotification(args.getJSONObject(0), callbackContext);

			}

			else if (ACTION_PURCHASE_READY.equals(action)) {

				markPurchaseReady(callbackContext);

			}

			else if (ACTION_GET_PRODUCT_DETAILS.equals(action)) {

				getProductDetails(callbackContext);

			}

			else if (ACTION_GET_GIFT_DETAILS.equals(action)) {

				getGiftDetails(callbackContext);

			}

			else if (ACTION_GET_ASSOCIATED_PARENTS.equals(action)) {

				getAssociatedParents(callbackContext);

			}

			else if (ACTION_SELECTED_CONTACT.equals(action)) {

				selectContact(args.getJSONObject(0), callbackContext);

			}

			else if (ACTION_CHOSE_BARTER.equals(action)) {

				chooseBarter(args.getJSONObject(0), callbackContext);

			}

			else if (ACTION_TOOK_SELFIE.equals(action)) {

				takeSelfie(args.getJSONObject(0), callbackContext);

			}

			else if (ACTION_GET_SHARING_APPS.equals(action)) {

				getSharingApps(callbackContext);

			}

			else if (ACTION_SHARE.equals(action)) {

				share(args.getJSONObject(0), callbackContext);

			}

			else if (ACTION_GET_SELECTED_CONTACT.equals(action)) {

				getSelectedContact(callbackContext);

			}

			else if (ACTION_GET_SELECTED_BARTER_ID.equals(action)) {

				getSelectedBarterId(callbackContext);

			}

			else if (ACTION_GET_SELFIE_URI.equals(action)) {

				getSelfieUri(callbackContext);

			}

			else if (ACTION_GET_SHARE_URL.equals(action)) {

				getShareUrl(callbackContext);

			}

			else if (ACTION_GET_SCREENSHOT_URI.equals(action)) {

				getScreenshotUri(callbackContext);

			}

			else if (ACTION_CANCEL_FLOW.equals(action)) {

				cancelFlow(args.getJSONObject(0), callbackContext);

			}

			else if (ACTION_CLOSE_FLOW.equals(action)) {

				closeFlow(args.getJSONObject(0), callbackContext);

			}

			else if (ACTION_OVERWRITE_PURCHASE.equals(action)) {

				overwritePurchase(callbackContext);

			}

			else if (ACTION_GET_NOTIFICATION_REPLY_OPTION_ID.equals(action)) {

				getNotificationReplyOptionId(callbackContext);

			}

			else if (ACTION_GET_NOTIFICATION_CONTACT_NAME.equals(action)) {

				getNotificationContactName(callbackContext);

			}

			else if (ACTION_STATUS_READY.equals(action)) {

				markStatusReady(callbackContext);

			}

			else if (ACTION_MARKETING_READY.equals(action)) {

				markMarketingReady(callbackContext);

			}

			else if (ACTION_GET_PROMO_SKU.equals(action)) {

				getPromoSku(callbackContext);

			}

			else {
				MyLog.d("ZaltatorWebApp: unknown action: " + action);
				callbackContext.error("Invalid action");
				// Returning false tells Cordova the action was not handled. The error reply above
				// has already been sent.
				return false;
			}

			return true;

		}

		catch (Exception e) {
			MyLog.logError("ZaltatorWebApp: unknown action", e);
			callbackContext.error(e.getMessage());
			// The cancel result is posted for any failing action, including read-only ones, so a
			// bad call can end the host activity's flow.
			postActivityResult(Activity.RESULT_CANCELED, null);
			return false;
		}

	}

	/**
	 * Acts only on REQUEST_CODE_SMS. The result code is ignored, so the selfie share task runs
	 * whether the message was sent or the composer was cancelled.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

		if (requestCode == REQUEST_CODE_SMS) {

			Activity activity = cordova.getActivity();
			if (activity instanceof PrimaryActivity) {

				// Continue sharing once the SMS composer returns.
				runSelfieShareTask((PrimaryActivity) activity);

			}

			else {
				// The ERROR reply goes through the shared field, which holds the callback of the
				// most recent asynchronous call.
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
			}

		}

	}

	/**
	 * Calls super first and then only logs; no pending callback is answered here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.log("onDestroy called");
	}

}
