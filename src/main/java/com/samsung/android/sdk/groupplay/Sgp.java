package com.samsung.android.sdk.groupplay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Initializes the Group Play SDK; {@link SgpGroupPlay} can be used after {@link #initialize(Context)}.
 */
public class Sgp {
	private static final String TAG = Sgp.class.getName();

	private static final int VERSION_CODE = 1;
	private static final String VERSION_NAME = "1.0.0";

	/**
	 * These are static, so one successful initialize is shared by every Sgp instance.
	 */
	static boolean bSgpInit = false;
	static Context mContext;

	/**
	 * Keeps the context and completes initialization when Group Play is installed.
	 *
	 * @throws	SsdkUnsupportedException	when Group Play is not installed.
	 */
	public void initialize(Context context) throws SsdkUnsupportedException {
		Log.d(TAG, "[initialize]");
		try {
			// This only checks that the package exists. NameNotFoundException means Group Play is
			// absent.
			context.getPackageManager().getPackageInfo(SgroupplayCore.GP_PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "[initialize] Group Play is not installed");
			throw new SsdkUnsupportedException("Group Play is not installed");
		}
		// These are set only after the check passes, so a failed initialize leaves the earlier
		// context and flag as they were.
		mContext = context;
		bSgpInit = true;
	}

	public int getVersionCode() {
		return VERSION_CODE;
	}

	public String getVersionName() {
		return VERSION_NAME;
	}
}
