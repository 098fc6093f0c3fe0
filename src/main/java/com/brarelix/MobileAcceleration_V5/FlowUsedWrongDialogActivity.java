/*
 * Dialog-style screen shown after a traffic limit is passed. The boolean extra FLOW_WRONG_TYPE
 * picks the day message when true; when false or absent it picks the month message. Cancel just
 * closes the screen; OK switches mobile data off through Tools and then closes.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.tool.Tools;

/**
 * 当流量超出提醒之后，提示用户，或者关闭移动网络或者继续使用
 */
public class FlowUsedWrongDialogActivity extends Activity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The title must be dropped before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.flowusedwrongdialog);
		//intent里面放BOOLEAN值(true：日流量超出通知，false：月流量超出通知)
		boolean dayExceeded = getIntent().getBooleanExtra("FLOW_WRONG_TYPE", false);
		
		TextView tv_dialog_content = (TextView)findViewById(R.id.tv_dialog_content);
		View btn_dialog_ok = findViewById(R.id.btn_dialog_ok);
		View btn_dialog_cancel = findViewById(R.id.btn_dialog_cancel);
		
		if(tv_dialog_content!=null){//如果tv_dialog_content不空
			if(dayExceeded){
				tv_dialog_content.setText(getString(R.string.flow_day_execed_lable));
			}else{
				tv_dialog_content.setText(getString(R.string.flow_month_execed_lable));
			}
		}
		
		btn_dialog_cancel.setOnClickListener(this);
		btn_dialog_ok.setOnClickListener(this);
		//布局控件初始化完毕
	}

	//关闭数据链接，关闭该弹出框
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_dialog_cancel://取消按钮
				finish();
				break;
			case R.id.btn_dialog_ok://关闭移动网络并且退出提示框
				// Data is switched off first, and only then does the screen close.
				Tools.setMobileDataEnabled(getApplicationContext(), false);
				finish();
				break;
		}
	}
	
}
