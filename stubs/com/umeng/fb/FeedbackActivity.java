/*
 * Stand-in for the Umeng feedback SDK's send screen. It shows the app's layout
 * umeng_fb_send_feedback (a text field umeng_fb_content, the fbq_* check boxes and a send button
 * umeng_fb_submit); on send it calls the listener's onSubmitFB, then keeps the text and the remark
 * map in the preferences file "umeng_feedback" instead of sending them.
 */
package com.umeng.fb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public class FeedbackActivity extends Activity {
	private int id(String type, String name) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(id("layout", "umeng_fb_send_feedback"));
		findViewById(id("id", "umeng_fb_submit")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
	}

	void send() {
		EditText content = (EditText) findViewById(id("id", "umeng_fb_content"));
		String text = content.getText().toString().trim();
		if (TextUtils.isEmpty(text))
			return;
		if (UMFeedbackService.listener != null)
			UMFeedbackService.listener.onSubmitFB(this);
		SharedPreferences sp = getSharedPreferences("umeng_feedback", MODE_PRIVATE);
		int n = sp.getInt("count", 0) + 1;
		sp.edit().putInt("count", n).putString("text" + n, text)
				.putString("remark" + n, new JSONObject(UMFeedbackService.remarks).toString()).commit();
		finish();
	}
}
