/*
 * Tests the Unity-facing Adapter singleton with Robolectric host activities and a local
 * ZaltatorServer whose base URL goes into the manifest metadata before each test. Adapter calls
 * start PrimaryActivity for a result. The test feeds results back through
 * shadowOf(host).receiveResult, idles the main looper, and compares the Unity messages logged
 * since a count n taken earlier. GCM pushes are delivered by calling
 * GcmBroadcastReceiver.onReceive directly; notifies reports whether any notification got posted.
 * Adapter.instance() is one shared object, so most tests build a host before calling it.
 */
package com.zaltator.unity.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.selnolia.ZaltatorUnityActivity;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;
import com.zaltator.GcmBroadcastReceiver;
import com.zaltator.PrimaryActivity;
import com.zaltator.WebRequestManager;
import com.zaltator.ZaltatorListener;
import com.zaltator.ZaltatorManager;
import com.zaltator.ZaltatorSDK;
import com.zaltator.ZaltatorWebApp;
import com.zaltator.server.ZaltatorServer;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdapterTest {
    /**
     * The prefix of every message sent to Unity's ZaltatorAndroidObject.
     */
    private static final String U = "ZaltatorAndroidObject.";
    private static final String EXTRAS = "com.zaltator.intent.EXTRAS.";
    /**
     * The same Adapter instance serves every test, so registration and stored notification data
     * set in one call affect the next.
     */
    private final Adapter adapter = Adapter.instance();
    private ZaltatorServer server;

    @Before
    public void startServer() throws Exception {
        server = new ZaltatorServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(WebRequestManager.SERVER_URL_KEY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ZaltatorUnityActivity host() {
        return Robolectric.buildActivity(ZaltatorUnityActivity.class).setup().get();
    }

    /**
     * Copies the tail from index n, so later logging doesn't change the returned list; n must not
     * exceed the current count.
     */
    private static List<String> since(int n) {
        List<String> all = UnityMessages.all();
        return new ArrayList<>(all.subList(n, all.size()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Unity messages since n, once count of them came (a sync delivers from the server's answer). */
    private static List<String> await(int n, int count) throws InterruptedException {
        // Waits up to 200 rounds of 50 ms, idling the main looper each round so posted deliveries
        // run; after that it returns what came, even if that's fewer messages.
        for (int i = 0; i < 200 && UnityMessages.all().size() < n + count; i++) {
            Thread.sleep(50);
            idle();
        }
        return since(n);
    }

    /** Opens PrimaryActivity as the host started it and makes the web app's purchase on the server. */
    private static PrimaryActivity purchaseReady(Activity host) throws Exception {
        // peek leaves the intent in the queue, so the test can still take it later with
        // getNextStartedActivityForResult.
        PrimaryActivity primary = Robolectric.buildActivity(PrimaryActivity.class,
                shadowOf(host).peekNextStartedActivityForResult().intent).setup().get();
        CallbackContext page = new CallbackContext();
        ((ZaltatorWebApp) primary.getPlugin("ZaltatorWebApp")).execute("purchaseReady", new JSONArray(), page);
        // Only checks that an answer came, of any status.
        assertNotNull(page.awaitResult(10000).getStatus());
        return primary;
    }

    /** Delivers a GCM data message; true when it showed a notification. */
    private static boolean push(String type, String silent) {
        // A data message with a type, a title, and short and long texts; silent is added only when
        // given.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type)
                .putExtra("title", "Hi").putExtra("short_message", "s").putExtra("long_message", "l");
        if (silent != null) {
            intent.putExtra("silent", silent);
        }
        return notifies(() -> new GcmBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent));
    }

    private static boolean notifies(Runnable action) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Cancelling first keeps earlier notifications from counting toward the result.
        manager.cancelAll();
        action.run();
        // Idling runs posted work, so a notification posted from it is seen too.
        idle();
        return !shadowOf(manager).getAllNotifications().isEmpty();
    }

    @Test
    public void bothHostsForwardEveryListenerCallbackToUnity() {
        // Each round builds one host class; creating it puts its own listener into
        // ZaltatorManager, and that listener is the one read next.
        for (Class<? extends Activity> hostClass : List.of(ZaltatorUnityActivity.class,
                com.zaltator.unity.activities.ZaltatorUnityActivity.class)) {
            Robolectric.buildActivity(hostClass).create();
            ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
            int n = UnityMessages.all().size();
            listener.onSuccess();
            listener.onFailure();
            listener.onRegistered();
            listener.onUnregistered();
            // The purchase data and signature reach Unity joined with <*.*>.
            listener.onIncomingPaidNotification(0, new Intent().putExtra("INAPP_PURCHASE_DATA", "d")
                    .putExtra("INAPP_DATA_SIGNATURE", "s"));
            listener.onIncomingNotification(new Intent());
            listener.onNotificationClosed();
            listener.goToShop();
            listener.startZaltatorFlow("gem");
            // true reaches Unity as 1.
            listener.onPurchaseRequestSent(true);
            listener.onMenuSelectedGooglePlay("gem", "inapp", "pl");
            listener.onMenuCancelled();
            assertEquals(List.of(U + "onSuccessMessage()", U + "onFailureMessage()", U + "onRegisteredMessage()",
                    U + "onUnregisteredMessage()", U + "onIncomingPaidNotificationMessage(d<*.*>s)",
                    U + "onIncomingNotificationMessage()", U + "onNotificationClosedMessage()", U + "goToShopMessage()",
                    U + "startZaltatorFlowMessage(gem)", U + "onPurchaseRequestSentMessage(1)",
                    U + "onMenuSelectedGooglePlayMessage(gem<*.*>inapp<*.*>pl)", U + "onMenuCancelledMessage()"),
                    since(n));
        }
    }

    @Test
    public void registrationDeliversWhatIsPending() throws Exception {
        ZaltatorUnityActivity host = host();
        // While unregistered, the silent push sends nothing to Unity yet.
        adapter.setRegistration(false);
        int n = UnityMessages.all().size();
        push("promo", "1");
        assertEquals(List.of(), since(n));
        // Registering first reports onRegistered, then delivers the push that was held back;
        // unregistering reports onUnregistered.
        adapter.setRegistration(true);
        adapter.setRegistration(false);
        assertEquals(List.of(U + "onRegisteredMessage()", U + "onIncomingNotificationMessage()",
                U + "onUnregisteredMessage()"), since(n));
        // The host keeps the delivered notification data.
        assertNotNull(host.getNotificationData());

        // the other host registers in onResume and unregisters in onPause; the pending sync
        // brings the notification that the server holds, and showNotification opens it
        server.queueNotification("purchase-9", "2", "Ann");
        // Pushed before the other host exists, while the adapter is unregistered.
        push("normal", "1");
        n = UnityMessages.all().size();
        ActivityController<com.zaltator.unity.activities.ZaltatorUnityActivity> other =
                Robolectric.buildActivity(com.zaltator.unity.activities.ZaltatorUnityActivity.class).setup();
        // Waits for two messages: registered, then the notification that the sync brings from the
        // server's answer.
        await(n, 2);
        other.pause();
        assertEquals(List.of(U + "onRegisteredMessage()", U + "onIncomingNotificationMessage()",
                U + "onUnregisteredMessage()"), since(n));
        // showNotification opens PrimaryActivity from the other host with the notification the
        // server held.
        adapter.showNotification();
        com.zaltator.Notification shown = Robolectric.buildActivity(PrimaryActivity.class,
                shadowOf(other.get()).getNextStartedActivityForResult().intent).setup().get().getNotification();
        assertEquals("purchase-9 2 Ann", shown.getPurchaseId() + " " + shown.getReplyOptionId() + " "
                + shown.getContactName());
    }

    @Test
    public void purchaseResultReachesUnity() throws Exception {
        server.addProduct("gem", "Gem", "A red gem", "$1", null, null);
        server.addProduct("star", "Star", "Monthly", "$2", null, null);
        ZaltatorUnityActivity host = host();
        int n = UnityMessages.all().size();
        // The two-argument startPurchase starts a purchase that isn't a subscription.
        adapter.startPurchase("gem", "pl");
        purchaseReady(host);
        // "purchase-1" is marked paid; only a paid purchase is then returned by getPurchases.
        server.markPaid("purchase-1");
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PrimaryActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request codes in these tests: 16125 for a purchase, 16123 for the menu and 16124 for a
        // notification.
        assertEquals(16125, started.requestCode);
        assertEquals("gem", started.intent.getStringExtra(EXTRAS + "SKU"));
        assertEquals("pl", started.intent.getStringExtra(EXTRAS + "DEVELOPER_PAYLOAD"));
        assertFalse(started.intent.getBooleanExtra(EXTRAS + "IS_SUBSCRIPTION", true));
        // RESULT_OK gives onPurchaseRequestSent(1), then onSuccess.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(EXTRAS + "GIVE_GIFT", false));
        idle();

        adapter.startPurchase("star", true, "pl");
        purchaseReady(host);
        started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(16125, started.requestCode);
        assertTrue(started.intent.getBooleanExtra(EXTRAS + "IS_SUBSCRIPTION", false));
        // RESULT_CANCELED gives onPurchaseRequestSent(0), then onFailure.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(List.of(U + "onPurchaseRequestSentMessage(1)", U + "onSuccessMessage()",
                U + "onPurchaseRequestSentMessage(0)", U + "onFailureMessage()"), since(n));
        // only the paid purchase is the user's
        assertEquals(List.of("gem"), ZaltatorSDK.getPurchases(host).getStringArrayList("purchases"));
    }

    @Test
    public void menuResultReachesUnity() {
        ZaltatorUnityActivity host = host();
        int n = UnityMessages.all().size();
        adapter.startMenuActivity("gem", "inapp", "pl");
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PrimaryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(16123, started.requestCode);
        assertEquals("inapp", started.intent.getStringExtra(EXTRAS + "ITEM_TYPE"));
        // the web app's result carries PrimaryActivity's start extras
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtras(started.intent));
        idle();

        // The subscription overload uses the same request code, 16123; a cancel reports
        // onMenuCancelled.
        adapter.startMenuActivity("gem", "subs", true, "pl");
        started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(16123, started.requestCode);
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(List.of(U + "onMenuSelectedGooglePlayMessage(gem<*.*>inapp<*.*>pl)",
                U + "onMenuCancelledMessage()"), since(n));
    }

    @Test
    public void notificationScreenChoiceReachesUnity() {
        ZaltatorUnityActivity host = host();
        // With no notification data, nothing is started and the adapter logs a reason under
        // ZALTATOR_ADAPTER.
        adapter.showNotification();
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertEquals("unable to show notification. no data was found",
                ShadowLog.getLogsForTag("ZALTATOR_ADAPTER").get(ShadowLog.getLogsForTag("ZALTATOR_ADAPTER").size() - 1).msg);

        // A registered push stores data, and it stays in place so showNotification can open it
        // three times.
        adapter.setRegistration(true);
        push("promo", "1");
        int n = UnityMessages.all().size();
        // Screen 1 reports onNotificationClosed, screen 2 goToShop, and screen 3 startZaltatorFlow
        // with the returned SKU.
        for (int screen = 1; screen <= 3; screen++) {
            adapter.showNotification();
            IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            assertEquals(PrimaryActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(16124, started.requestCode);
            shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(EXTRAS + "POST_NOTIFICATION_SCREEN", screen).putExtra(EXTRAS + "POST_NOTIFICATION_SKU", "gem"));
            idle();
        }
        assertEquals(List.of(U + "onNotificationClosedMessage()", U + "goToShopMessage()",
                U + "startZaltatorFlowMessage(gem)"), since(n));
    }

    @Test
    public void gcmMessagesNotifyAndReachTheRegisteredHost() throws Exception {
        host();
        adapter.setRegistration(true);
        int n = UnityMessages.all().size();
        // A missing silent extra or "0" shows a notification and "1" does not, for both normal and
        // sec; promo with none shows one.
        assertTrue(push("promo", null));
        assertTrue(push("normal", "0"));
        assertFalse(push("normal", "1"));
        assertTrue(push("sec", null));
        assertFalse(push("sec", "1"));
        // simulatePromoNotification posts a notification; triggerPromoNotification does not.
        assertTrue(notifies(adapter::simulatePromoNotification));
        assertFalse(notifies(adapter::triggerPromoNotification));
        // Five of the seven actions reach Unity; await polls because some arrive later, from other
        // threads.
        assertEquals(Collections.nCopies(5, U + "onIncomingNotificationMessage()"), await(n, 5));
    }

    @Test
    public void analyticsEventsArePostedToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host();
        // Each of these seven calls posts one "event" request to the server.
        adapter.enterShopEvent();
        adapter.prePurchaseClickEvent(3);
        adapter.prePurchaseClickEvent(2, "gem");
        adapter.startStorePurchaseEvent("gem");
        adapter.storePurchaseSucceededEvent("gem");
        adapter.storePurchaseFailedEvent();
        adapter.storePurchaseFailedEvent(2);
        // The silent sec push adds an eighth event, Gcm_Message_Received.
        push("sec", "1");
        // Out-of-range indexes throw ArrayIndexOutOfBoundsException before posting anything: click
        // 3 (CLICK_BUY) is accepted but 4 and -1 are not; failure 2 (SIGNATURE_VERIFICATION) is
        // accepted but 3 is not.
        for (Runnable outOfRange : List.<Runnable>of(() -> adapter.prePurchaseClickEvent(4),
                () -> adapter.prePurchaseClickEvent(-1, "gem"), () -> adapter.storePurchaseFailedEvent(3))) {
            try {
                outOfRange.run();
                fail();
            } catch (ArrayIndexOutOfBoundsException expected) {
            }
        }

        // a GCM message is tracked from its own thread, so its event comes in any order
        String gcmEvent = "Gcm_Message_Received{\"messageType\":\"sec\",\"silent\":true}";
        List<String> events = new ArrayList<>();
        // Rebuilds the list every 50 ms for up to 10 s and stops once it has 8 events and the GCM
        // one can be removed, leaving the other seven in posted order.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !(events.size() == 8 && events.remove(gcmEvent)); ) {
            Thread.sleep(50);
            events.clear();
            for (ZaltatorServer.Received received : server.received()) {
                assertEquals("event", received.name);
                // Works on a copy, so removing keys leaves the recorded body as it was.
                JSONObject params = new JSONObject(received.body.getJSONObject("params").toString());
                // appId has to equal the package name; time changes from call to call, so it is
                // dropped before comparing.
                assertEquals(app.getPackageName(), params.remove("appId"));
                params.remove("time");
                events.add(received.body.getString("name") + params);
            }
        }
        assertEquals(List.of("HostApp_Click{\"clickType\":\"ENTER_SHOP\",\"flag\":false}",
                "HostApp_Click{\"clickType\":\"CLICK_BUY\",\"flag\":false}",
                "HostApp_Click{\"itemId\":\"gem\",\"clickType\":\"PICK_ITEM\",\"flag\":false}",
                "HostApp_Store_Purchase_Started{\"itemId\":\"gem\"}",
                "HostApp_Store_Purchase_Succeeded{\"itemId\":\"gem\"}",
                "HostApp_Store_Purchase_Failed{\"reason\":\"GENERIC\"}",
                "HostApp_Store_Purchase_Failed{\"reason\":\"SIGNATURE_VERIFICATION\"}"), events);
    }

    @Test
    public void adapterOnlyWarnsOnOtherActivities() {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity, not a Zaltator host, becomes the current Unity activity.
        UnityPlayer.currentActivity = plain;
        int n = UnityMessages.all().size();
        int warnings = ShadowLog.getLogsForTag("ZALTATOR_ADAPTER").size();
        adapter.startPurchase("gem", "pl");
        adapter.startPurchase("gem", true, "pl");
        adapter.startMenuActivity("gem", "inapp", "pl");
        adapter.startMenuActivity("gem", "inapp", true, "pl");
        adapter.showNotification();
        adapter.simulatePromoNotification();
        adapter.triggerPromoNotification();
        adapter.setRegistration(true);
        adapter.enterShopEvent();
        adapter.prePurchaseClickEvent(9);
        adapter.prePurchaseClickEvent(9, "gem");
        adapter.startStorePurchaseEvent("gem");
        adapter.storePurchaseSucceededEvent("gem");
        adapter.storePurchaseFailedEvent();
        adapter.storePurchaseFailedEvent(9);
        idle();
        // Each of the 15 calls logs one warning, even the out-of-range index 9 calls; none starts
        // an activity or sends a Unity message.
        assertEquals(warnings + 15, ShadowLog.getLogsForTag("ZALTATOR_ADAPTER").size());
        assertNull(shadowOf(plain).getNextStartedActivityForResult());
        assertEquals(n, UnityMessages.all().size());
    }
}
