/*
 * Runs the SamsungInApp bridge under Robolectric against a fake store binder that stands in for
 * the store's IAP service, and checks each message it sends to Unity as UnityMessages records
 * them. setUp creates a MainIGActivity host and routes binding to the fake store. Each test then
 * drives one path: service start and loss, catalogue and inbox queries, the purchase and account
 * activities, and the install dialog. Asynchronous steps are flushed by idling the main looper
 * before the last message is compared. Purchase verification calls a local HTTP server whose reply
 * names the purchase id it was asked about.
 */
package com.belronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.selnolia.MainIGActivity;
import com.sec.android.iap.StoreBinder;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SamsungInAppTest {
    /**
     * Component that the IAP bind intent resolves to; tests also pass it to onServiceDisconnected
     * to simulate losing the store.
     */
    private static final ComponentName STORE =
            new ComponentName("com.sec.android.iap", "com.sec.android.iap.service.IAPService");

    /**
     * Fake store shared by the whole test. Tests seed its catalogue, inbox and init result before
     * or after connecting, and the bridge sees each change on its next call.
     */
    private final StoreBinder store = new StoreBinder();
    private Application app;
    private MainIGActivity game;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Routes a bind that uses the IAP service action, limited to the IAP package, to the fake
        // binder. Without this route StartIapService would have no service to reach.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SamsungInApp.IAP_SERVICE_NAME).setPackage(SamsungInApp.IAP_PACKAGE_NAME), STORE, store);
        // The host must exist because the purchase, account and install flows start their
        // activities from it, and tests read those from its shadow.
        game = Robolectric.buildActivity(MainIGActivity.class).setup().get();
    }

    /**
     * Runs the queued main-looper tasks so that posted callbacks, such as the service connection,
     * are delivered before an assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns "" when nothing has been sent, so a comparison fails with a readable mismatch
     * instead of an index error.
     */
    private static String last() {
        List<String> all = UnityMessages.all();
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    /**
     * Listener name "Iap" prefixes every callback, as in "Iap.OnServiceConnected()". The looper
     * must be idled before the connected callback arrives.
     */
    private SamsungInApp connected() {
        SamsungInApp iap = new SamsungInApp("Iap");
        iap.StartIapService();
        idle();
        assertEquals("Iap.OnServiceConnected()", last());
        return iap;
    }

    @Test
    public void startIapServiceConnectsOnceFailsOnStoreErrorAndReportsLoss() {
        SamsungInApp iap = connected();
        // A second start on a connected instance adds exactly one message, the connected callback,
        // with no idle in between, so it answers at once instead of binding again.
        int count = UnityMessages.all().size();
        iap.StartIapService();
        assertEquals(count + 1, UnityMessages.all().size());
        assertEquals("Iap.OnServiceConnected()", last());

        // Takes the newest bound connection, the one made by connected(), and simulates the store
        // dying. The loss is reported with the reason "Unknown error".
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        bound.get(bound.size() - 1).onServiceDisconnected(STORE);
        assertEquals("Iap.OnServiceDisconnected(Unknown error)", last());

        // Makes the fake store's init answer -1001 with a message, so a fresh instance reports a
        // connect failure that carries that message.
        store.setInitResult(-1001, "Store needs an upgrade");
        new SamsungInApp("Iap").StartIapService();
        idle();
        assertEquals("Iap.OnServiceConnectFail(Store needs an upgrade)", last());
    }

    @Test
    public void loadItemsSendsTheCatalogueKeyedByNumber() {
        // Two items under group "100". The loaded result is an object keyed by position, "0" and
        // "1", and each value is the item's JSON as an escaped string.
        store.addCatalogueItem("100", "{\"mItemId\":\"gold\"}");
        store.addCatalogueItem("100", "{\"mItemId\":\"gems\"}");
        SamsungInApp iap = connected();

        iap.LoadItems("100", 15);
        assertEquals("Iap.OnItemsLoaded({\"0\":\"{\\\"mItemId\\\":\\\"gold\\\"}\","
                + "\"1\":\"{\\\"mItemId\\\":\\\"gems\\\"}\"})", last());

        // A group with no items gives a failure that names the store's status code, -1005.
        iap.LoadItems("200", 15);
        assertEquals("Iap.OnItemsLoadFail(StatusCode is -1005)", last());

        // A start after DeInit binds the store again.
        iap.DeInit();
        iap.StartIapService();
        idle();
        iap.LoadItems("100", 15);
        assertTrue(last(), last().endsWith(".OnItemsLoaded({\"0\":\"{\\\"mItemId\\\":\\\"gold\\\"}\","
                + "\"1\":\"{\\\"mItemId\\\":\\\"gems\\\"}\"})"));
    }

    @Test
    public void restoreItemsSendsOnlyWhatWasBought() {
        SamsungInApp iap = connected();
        iap.RestoreItems("100", 15);
        // With an empty inbox the restored result is the empty object "{}".
        assertEquals("Iap.OnItemsRestored({})", last());

        // Once "gold" is bought it comes back under key "0".
        store.addInboxItem("100", "gold");
        iap.RestoreItems("100", 15);
        assertEquals("Iap.OnItemsRestored({\"0\":\"gold\"})", last());
    }

    /**
     * Asks for "gold" in group "100". This starts PurchaseActivity from the host, and that started
     * intent is used to build and run the activity.
     */
    private PurchaseActivity purchase() {
        new SamsungInApp("Iap").StartPurchase("100", "gold");
        return Robolectric.buildActivity(PurchaseActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /**
     * Checks that the activity opened the store's payment list screen for "gold". It then feeds
     * back the given result code and data as that screen's result.
     */
    private static void pay(PurchaseActivity activity, int resultCode, Intent data) {
        IntentForResult payment = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.sec.android.iap.activity.PaymentMethodListActivity",
                payment.intent.getComponent().getClassName());
        assertEquals("gold", payment.intent.getStringExtra("ITEM_ID"));
        shadowOf(activity).receiveResult(payment.intent, resultCode, data);
    }

    private static void awaitFinish(PurchaseActivity activity) throws InterruptedException {
        // Waits up to 10 seconds, idling the looper every 20 ms, because verification finishes the
        // activity asynchronously. The assertion fails if the activity never finishes.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseIsVerifiedByTheServerThePurchaseDataNames() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/verify", exchange -> {
            // Takes everything after "purchaseID=" as the id. The reply's payment id is "pay-"
            // plus that id, so purchase "p1" gets back "pay-p1".
            String purchaseId = exchange.getRequestURI().getQuery().replaceAll(".*purchaseID=", "");
            byte[] body = ("{\"mStatus\":\"true\",\"mPaymentId\":\"pay-" + purchaseId + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/verify?v=2";
            // Both cases use purchase id "p1". Payment id "pay-p1" agrees with the server's reply
            // and is expected to succeed; "pay-other" disagrees and is expected to fail.
            String[][] cases = {{"pay-p1", "OnItemPurchased"}, {"pay-other", "OnItemPurchaseFail"}};
            for (String[] c : cases) {
                String data = "{\"mVerifyUrl\":\"" + url + "\",\"mPurchaseId\":\"p1\",\"mPaymentId\":\"" + c[0] + "\"}";
                PurchaseActivity activity = purchase();
                pay(activity, Activity.RESULT_OK,
                        new Intent().putExtra("STATUS_CODE", 0).putExtra("RESULT_OBJECT", data));
                // The raw purchase data reaches Unity before verification starts.
                assertEquals("Iap.OnPurchasedData(" + data + ")", last());
                awaitFinish(activity);
                // In both cases the final callback carries the server's reply body, not the
                // purchase data.
                assertEquals("Iap." + c[1] + "({\"mStatus\":\"true\",\"mPaymentId\":\"pay-p1\"})", last());
            }
        } finally {
            // In finally so the server stops even when an assertion fails; 0 means it does not
            // wait.
            server.stop(0);
        }
    }

    @Test
    public void purchaseCanceledOrWithoutExtrasFails() {
        PurchaseActivity activity = purchase();
        // A canceled payment reports the item id and finishes the activity.
        pay(activity, Activity.RESULT_CANCELED, new Intent().putExtra("STATUS_CODE", 1));
        assertEquals("Iap.OnItemPurchaseCanceled(gold)", last());
        assertTrue(activity.isFinishing());

        activity = purchase();
        // A RESULT_OK with no extras at all is treated as a failure.
        pay(activity, Activity.RESULT_OK, new Intent());
        assertEquals("Iap.OnItemPurchaseFail(extras is null)", last());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountActivityReportsTheStoreAccountResult() {
        // RESULT_CANCELED has the value 0, which is why the failure text reads "(0)".
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
        String[] messages = {"Iap.OnAuthenticated()", "Iap.OnAuthenticationFail(resultCode not OK but (0))"};
        for (int i = 0; i < 2; i++) {
            new SamsungInApp("Iap").StartAccountActivity();
            AccountActivity activity = Robolectric.buildActivity(AccountActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup().get();
            // AccountActivity forwards to the store's own account screen, whose result is fed
            // straight back.
            IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("com.sec.android.iap.activity.AccountActivity",
                    login.intent.getComponent().getClassName());
            shadowOf(activity).receiveResult(login.intent, results[i], new Intent());
            assertEquals(messages[i], last());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void installDialogOpensTheStoreWhileThePackageIsAbsent() {
        SamsungInApp iap = new SamsungInApp("Iap");
        // The IAP package is not installed in Robolectric's package manager, so both checks are
        // false.
        assertFalse(iap.IsInstalledIapPackage());
        assertFalse(iap.IsValidIapPackage());

        iap.InstallIapPackage("Store", "Install the store");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install the store", shadowOf(dialog).getMessage().toString());
        // The positive button opens the store's product page for the IAP package, and the host
        // activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("samsungapps://ProductDetail/com.sec.android.iap",
                shadowOf(game).getNextStartedActivity().getDataString());
        assertFalse(game.isFinishing());
    }
}
