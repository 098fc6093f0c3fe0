/*
 * Stand-in for the Umeng feedback SDK's listener (com.umeng.fb.util.FeedBackListener).
 */
package com.umeng.fb.util;

import android.app.Activity;

import java.util.Map;

public interface FeedBackListener {
	void onSubmitFB(Activity activity);

	void onResetFB(Activity activity, Map<String, String> contact, Map<String, String> remark);
}
