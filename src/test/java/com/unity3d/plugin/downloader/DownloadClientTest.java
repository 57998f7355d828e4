/*
 * Tests DownloadClient and UnityDownloaderService against a local HTTP server that serves a
 * 2000-byte body in two 1000-byte halves. Each test goes through start, which calls
 * StartDownloadOBB, takes the service intent that the activity started and runs that service by
 * hand. The test then polls the Unity log for the listener's messages. Any query string on the URL
 * makes the server wait on the release latch between the two halves, so the button test can act
 * while a download is half done. tearDown counts the latch down before stopping the server, so a
 * handler still waiting is let go.
 */
package com.unity3d.plugin.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadClientTest {
    /**
     * Its 2000 bytes match the size passed to StartDownloadOBB; setUp fills every byte with 7, so
     * the saved file can be compared byte for byte.
     */
    private final byte[] body = new byte[2000];
    /**
     * A one-shot gate: once counted down, a waiting handler and every later one go straight
     * through.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Activity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free loopback port; url reads the chosen port back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends the first half, then (for "?gate") holds the second half until the test releases it.
        server.createContext("/", exchange -> {
            // The full length of 2000 is declared up front, so the client keeps waiting for the
            // second half while the handler holds it back.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, 1000);
            // Flushing sends the first half before any wait, which lets the client report 1000 of
            // 2000 bytes.
            out.flush();
            try {
                // Any non-null query blocks here, not only "gate"; the empty query used by url("")
                // goes straight on.
                if (exchange.getRequestURI().getQuery() != null) release.await();
            } catch (InterruptedException e) {
                // On interrupt the response stops short of its declared 2000 bytes.
                return;
            }
            out.write(body, 1000, 1000);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // The latch is counted down first, so a handler still blocked on it can finish instead of
        // hanging while the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String query) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/main.obb" + query;
    }

    private void start(String uri, String name, boolean refresh) {
        // 2000 is the expected file size and matches the body length.
        new DownloadClient().StartDownloadOBB(uri, name, 2000, refresh);
        Intent started = shadowOf(activity).getNextStartedService();
        // Robolectric records the started service without running it, so the test builds it from
        // the captured intent and drives one onStartCommand (flags 0, start id 1).
        Robolectric.buildService(UnityDownloaderService.class, started).create().startCommand(0, 1);
    }

    private File obb(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName() + "/" + name);
    }

    private static String unity(String message) {
        return "ObbDownloaderJavaListener.AndroidReceiveMessage(" + message + ")";
    }

    private static void await(String message) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart (about 5 s), then asserts with the message as the
        // failure text.
        for (int i = 0; i < 200 && !UnityMessages.all().contains(unity(message)); i++) Thread.sleep(25);
        assertTrue(message, UnityMessages.all().contains(unity(message)));
    }

    @Test
    public void downloadsTheFileIntoTheObbFolder() throws Exception {
        start(url(""), "main.1.obb", false);

        await("DownloadComplete;");
        List<String> messages = UnityMessages.all();
        assertTrue(messages.indexOf(unity("NewProgress;2000;2000;")) >= 0);
        // Full progress, 2000 of 2000, has to be logged before the completion message.
        assertTrue(messages.indexOf(unity("NewProgress;2000;2000;")) < messages.indexOf(unity("DownloadComplete;")));
        assertArrayEquals(body, Files.readAllBytes(obb("main.1.obb").toPath()));
        assertEquals(url(""), DownloadClient.GetDownloadURI());
        assertEquals("main.1.obb", DownloadClient.GetExpansionFileName());
        assertEquals(2000, DownloadClient.GetExpansionFileSize());
        assertFalse(DownloadClient.IsNeedRefreshDownloadState());
    }

    @Test
    public void anUnreachableUrlReportsTheNetworkUnavailable() throws Exception {
        // Binding to port 0 and closing at once yields a port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        start("http://127.0.0.1:" + closed.getLocalPort() + "/main.obb", "main.2.obb", false);

        await("UnavailableNetvork;");
        assertFalse(obb("main.2.obb").exists());
    }

    @Test
    public void theGoogleServerPathIsRefusedByTheLicenceCheck() throws Exception {
        // An empty URI takes the Google-server path, which in this test setup ends in the licence
        // refusal message.
        start("", "main.3.obb", false);

        await("DownloadMessage;The licence check refused this copy of the game;");
        assertTrue(DownloadClient.IsDownloadFromGoogleServer());
        assertFalse(obb("main.3.obb").exists());
    }

    @Test
    public void buttonsPauseContinueAndStopTheDownloadAndOpenWifiSettings() throws Exception {
        // The "?gate" query holds the second half back, and refresh is passed as true.
        start(url("?gate"), "main.4.obb", true);
        assertTrue(DownloadClient.IsNeedRefreshDownloadState());
        // Only the first half has arrived at this point.
        await("NewProgress;2000;1000;");

        // OnResumeButtonClick halts the transfer here: even after the server is released and 300
        // ms pass, there is no full-progress message and no file.
        DownloadClient.OnResumeButtonClick();
        release.countDown();
        Thread.sleep(300);
        assertFalse(UnityMessages.all().contains(unity("NewProgress;2000;2000;")));
        assertFalse(obb("main.4.obb").exists());

        // OnPauseButtonClick starts the transfer again, which is reported as DownloadContinued and
        // then runs to completion.
        DownloadClient.OnPauseButtonClick();
        await("DownloadContinued;");
        await("DownloadComplete;");
        assertTrue(obb("main.4.obb").exists());

        DownloadClient.OnStopButtonClick();
        Intent stopped;
        // Other services may have been stopped first, so stopped intents are skipped until one
        // names UnityDownloaderService.
        do {
            stopped = shadowOf(activity).getNextStoppedService();
        } while (!stopped.getComponent().getClassName().equals(UnityDownloaderService.class.getName()));

        DownloadClient.OnWiFiSettingButtonClick();
        // The Wi-Fi button starts an activity whose action is ACTION_WIFI_SETTINGS.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
