package com.zaltator;

import android.app.Activity;

/**
 * The Zaltator flow screen that ZaltatorManager opens for a purchase, a menu or a notification.
 */
public class PrimaryActivity extends Activity
{
}
