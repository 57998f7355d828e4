/*
 * Drives the ZaltatorWebApp Cordova plug-in inside PrimaryActivity as the web page would, against
 * a local ZaltatorServer. Before each test, the server's base URL is written into the app's
 * manifest metadata under WebRequestManager.SERVER_URL_KEY. open builds a PrimaryActivity from a
 * purchase or notification start intent and fetches its plug-in. send, ok and error call execute
 * with either no argument or one JSON object, and wait for the result. The server's effects are
 * read back from its record of received requests, through names, last and request. The activity
 * and plugin fields are shared by every helper, so open has to run before any action.
 */
package com.zaltator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.unity3d.player.UnityMessages;
import com.zaltator.server.ZaltatorServer;
import com.zaltator.unity.adapter.Adapter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The web page's side: calls ZaltatorWebApp's actions in PrimaryActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZaltatorWebAppTest {
    /**
     * The prefix for the activity's intent extra keys, such as X + "SKU".
     */
    private static final String X = "com.zaltator.intent.EXTRAS.";
    private ZaltatorServer server;
    private PrimaryActivity activity;
    private ZaltatorWebApp plugin;

    @Before
    public void startServer() throws Exception {
        server = new ZaltatorServer();
        // Gem's last two arguments name rose and star, which later come back as its gift details
        // and promo SKU; rose and star have neither.
        server.addProduct("gem", "Gem", "A red gem", "$1", "rose", "star");
        server.addProduct("rose", "Rose", "A gift", "$0", null, null);
        server.addProduct("star", "Star", "On sale", "$2", null, null);
        // The URL is written into the package metadata before any activity is built, so the app
        // finds this server when it reads SERVER_URL_KEY.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString(WebRequestManager.SERVER_URL_KEY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void answersFirstRunLocaleFilesAndGoogleUserId() throws Exception {
        // Building the game host and calling startPurchase produces the PrimaryActivity intent
        // that the host starts for a result; the test opens that intent.
        com.selnolia.ZaltatorUnityActivity game =
                Robolectric.buildActivity(com.selnolia.ZaltatorUnityActivity.class).setup().get();
        Adapter.instance().startPurchase("gem", "payload");
        open(shadowOf(game).getNextStartedActivityForResult().intent);
        // Opening the activity already wrote the app icon and a screenshot into the cache
        // directory.
        assertTrue(new File(activity.getCacheDir(), "app_icon.png").length() > 0);
        assertTrue(new File(activity.getCacheDir(), "screen.jpg").length() > 0);
        // isFirstRun answers 1 on the first call and 0 after it, so the flag is kept between
        // calls.
        assertEquals(1, ok("isFirstRun", null));
        assertEquals(0, ok("isFirstRun", null));
        assertEquals("en", ok("getLocale", null));
        assertEquals(new File(activity.getCacheDir(), "app_icon.png").toURI().toString(), ok("getAppIcon", null));
        assertEquals(new File(activity.getCacheDir(), "screen.jpg").toString(), ok("getScreenshotUri", null));
        // No account gives null; after a "com.google" account is added, its name is returned.
        assertNull(ok("getGoogleUserId", null));
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@gmail.com", "com.google"));
        assertEquals("player@gmail.com", ok("getGoogleUserId", null));
    }

    @Test
    public void purchaseReadyCreatesThePurchaseWithRetries() throws Exception {
        open(purchase("gem"));
        ok("purchaseReady", null);
        // The expected string fixes both the fields and their order: sku, title, description,
        // price.
        assertEquals("{\"sku\":\"gem\",\"title\":\"Gem\",\"description\":\"A red gem\",\"price\":\"$1\"}",
                ok("getProductDetails", null).toString());
        assertEquals("Rose", ((JSONObject) ok("getGiftDetails", null)).getString("title"));
        assertEquals("star", ((JSONObject) ok("getPromoSku", null)).getString("sku"));
        // The share URL is the server base URL, then "share/", then the activity's current
        // purchaseId.
        assertEquals(server.baseUrl() + "share/" + activity.purchaseId, ok("getShareUrl", null));

        open(purchase("rose"));
        ok("purchaseReady", null);
        // Rose has no gift or promo, so both calls end in an error with an empty message.
        assertEquals("", error("getGiftDetails", null));
        assertEquals("", error("getPromoSku", null));

        // Coal is not a product on the server, so the purchase can't be created.
        open(purchase("coal"));
        // Counting the requests beforehand lets the sublist hold only the requests this
        // purchaseReady call made.
        int before = names().size();
        assertEquals("Purchase not created", error("purchaseReady", null));
        // Three purchase requests, then the error: the retries run out before the failure is
        // reported.
        assertEquals(List.of("purchase", "purchase", "purchase"), names().subList(before, names().size()));
    }

    @Test
    public void keepsTheSelectedContactBarterAndSelfie() throws Exception {
        open(purchase("gem"));
        // org.json reads the lenient form with unquoted keys and single quotes; the page's
        // contactName comes back under the key name.
        ok("selectedContact", "{type:1,contactName:'Bob',identifier:'u7',uri:'content://c/1'}");
        JSONObject contact = (JSONObject) ok("getSelectedContact", null);
        assertEquals("1 u7 Bob content://c/1", contact.getInt("type") + " " + contact.getString("identifier")
                + " " + contact.getString("name") + " " + contact.getString("uri"));
        ok("selectedContact", "{type:2,contactName:'Mum',identifier:'555'}");
        // Error 5 rejects type 3; the next call, a type 1 contact with no identifier, is rejected
        // the same way.
        assertEquals(5, error("selectedContact", "{type:3,contactName:'Tom',identifier:'1'}"));
        assertEquals(5, error("selectedContact", "{type:1,contactName:'Tom'}"));
        // Both rejected calls left the earlier Mum contact in place; a type 2 contact without a
        // uri gives no uri key.
        contact = (JSONObject) ok("getSelectedContact", null);
        assertEquals("2 555 Mum false", contact.getInt("type") + " " + contact.getString("identifier")
                + " " + contact.getString("name") + " " + contact.has("uri"));

        // Before choseBarter, asking for the barter id is error 5.
        assertEquals(5, error("getSelectedBarterId", null));
        ok("choseBarter", "{barterId:'b1'}");
        assertEquals("b1", ok("getSelectedBarterId", null));
        ok("tookSelfie", "{selfieUri:'file:///s.jpg',x:1,y:2,width:30,height:40}");
        assertEquals("file:///s.jpg", ok("getSelfieUri", null));
    }

    @Test
    public void sharesThroughSmsContactOrSelfie() throws Exception {
        open(purchase("gem"));
        ok("purchaseReady", null);
        ok("selectedContact", "{type:2,contactName:'Mum',identifier:'555'}");
        // With a type 2 contact, share opens an SMS activity for a result, so the page gets no
        // answer until that activity returns.
        CallbackContext page = send("share", "{sendToContact:true}");
        ShadowActivity.IntentForResult sms = shadowOf(activity).getNextStartedActivityForResult();
        // 100 is the request code the SMS result has to come back with; the phone number and share
        // message travel as the address and sms_body extras.
        assertEquals(100, sms.requestCode);
        assertEquals("555", sms.intent.getStringExtra("address"));
        assertEquals(activity.shareMessage, sms.intent.getStringExtra("sms_body"));
        // Nothing has been posted as selfie_share while the SMS screen is still open.
        assertFalse(names().contains("selfie_share"));
        // A RESULT_OK from the SMS screen answers the pending call with the purchase id and posts
        // selfie_share.
        shadowOf(activity).receiveResult(sms.intent, Activity.RESULT_OK, null);
        assertEquals(activity.purchaseId, ((JSONObject) page.awaitResult(10000).getMessage()).getString("purchaseId"));
        assertEquals("selfie_share", last());

        // A type 1 contact shares through the server: share answers at once, with paid false, and
        // posts contact_share whose contact.userId is the identifier.
        ok("selectedContact", "{type:1,contactName:'Bob',identifier:'u7'}");
        assertFalse(((JSONObject) ok("share", "{sendToContact:true}")).getBoolean("paid"));
        assertEquals("contact_share", last());
        assertEquals("u7", request("contact_share").getJSONObject("contact").getString("userId"));
        // With sendToContact false, the share goes out as selfie_share.
        ok("share", "{sendToContact:false}");
        assertEquals("selfie_share", last());
    }

    @Test
    public void parentsStatusAndMarketingComeFromTheServer() throws Exception {
        open(purchase("gem"));
        // Before purchaseReady there is no purchase, so statusReady answers with an error.
        error("statusReady", null);
        ok("purchaseReady", null);
        assertEquals("{\"parents\":[]}", ok("getAssociatedParents", null).toString());
        assertFalse(((JSONObject) ok("statusReady", null)).getBoolean("paid"));
        assertFalse(((JSONObject) ok("marketingReady", null)).getBoolean("paid"));

        // The next calls see the server's changes (a parent, a paid purchase), so every answer
        // comes from a fresh request.
        server.addParent("Dad");
        server.markPaid(activity.purchaseId);
        assertEquals("{\"parents\":[\"Dad\"]}", ok("getAssociatedParents", null).toString());
        assertTrue(((JSONObject) ok("statusReady", null)).getBoolean("paid"));
        assertTrue(((JSONObject) ok("marketingReady", null)).getBoolean("paid"));

        // Two calls at once each get their own answer.
        CallbackContext status = send("statusReady", null);
        // send returns without waiting, so both calls are in flight before either result is
        // awaited.
        CallbackContext marketing = send("marketingReady", null);
        assertEquals(PluginResult.Status.OK, status.awaitResult(10000).getStatus());
        assertEquals(PluginResult.Status.OK, marketing.awaitResult(10000).getStatus());
    }

    @Test
    public void cancelCloseAndCloseNotificationEndTheActivity() throws Exception {
        open(purchase("gem"));
        ok("purchaseReady", null);
        String id = activity.purchaseId;
        // cancelFlow finishes the activity with RESULT_CANCELED and no result intent.
        ok("cancelFlow", "{reason:'too dear'}");
        assertEnded(Activity.RESULT_CANCELED);
        assertNull(shadowOf(activity).getResultIntent());
        // The cancel request is sent by the service that the activity started, so it reaches the
        // server only once runStartedService runs it.
        runStartedService();
        // The cancel request carries the purchase id from before the cancel and the page's reason.
        assertEquals(id + " too dear", request("cancel").getString("purchase_id") + " "
                + request("cancel").getString("cancel_reason"));

        // The extra ITEM_TYPE is passed through to the result along with the SKU and payload.
        open(purchase("gem").putExtra(X + "ITEM_TYPE", "inapp"));
        // closeFlow ends with RESULT_OK; its result intent holds the GIVE_GIFT flag and copies
        // SKU, ITEM_TYPE and DEVELOPER_PAYLOAD from the start extras.
        ok("closeFlow", "{giveGift:true}");
        Intent result = assertEnded(Activity.RESULT_OK);
        assertTrue(result.getBooleanExtra(X + "GIVE_GIFT", false));
        assertEquals("gem inapp payload", result.getStringExtra(X + "SKU") + " "
                + result.getStringExtra(X + "ITEM_TYPE") + " " + result.getStringExtra(X + "DEVELOPER_PAYLOAD"));

        // A notification intent for the gem purchase made above.
        open(notification(id));
        ok("purchaseReady", null);
        // nextScreen 3 returns POST_NOTIFICATION_SCREEN 3 with SKU star, the promo product set up
        // for gem.
        ok("closeNotification", "{nextScreen:3}");
        result = assertEnded(Activity.RESULT_OK);
        assertEquals(3, result.getIntExtra(X + "POST_NOTIFICATION_SCREEN", 0));
        assertEquals("star", result.getStringExtra(X + "POST_NOTIFICATION_SKU"));
        runStartedService();
        // After the service runs, a handle request carries the notification's purchase id.
        assertEquals(id, request("handle").getString("purchase_id"));
    }

    @Test
    public void theFlowEndsInTheGamesListenerThroughZaltatorSdk() throws Exception {
        com.selnolia.ZaltatorUnityActivity game =
                Robolectric.buildActivity(com.selnolia.ZaltatorUnityActivity.class).setup().get();
        // The menu flow starts PrimaryActivity for a result; its closeFlow result is then handed
        // back to the game host.
        Adapter.instance().startMenuActivity("gem", "inapp", "payload");
        ShadowActivity.IntentForResult menu = shadowOf(game).getNextStartedActivityForResult();
        open(menu.intent);
        ok("closeFlow", "{giveGift:false}");
        shadowOf(game).receiveResult(menu.intent, Activity.RESULT_OK, assertEnded(Activity.RESULT_OK));
        // Idling the main looper lets the host pass the result to the listener, which logs to
        // Unity.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> unity = UnityMessages.all();
        // SKU, item type and payload are joined with <*.*>.
        assertEquals("ZaltatorAndroidObject.onMenuSelectedGooglePlayMessage(gem<*.*>inapp<*.*>payload)",
                unity.get(unity.size() - 1));
    }

    @Test
    public void overwritePurchaseRestartsWithAFullRetryBudget() throws Exception {
        open(purchase("gem"));
        ok("purchaseReady", null);
        String first = activity.purchaseId;
        // Spends the retry budget that the coal case shows (three purchase requests), so the new
        // purchase appears only if overwritePurchase starts its count again.
        activity.retryCount = 3;
        ok("overwritePurchase", null);
        // Waits, up to about 10 s, for the overwrite request to reach the server.
        request("overwrite");
        // Polls up to 200 times, 50 ms apart, for the purchase id to change.
        for (int i = 0; i < 200 && first.equals(activity.purchaseId); i++) {
            Thread.sleep(50);
        }
        assertFalse(first.equals(activity.purchaseId));
        // The latest purchase request is marked as an overwrite.
        assertTrue(request("purchase").getBoolean("overwrite"));
    }

    @Test
    public void notificationValuesAndCallErrors() throws Exception {
        open(notification("purchase-9"));
        // Both values are read from the notification extras reply_option_id and contact_name.
        assertEquals("2", ok("getNotificationReplyOptionId", null));
        assertEquals("Ann", ok("getNotificationContactName", null));

        open(purchase("gem"));
        // A purchase intent has no notification, so both getters give error 5.
        assertEquals(5, error("getNotificationReplyOptionId", null));
        assertEquals(5, error("getNotificationContactName", null));
        CallbackContext page = new CallbackContext();
        // An unknown action makes execute return false and answers "Invalid action"; the result is
        // already set, so awaitResult(0) does not wait.
        assertFalse(plugin.execute("fly", new JSONArray(), page));
        assertEquals("Invalid action", page.awaitResult(0).getMessage());
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown action leaves the activity open.
        assertFalse(activity.isFinishing());
        page = new CallbackContext();
        // choseBarter with no argument makes execute return false with an error, and the activity
        // finishes with RESULT_CANCELED.
        assertFalse(plugin.execute("choseBarter", new JSONArray(), page));
        assertEquals(PluginResult.Status.ERROR, page.awaitResult(0).getStatus());
        assertEnded(Activity.RESULT_CANCELED);
    }

    @Test
    public void listsAppsTakingPlainTextShares() throws Exception {
        open(purchase("gem"));
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.chat";
        chat.activityInfo.name = "com.chat.Share";
        chat.nonLocalizedLabel = "Chat";
        // Registers one app that resolves a plain-text ACTION_SEND intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        // The icon file is created beforehand in the cache as <package name>.png; iconUri points
        // to it.
        File icon = new File(activity.getCacheDir(), "com.chat.png");
        assertTrue(icon.createNewFile());
        assertEquals(new JSONArray().put(new JSONObject().put("label", "Chat").put("packageName", "com.chat")
                .put("iconUri", icon.toURI().toString())).toString(), ok("getSharingApps", null).toString());
    }

    private Intent purchase(String sku) {
        return new Intent(RuntimeEnvironment.getApplication(), PrimaryActivity.class).putExtra(X + "SKU", sku)
                .putExtra(X + "IS_SUBSCRIPTION", false).putExtra(X + "DEVELOPER_PAYLOAD", "payload");
    }

    private Intent notification(String purchaseId) {
        // Notification extras use plain keys, without the X prefix.
        return new Intent(RuntimeEnvironment.getApplication(), PrimaryActivity.class)
                .putExtra("purchase_id", purchaseId).putExtra("reply_option_id", "2").putExtra("contact_name", "Ann");
    }

    /** Opens PrimaryActivity and takes the plug-in that it created. */
    private void open(Intent start) {
        activity = Robolectric.buildActivity(PrimaryActivity.class, start).setup().get();
        // The plug-in is looked up by its name "ZaltatorWebApp".
        plugin = (ZaltatorWebApp) activity.getPlugin("ZaltatorWebApp");
    }

    private CallbackContext send(String action, String arg) throws Exception {
        CallbackContext page = new CallbackContext();
        // A null argument sends an empty array; otherwise the array holds the one parsed object.
        plugin.execute(action, arg == null ? new JSONArray() : new JSONArray().put(new JSONObject(arg)), page);
        return page;
    }

    private Object result(PluginResult.Status status, String action, String arg) throws Exception {
        // Waits up to 10 s; the assertion's text names the action and the answer's message.
        PluginResult result = send(action, arg).awaitResult(10000);
        assertEquals(action + " " + result.getMessage(), status, result.getStatus());
        return result.getMessage();
    }

    private Object ok(String action, String arg) throws Exception {
        return result(PluginResult.Status.OK, action, arg);
    }

    private Object error(String action, String arg) throws Exception {
        return result(PluginResult.Status.ERROR, action, arg);
    }

    private Intent assertEnded(int resultCode) {
        // Idling runs the work posted to the main looper, such as finish, before the activity's
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /** The system's part: runs the service that the activity started. */
    private void runStartedService() {
        // The started service does nothing until the test builds and starts it with the captured
        // intent.
        Robolectric.buildService(SendOnlyIntentService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (ZaltatorServer.Received received : server.received()) {
            names.add(received.name);
        }
        return names;
    }

    private String last() {
        return names().get(names().size() - 1);
    }

    /** The body of the last request of that name, waiting for one to come. */
    private JSONObject request(String name) throws Exception {
        // Tries up to 200 times, 50 ms apart, and returns the body of the request of that name
        // that came last.
        for (int i = 0; i < 200; i++) {
            List<String> names = names();
            if (names.contains(name)) {
                return server.received().get(names.lastIndexOf(name)).body;
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("no " + name + " request");
        return null;
    }
}
