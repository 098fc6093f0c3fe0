/*
 * Shows an update prompt with the intro text and version taken from the intent. OK starts an
 * AppDownload of apkName and closes; Cancel just closes. Each time it opens, it saves the current
 * day of the month under "showupdate".
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.tool.AppDownload;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.util.Date;

/**
 * @description : 更新提示框
 */
public class UpdateDialogActivity extends Activity implements OnClickListener {

	private String version;
	private String apkName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.updatedialog);

		version = this.getIntent().getStringExtra("version");
		apkName = this.getIntent().getStringExtra("apkName");
		String intro = this.getIntent().getStringExtra("intro");
		TextView tv_dialog_content = (TextView) findViewById(R.id.tv_dialog_content);
		TextView tv_app_version = (TextView) findViewById(R.id.tv_app_version);
		View btn_dialog_ok = findViewById(R.id.btn_dialog_ok);
		View btn_dialog_cancel = findViewById(R.id.btn_dialog_cancel);

		// Missing extras or views leave the layout's default text in place.
		if (tv_dialog_content != null && intro != null) {
			tv_dialog_content.setText(intro);
		}

		if (tv_app_version != null && version != null) {
			tv_app_version.setText(version);
		}

		btn_dialog_cancel.setOnClickListener(this);
		btn_dialog_ok.setOnClickListener(this);

		Date date = new Date();
		// Date.getDate gives only the day of the month (1–31), so the saved value does not tell
		// apart the same day in different months.
		int curDay = date.getDate();
		Tools.saveSprInt(getApplicationContext(), "showupdate", curDay);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dialog_cancel:
			this.finish();
			break;

		case R.id.btn_dialog_ok:
			try {
				// The download is named after the app name plus "_" plus the version. Any
				// exception from starting it is swallowed, and the dialog closes either way.
				new AppDownload(getApplicationContext(), getString(R.string.app_name) + "_" + version).execute(apkName);
			} catch (Exception e) {
			}
			this.finish();
			break;
		default:
			break;
		}

	}
}
