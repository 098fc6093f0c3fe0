/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), an outside service
 * that is not rebuilt here. It sends nothing anywhere; events are only logged, and online
 * configuration is never fetched, so every config parameter reads as absent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String event) {
		Log.d(TAG, "event " + event);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/** No online configuration server is reached: nothing is configured. */
	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
