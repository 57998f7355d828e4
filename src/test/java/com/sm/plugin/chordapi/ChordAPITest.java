/*
 * Tests ChordAPI running on ChordApiDemoService, with a second ChordAgent standing in for another
 * device on the same network. Setup turns Wi-Fi on with a fixed address, gives Unity a current
 * activity, routes binding to the service's binder and constructs the API. Teardown stops both
 * nodes. Tests cover starting and stopping the service, listing interfaces, starting and stopping
 * the node (including a stop while it is still starting), another node joining and leaving, data
 * in both directions, and what Unity hears when Wi-Fi is lost and returns. Every result is read
 * from ChordManager messages.
 */
package com.sm.plugin.chordapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.samsung.chord.ChannelPayload;
import com.samsung.chord.ChordAgent;
import com.samsung.chord.ChordManager;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChordAPITest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ChordAPI api;
    private ChordAgent other;
    private String otherName;
    /**
     * Payloads the other node receives, in order of arrival.
     */
    private final List<ChannelPayload> otherGot = new ArrayList<>();

    @Before
    public void bindApi() throws Exception {
        wifi(true);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The service's own binder is what bindService returns for that component, so ChordAPI's
        // bind reaches the real service.
        ChordApiDemoService service = Robolectric.setupService(ChordApiDemoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ChordApiDemoService.class), service.onBind(null));
        api = new ChordAPI();
        // Idling delivers onServiceConnected, which the first test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopNodes() {
        // Stops both nodes so that none carry into the next test.
        api.stopChord();
        if (other != null) {
            other.ChordStop();
        }
    }

    private void wifi(boolean on) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf(wifiManager).setConnectionInfo(info);
        wifiManager.setWifiEnabled(on);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the game's node and another device's node beside it; returns the game's node name. */
    private String startBoth() {
        assertEquals(ChordManager.ERROR_NONE, api.startChord(0));
        other = new ChordAgent();
        // what 3000 carries the other node's name once it has started; what 3200 carries a payload
        // it received.
        other.setHandler(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 3000) {
                otherName = (String) msg.obj;
            } else if (msg.what == 3200) {
                otherGot.add((ChannelPayload) msg.obj);
            }
            return true;
        }));
        other.setUsingInterface("wlan0:10.0.0.7");
        other.ChordStart();
        // runToEndOfTasks also runs delayed tasks, so both nodes finish starting and find each
        // other.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        return api.getServiceName();
    }

    private static void assertSent(String message) {
        // On failure the message shows every message sent so far.
        assertTrue(UnityMessages.all().toString(),
                UnityMessages.all().contains("ChordManager.ReceiveJavaMessage(" + message + ")"));
    }

    @Test
    public void constructingStartsAndBindsTheService() {
        assertSent("onServiceConnected");
        // Construction both starts the service and binds to it.
        assertEquals(new ComponentName(app, ChordApiDemoService.class),
                shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void stopServiceReachesTheChordService() {
        api.stopService();
        Intent stop = shadowOf(app).getNextStoppedService();
        // The stop intent resolves to ChordApiDemoService.
        assertEquals(ChordApiDemoService.class.getName(),
                app.getPackageManager().resolveService(stop, 0).serviceInfo.name);
    }

    @Test
    public void onlyConnectedWifiIsAvailableToStartOn() throws Exception {
        // Interfaces are listed as names, each followed by ";". The list is "WiFi;" when Wi-Fi is
        // on and empty when it is off, so starting on interface 0 then fails and no node name
        // exists.
        assertEquals("WiFi;", api.getAvailableInterfaces());
        wifi(false);
        assertEquals("", api.getAvailableInterfaces());
        assertEquals(ChordManager.ERROR_INVALID_INTERFACE, api.startChord(0));
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertNull(api.getServiceName());
    }

    @Test
    public void startChordStartsTheNodeAndStopChordStopsIt() {
        assertEquals(ChordManager.ERROR_NONE, api.startChord(0));
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        String node = api.getServiceName();
        // The third field is 0 on a first start. After Wi-Fi returns it is 1.
        assertSent("onStarted;" + node + ";0;");
        // getIp gives the address that wifi() set.
        assertEquals("192.168.1.5", api.getIp());

        api.stopChord();
        // After a stop, both the node name and the IP are null.
        assertNull(api.getServiceName());
        assertNull(api.getIp());

        // A stop while the node is still starting ends it as soon as it is up, unseen by Unity.
        assertEquals(ChordManager.ERROR_NONE, api.startChord(0));
        api.stopChord();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // There is still exactly one onStarted for this name, so the start that was stopped early
        // was never reported.
        assertEquals(1, Collections.frequency(UnityMessages.all(),
                "ChordManager.ReceiveJavaMessage(onStarted;" + node + ";0;)"));
        // Another start still succeeds, so a stop during start leaves the API able to start again.
        assertEquals(ChordManager.ERROR_NONE, api.startChord(0));
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    @Test
    public void anotherDeviceJoinsAndLeaves() {
        startBoth();
        // Join and leave messages name the node and the channel "Chord", which getName also
        // returns.
        assertSent("onNodeJoined;" + otherName + ";Chord;");
        assertEquals(otherName + ";", api.getJoinedNodeListAtString());
        assertEquals("10.0.0.7", api.getNodeIpAddress(otherName));
        assertEquals("Chord", api.getName());

        other.ChordStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertSent("onNodeLeft;" + otherName + ";Chord;");
        assertEquals("", api.getJoinedNodeListAtString());
    }

    @Test
    public void dataGoesBothWays() throws Exception {
        String node = startBoth();
        // Both a direct send and a send to all reach the other node, and each payload's nodeName
        // is the sender's.
        assertTrue(api.sendData(otherName, "move", new byte[] {1, 2}));
        assertTrue(api.sendDataToAll("all", new byte[] {3}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, otherGot.size());
        assertEquals(node, otherGot.get(0).nodeName);
        assertEquals("move", otherGot.get(0).type);
        assertArrayEquals(new byte[] {1, 2}, otherGot.get(0).payload[0]);
        assertEquals("all", otherGot.get(1).type);
        assertArrayEquals(new byte[] {3}, otherGot.get(1).payload[0]);

        other.sendData("Chord", node, "hit", new byte[][] {{7, 8}});
        shadowOf(Looper.getMainLooper()).idle();
        // The message carries only the sender, the channel and the type. The bytes are fetched
        // with GetLastBytes, which returns them once and null after that.
        assertSent("onDataReceived;" + otherName + ";Chord;hit;");
        assertArrayEquals(new byte[] {7, 8}, api.GetLastBytes());
        assertNull(api.GetLastBytes());
    }

    @Test
    public void networkLossAndEngineErrorReachUnity() throws Exception {
        String node = startBoth();
        // Losing Wi-Fi sends onDisconnected, onNetworkDisconnected and a leave for the other node.
        // Its return brings onConnected, onStarted with 1, and the other node back in the list.
        wifi(false);
        assertSent("onDisconnected;0;");
        assertSent("onNetworkDisconnected");
        assertSent("onNodeLeft;" + otherName + ";Chord;");
        wifi(true);
        assertSent("onConnected;0;");
        assertSent("onStarted;" + node + ";1;");
        assertEquals(otherName + ";", api.getJoinedNodeListAtString());

        // Wi-Fi lost while the node is still starting: the start fails.
        api.stopChord();
        assertEquals(ChordManager.ERROR_NONE, api.startChord(0));
        wifi(false);
        // Losing Wi-Fi during a start reports error 1000, and the node never gets a name.
        assertSent("onError;1000;");
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertNull(api.getServiceName());

        // Wi-Fi lost as a stop comes while the node is still starting: the stop still holds.
        wifi(true);
        assertEquals(ChordManager.ERROR_NONE, api.startChord(0));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // runOneTask runs only the next queued task, so the stop arrives before the rest of the
        // loss handling. A start afterwards still returns ERROR_NONE.
        shadowOf(Looper.getMainLooper()).runOneTask();
        api.stopChord();
        wifi(true);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(ChordManager.ERROR_NONE, api.startChord(0));
    }
}
