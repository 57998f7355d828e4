// Stand-in for the Android support library's android.support.v4.content.WakefulBroadcastReceiver
// (the library is not on the build): the receiver base class; no wake lock member is called.
package android.support.v4.content;

import android.content.BroadcastReceiver;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
