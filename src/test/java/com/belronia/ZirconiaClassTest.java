/*
 * Checks ZirconiaClass licence checks on a MainIGActivity host, reading each outcome from its
 * error code, its working flag and the last Unity message. One test compares a check that
 * completes before returning with one that finishes on another thread. The other runs the local
 * check before and after a licence file exists in the app's files directory.
 */
package com.belronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.samsung.zirconia.Zirconia;
import com.selnolia.MainIGActivity;
import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZirconiaClassTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own host activity.
     */
    private final Activity activity = Robolectric.buildActivity(MainIGActivity.class).setup().get();

    private String lastMessage() {
        List<String> messages = UnityMessages.all();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void checkEndsInvalidWithAndWithoutThread() throws Exception {
        ZirconiaClass licence = new ZirconiaClass(activity, "Listener");
        // With the second argument true the check is complete on return, so its message and error
        // code can be read at once.
        licence.CheckLicense(false, true);
        assertEquals("Listener.OnLicenseChecked(0)", lastMessage());
        assertEquals(Zirconia.ERROR_SERVER_REFUSED, licence.GetError());
        assertFalse(licence.IsWorking());

        int before = UnityMessages.all().size();
        // With false the check is still running on return. The loop waits up to 500 × 10 ms,
        // idling the looper, and expects exactly one new message.
        licence.CheckLicense(false, false);
        assertTrue(licence.IsWorking());
        for (int i = 0; i < 500 && licence.IsWorking(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(licence.IsWorking());
        assertEquals(before + 1, UnityMessages.all().size());
        assertEquals("Listener.OnLicenseChecked(0)", lastMessage());
    }

    @Test
    public void localCheckSaysWhyAndDeleteAnswersAsTheStoreSays() throws Exception {
        ZirconiaClass licence = new ZirconiaClass(activity, "Listener");
        licence.CheckLicense(true, true);
        // With no licence file the local check reports ERROR_NO_LICENSE, and delete has nothing to
        // remove.
        assertEquals(Zirconia.ERROR_NO_LICENSE, licence.GetError());
        assertFalse(licence.DeleteLicense());

        // An empty licence file exists but is invalid. Delete removes it once and then returns
        // false.
        assertTrue(new File(activity.getFilesDir(), Zirconia.LICENSE_FILE).createNewFile());
        licence.CheckLicense(true, true);
        assertEquals("Listener.OnLicenseChecked(0)", lastMessage());
        assertEquals(Zirconia.ERROR_LICENSE_INVALID, licence.GetError());
        assertTrue(licence.DeleteLicense());
        assertFalse(licence.DeleteLicense());
    }
}
