/*
 * Tests SMSamsungGroupPlay against Robolectric's package manager and a fake state service that
 * stands in for Group Play's state service. setUp clears the SDK core singleton, gives Unity a
 * current activity and registers the fake binder. Tests then install the Group Play package,
 * initialize and start, and check the SDK version, the connection messages sent to Unity, the
 * launch result codes, the group status and the join and leave broadcasts. The fake's session flag
 * drives every answer that depends on a session.
 */
package com.sm.plugin.SamsungGroupPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.samsung.android.sdk.groupplay.SgpGroupPlay;
import com.samsung.groupcast.service.IGroupPlayState;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMSamsungGroupPlayTest {
    /**
     * Group Play's package. Initialize succeeds only once a package with this name is installed.
     */
    private static final String GP = "com.samsung.groupcast";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SMSamsungGroupPlay plugin = new SMSamsungGroupPlay();
    private final State state = new State();

    /**
     * Binder stub whose hasSession returns whatever a test sets in the flag.
     */
    static class State extends IGroupPlayState.Stub {
        boolean session;

        @Override
        public boolean hasSession() {
            return session;
        }
    }

    @Before
    public void setUp() throws Exception {
        // the core is a process-wide singleton: drop the one an earlier test made
        Field core = Class.forName("com.samsung.android.sdk.groupplay.SgroupplayCore").getDeclaredField("mGPSDK");
        // Nulling the static field makes the next Initialize build a new core instead of reusing
        // an earlier test's core.
        core.setAccessible(true);
        core.set(null, null);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        // Bind intents with the state service action, limited to the Group Play package, reach the
        // fake.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.samsung.groupcast.service.GroupPlayState").setPackage(GP),
                new ComponentName(GP, "State"), state);
    }

    private void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = GP;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Idling delivers the service connection after start.
     */
    private void startConnected() {
        install();
        assertTrue(plugin.Initialize());
        plugin.StartSgpGroupPlay();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the Wi-Fi address. The group status uses it to tell a host from a client.
     */
    private void wifiAddress(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void initializeNeedsGroupPlayAndThenGivesTheSdkVersion() {
        // Before Initialize the version is -1 and "".
        assertEquals(-1, plugin.GetVersionCode());
        assertEquals("", plugin.GetVersionName());
        assertFalse(plugin.Initialize());
        install();
        assertTrue(plugin.Initialize());
        assertEquals(1, plugin.GetVersionCode());
        assertEquals("1.0.0", plugin.GetVersionName());
    }

    @Test
    public void startBindsTheStateServiceAndTellsUnityOfConnectionChanges() {
        startConnected();
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(GP, "State"));
        shadowOf(Looper.getMainLooper()).idle();

        String m = "SMSamsungGroupPlay.ReceiveAndroidMessage";
        // Start sends Connected and the loss sends Disconnected. Another Connected follows after
        // the loss.
        assertEquals(List.of(m + "(Connected)", m + "(Disconnected)", m + "(Connected)"), UnityMessages.all());
    }

    @Test
    public void runGroupPlayLaunchesGroupPlayUnlessASessionRuns() {
        // Before start, RunGroupPlay returns -1.
        assertEquals(-1, plugin.RunGroupPlay());
        startConnected();
        // checkActivities(true) makes startActivity fail when nothing resolves, and RunGroupPlay
        // then returns 2.
        shadowOf(app).checkActivities(true);
        assertEquals(2, plugin.RunGroupPlay());

        // Once a Group Play activity handles SEND_GPSDK with the default category, the launch
        // succeeds with 1. The intent carries the game's package in
        // APPLICATION_INTERFACE_NEXT_ACTION.
        ComponentName launcher = new ComponentName(GP, GP + ".Launcher");
        IntentFilter filter = new IntentFilter("com.samsung.groupcast.action.SEND_GPSDK");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        assertEquals(1, plugin.RunGroupPlay());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName(), started.getStringExtra("APPLICATION_INTERFACE_NEXT_ACTION"));

        state.session = true;
        // While a session runs, RunGroupPlay returns 0 and starts nothing.
        assertEquals(0, plugin.RunGroupPlay());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sessionAndStatusFollowTheServiceAndTheWifiAddress() throws Exception {
        assertEquals(-1, plugin.GetGroupStatus());
        install();
        plugin.Initialize();
        plugin.StartSgpGroupPlay();
        // Right after start the status is unknown. After the looper delivers the binding it
        // becomes no session.
        assertEquals(SgpGroupPlay.STATUS_UNKNOWN, plugin.GetGroupStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plugin.IsGroupPlayHasSession());
        assertEquals(SgpGroupPlay.STATUS_NO_SESSION, plugin.GetGroupStatus());

        state.session = true;
        assertTrue(plugin.IsGroupPlayHasSession());
        assertEquals(SgpGroupPlay.STATUS_HAS_SESSION_AS_HOST, plugin.GetGroupStatus());
        wifiAddress("192.168.43.1");
        assertEquals(SgpGroupPlay.STATUS_HAS_SESSION_AS_HOST, plugin.GetGroupStatus());
        wifiAddress("192.168.43.20");
        assertEquals(SgpGroupPlay.STATUS_HAS_SESSION_AS_CLIENT, plugin.GetGroupStatus());
    }

    @Test
    public void participantInfoIsBroadcastToGroupPlayOnlyDuringASession() {
        startConnected();
        plugin.SendParticipantInfo(true);
        // Without a session nothing is broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        state.session = true;
        plugin.SendParticipantInfo(true);
        plugin.SendParticipantInfo(false);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // One broadcast per call, joined then left, each aimed at the Group Play package and
        // naming the game's package.
        assertEquals(2, sent.size());
        assertEquals("GROUPPLAY GAMER JOINED", sent.get(0).getAction());
        assertEquals("GROUPPLAY GAMER LEFT", sent.get(1).getAction());
        assertEquals(GP, sent.get(1).getPackage());
        assertEquals(app.getPackageName(), sent.get(1).getStringExtra("GAME NAME"));
    }
}
