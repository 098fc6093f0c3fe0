/*
 * Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent), an outside service that
 * is not rebuilt here. It asks no server: every check ends as the SDK's timeout, status 3, which
 * reaches the listener set at the time the answer is delivered (on the main thread, as the SDK's
 * own answers arrive after the caller has set its listener).
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	public static final int STATUS_TIMEOUT = 3;

	private static UmengUpdateListener listener;
	/**
	 * Never read here, unlike the Umeng SDK, where they set auto-popup of its update dialog and
	 * Wi-Fi-only checking.
	 */
	private static boolean autoPopup = true;
	private static boolean onlyWifi = true;

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void setUpdateOnlyWifi(boolean wifi) {
		onlyWifi = wifi;
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onUpdateReturned(STATUS_TIMEOUT, null);
			}
		});
	}

	/** Only reached for status 0, which this stand-in never reports. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
