package com.zaltator;

/** Definition of the Zaltator common access constants.
 *  Use these constants when you wish to request specific permissions.
 */
public final class Manifest {
	
	public Manifest() {	}

	/**
	 * Lowercase name follows the Android Manifest.permission style.
	 */
	public static final class permission {

        /**
         * used for receiving notifications from the Google Cloud Messaging.
         */
		public static final String C2D_MESSAGE = "com.lanmeto.bfg.permission.C2D_MESSAGE";
	}
}
