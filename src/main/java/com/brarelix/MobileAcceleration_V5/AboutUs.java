/*
 * Shows the about screen: a custom title bar whose back button finishes the activity, the app's
 * version name from Tools, and two buttons that each open a fixed web page through an ACTION_VIEW
 * intent. Analytics sessions are reported to UMeng in onResume and onPause.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.umeng.analytics.MobclickAgent;

public class AboutUs extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, and the custom title feature is requested
		// before setContentView because window features must be set before content is added; the
		// title layout is installed only after the content view.
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_aboutus);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);

		// 返回按钮
		View btn_back = findViewById(R.id.btn_back);
		// The back button belongs to the shared title layout and is made visible explicitly on
		// this screen.
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AboutUs.this.finish();
			}
		});
		// 标题
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.about));
		// 版本名称
		String appVersion = Tools.getAppVersionName(this);
		TextView tv_appvname = (TextView) findViewById(R.id.tv_appvname);
		tv_appvname.setText(appVersion);
		// 点击进入官方微博
		View btn_tosinaweibo = findViewById(R.id.btn_tosinaweibo);
		View btn_totencentweibo = findViewById(R.id.btn_totencentweibo);
		btn_tosinaweibo.setOnClickListener(this);
		btn_totencentweibo.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		Uri uri = null;
		// Both web buttons share this listener and are told apart by view id; any other id does
		// nothing.
		switch (v.getId()) {
		case R.id.btn_tosinaweibo: {
			uri = Uri.parse("http://sinaweibo.example/u/company");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
			break;
		case R.id.btn_totencentweibo: {
			uri = Uri.parse("http://tencentweibo.example/company");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // UMeng
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // UMeng
	}

}
