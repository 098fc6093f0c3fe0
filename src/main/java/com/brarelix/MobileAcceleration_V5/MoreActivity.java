/*
 * Runs the "more" screen, which sets up a custom title bar, shows the app's version name and wires
 * four buttons to Umeng feedback, a manual update check, the app market page and an about screen.
 * On creation it starts a silent Umeng update check. Its listener sets haveNewVersion and posts an
 * empty message to mHandler, which shows or hides the new-version marker. Pressing the update
 * button installs a different listener that reports the result with a dialog or a toast instead.
 * The feedback screen calls back into onSubmitFB, which sends the checked feedback categories as
 * remarks. onResume and onPause report the session to MobclickAgent.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MoreActivity extends Activity implements OnClickListener, FeedBackListener {
	/**
	 * The message sent to mHandler carries no data, so this flag must be set before
	 * sendEmptyMessage; the handler reads it to pick the marker's visibility.
	 */
	private boolean haveNewVersion = false;// 标示有没有新版本       
	/**
	 * Handler() binds to the looper of the thread that builds the activity, which is the main
	 * thread, so handleMessage may touch views even when the update result arrives on another
	 * thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			try{
				if(haveNewVersion)
					iv_new_app.setVisibility(View.VISIBLE);
				else
					iv_new_app.setVisibility(View.GONE);
			}catch(Exception e){}
		};
	};
	private View iv_new_app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires the theme to be set before super.onCreate and requestWindowFeature
		// before setContentView; the custom title layout can only be applied with setFeatureInt
		// after the content view exists.
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_more);
		MobclickAgent.onEvent(getApplicationContext(), "moreopen");  
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);

		// With auto popup off, the check shows no dialog of its own and its result reaches only
		// the listener.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				// Only status 0 (update) and status 1 (no update) post a message, so any other
				// status leaves the marker as it was.
				switch (updateStatus) {
				case 0: // has update 
					haveNewVersion = true;
					mHandler.sendEmptyMessage(0);
					break;
				case 1: // has no update
					 haveNewVersion = false;
					 mHandler.sendEmptyMessage(0);
					break;
				}
			}
		});

		// 设置标题栏
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreActivity.this.finish();
			}
		});
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.more));
		TextView tv_app_vname = (TextView) findViewById(R.id.tv_app_vname);
		String appVersion =  Tools.getAppVersionName(this);
		tv_app_vname.setText(appVersion);
		// Must be assigned before any message reaches mHandler, because handleMessage dereferences
		// it.
		iv_new_app = findViewById(R.id.iv_new_app);
		View btn_feedback = findViewById(R.id.btn_feedback);
		btn_feedback.setOnClickListener(this);

		View btn_update = findViewById(R.id.btn_update);
		btn_update.setOnClickListener(this);

		View btn_appcommon = findViewById(R.id.btn_appcommon);
		btn_appcommon.setOnClickListener(this);

		View btn_about = findViewById(R.id.btn_about);
		btn_about.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		// the update agent keeps its listener; drop this screen's
		UmengUpdateAgent.setUpdateListener(null);
		super.onDestroy();
	}

	/**
	 * 用户反馈
	 * 
	 */
	private void toUmengFeedBack() {
		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.NotificationBar);
		UMFeedbackService.setFeedBackListener(this);
		UMFeedbackService.openUmengFeedbackSDK(this);
	}

	/**
	 * 检查更新
	 */
	private void toUmengUpdate() {
		// 不限于wifi下更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// 检查更新
		UmengUpdateAgent.update(this);
		// 关闭自动弹出更新提醒框
		UmengUpdateAgent.setUpdateAutoPopup(false);
		// This replaces the silent listener registered in onCreate, so results from then on
		// produce a dialog or a toast rather than the marker.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			/**
			 * onUpdateReturned updateStatus 对应如下 
			 * 0: update_has 
			 * 1: update_none 
			 * 2: update_only_wifi 
			 * 3: update_timeout
			 */
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(MoreActivity.this,
							updateInfo);
					break;
				case 1: // has no update
					Toast.makeText(MoreActivity.this,
							getString(R.string.update_no), Toast.LENGTH_SHORT)
							.show();
					break;
				case 2: // none wifi
					Toast.makeText(MoreActivity.this,
							getString(R.string.update_wifi), Toast.LENGTH_SHORT)
							.show();
					break;
				case 3: // time out
					Toast.makeText(MoreActivity.this,
							getString(R.string.update_timeout),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
	}
	
	/**
	 * 转向应用市场
	 */
	private void toAppMarket(){
		try{
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id="+getPackageName()));
			startActivity(intent);
		}catch(Exception e){
			
		}
	}
	private void toAboutUs(){
		Intent intent = new Intent(this,AboutUs.class);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		// Only these four ids are registered with this listener, so any other id falls through and
		// does nothing.
		switch (v.getId()) {
		case R.id.btn_feedback:
			toUmengFeedBack();
			break;
		case R.id.btn_update:
			toUmengUpdate();
			break;
		case R.id.btn_appcommon:
			toAppMarket();
			break;
		case R.id.btn_about:
			toAboutUs();
			break;
		}
		
	}
	/**
	 * 建议中包含类别
	 */
	@Override
	public void onSubmitFB(Activity activity) {
		// The seven checkboxes are looked up in the feedback activity passed in, not in this
		// screen, and each is dereferenced, so that activity's layout must contain every fbq id.
		ArrayList<CheckBox> cbList = new ArrayList<CheckBox>();
		Map<String, String> map = new HashMap<String, String>();
		CheckBox cb1 = (CheckBox) activity.findViewById(R.id.fbq_1);
		CheckBox cb2 = (CheckBox) activity.findViewById(R.id.fbq_2);
		CheckBox cb3 = (CheckBox) activity.findViewById(R.id.fbq_3);
		CheckBox cb4 = (CheckBox) activity.findViewById(R.id.fbq_4);
		CheckBox cb5 = (CheckBox) activity.findViewById(R.id.fbq_5);
		CheckBox cb6 = (CheckBox) activity.findViewById(R.id.fbq_6);
		CheckBox cb7 = (CheckBox) activity.findViewById(R.id.fbq_7);
		cbList.add(cb1);
		cbList.add(cb2);
		cbList.add(cb3);
		cbList.add(cb4);
		cbList.add(cb5);
		cbList.add(cb6);
		cbList.add(cb7);
		for(CheckBox cb:cbList){
			if(cb.isChecked()){
				// The key is the checkbox id as a decimal string and the value is its label, so an
				// id of 42 gives the key "42"; unchecked boxes are left out, and if none are
				// checked an empty map is sent.
				map.put(""+cb.getId(), cb.getText().toString());
			}
		}
		UMFeedbackService.setRemarkMap(map);
	}
	
	/**
	 * Left empty, so nothing is restored into the feedback form when it is reset.
	 */
	@Override
	public void onResetFB(Activity arg0, Map<String, String> arg1,
			Map<String, String> arg2) {
		
	}
	@Override
	protected void onResume() {	
		super.onResume();		
		// MobclickAgent.onResume and onPause must be called as a pair for Umeng to measure how
		// long the screen was shown.
		MobclickAgent.onResume(this);	
	}	
	@Override
	protected void onPause() {	
		super.onPause();		
		MobclickAgent.onPause(this);		
	}	
}
