/*
 * Host activity contract that Adapter checks before forwarding any SDK call.
 */
package com.zaltator.unity.adapter;

import android.content.Intent;

public interface IZaltatorUnityActivity {
    void setRegistrationFlag(boolean registered);
    Intent getNotificationData();
}
