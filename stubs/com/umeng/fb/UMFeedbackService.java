/*
 * Stand-in for the Umeng feedback SDK (com.umeng.fb.UMFeedbackService), an outside service that
 * is not rebuilt here. openUmengFeedbackSDK opens a plain feedback screen (FeedbackActivity) built
 * from the app's layout umeng_fb_send_feedback; sending calls the registered listener's
 * onSubmitFB and keeps the text and remarks on the phone. Nothing is sent to a server.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

import com.umeng.fb.util.FeedBackListener;

import java.util.HashMap;
import java.util.Map;

public class UMFeedbackService {
	static FeedBackListener listener;
	static Map<String, String> remarks = new HashMap<String, String>();

	/**
	 * Empty here, so no reply notice ever appears; the Umeng SDK checks for developer replies and
	 * shows one.
	 */
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void setFeedBackListener(FeedBackListener l) {
		listener = l;
	}

	public static void setRemarkMap(Map<String, String> map) {
		remarks = map == null ? new HashMap<String, String>() : map;
	}

	public static void openUmengFeedbackSDK(Context context) {
		Intent intent = new Intent(context, FeedbackActivity.class);
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
