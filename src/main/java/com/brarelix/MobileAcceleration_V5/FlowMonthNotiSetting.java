/*
 * Edits the monthly flow warning: a switch and a percentage of the plan, from 0 to 100, chosen on
 * a seek bar. Values load in onCreate, the label follows the bar as it moves, and both are saved
 * only on confirm. Back discards them.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.tool.Tools;

/**
 * 月流量预警: the switch and the share (%) of the meal past which WorkService warns. Started
 * "from result", it returns to MainResultActivity, which says when the switch is on.
 */
public class FlowMonthNotiSetting extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private CheckBox cb_flow_month_noti_switch;
	private SeekBar seekbar_flow_month_noti;
	private TextView tv_flow_month_noti_prc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.flow_month_noti_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.flow_setting_flow_month_noti_lable));
		cb_flow_month_noti_switch = (CheckBox) findViewById(R.id.cb_flow_month_noti_switch);
		seekbar_flow_month_noti = (SeekBar) findViewById(R.id.seekbar_flow_month_noti);
		tv_flow_month_noti_prc = (TextView) findViewById(R.id.tv_flow_month_noti_prc);
		findViewById(R.id.btn_flow_checked).setOnClickListener(this);
		// The maximum is set before setProgress below, so stored values up to 100 are not clipped.
		seekbar_flow_month_noti.setMax(100);
		seekbar_flow_month_noti.setOnSeekBarChangeListener(this);
		cb_flow_month_noti_switch.setChecked(Tools.getSprBoolean(this, "Flow_Month_Noti_Switch", false));
		// With no stored value, the bar starts at 80%.
		seekbar_flow_month_noti.setProgress(Tools.getSprInt(this, "Flow_Month_Noti_Value", 80));
		// Sets the label directly as well, so it is right even if setProgress changes nothing and
		// no progress callback runs.
		tv_flow_month_noti_prc.setText(seekbar_flow_month_noti.getProgress() + "%");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_flow_checked:
			Tools.saveSprInt(this, "Flow_Month_Noti_Value", seekbar_flow_month_noti.getProgress());
			Tools.saveSprBoolean(this, "Flow_Month_Noti_Switch", cb_flow_month_noti_switch.isChecked());
			finish();
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Updates only the label; the value is stored just on confirm.
		tv_flow_month_noti_prc.setText(progress + "%");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
