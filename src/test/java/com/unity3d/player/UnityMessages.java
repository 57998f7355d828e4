/*
 * Reads Robolectric's captured log for the tag "Unity" and keeps only the INFO entries, in the
 * order they were logged; each call rebuilds the list from everything logged so far.
 */
package com.unity3d.player;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The messages that the UnityPlayer stand-in logged, as "object.method(message)". */
public final class UnityMessages {
    private UnityMessages() {
    }

    public static List<String> all() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.type == android.util.Log.INFO) {
                messages.add(item.msg);
            }
        }
        return messages;
    }
}
