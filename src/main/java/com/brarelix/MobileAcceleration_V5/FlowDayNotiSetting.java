/*
 * Edits the daily flow warning: a switch and a whole number of MB, both kept in preferences. The
 * screen loads the stored values in onCreate and saves them only when the confirm button gets a
 * valid number, then closes. Back discards any changes.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.tool.Tools;

/**
 * 日流量预警: the switch and the MB a day past which WorkService warns.
 */
public class FlowDayNotiSetting extends Activity implements View.OnClickListener {
	private CheckBox cb_flow_day_noti;
	private EditText edit_flow_day_noti_value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.flow_day_noti_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.flow_setting_flow_day_noti_value));
		cb_flow_day_noti = (CheckBox) findViewById(R.id.cb_flow_day_noti);
		edit_flow_day_noti_value = (EditText) findViewById(R.id.edit_flow_day_noti_value);
		findViewById(R.id.btn_flow_checked).setOnClickListener(this);
		cb_flow_day_noti.setChecked(Tools.getSprBoolean(this, "Flow_Day_Noti_Switch", false));
		// 0 is the default and means no value was stored, so the box is left empty instead of
		// showing "0".
		int value = Tools.getSprInt(this, "Flow_Day_Noti_Value", 0);
		if (value > 0)
			edit_flow_day_noti_value.setText("" + value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_flow_checked:
			String value = edit_flow_day_noti_value.getText().toString().trim();
			// isDigitsOnly rejects signs, decimals and spaces. In that case a toast is shown and
			// nothing is saved, not even the switch.
			if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
				Toast.makeText(this, R.string.flow_not_setting, Toast.LENGTH_SHORT).show();
				return;
			}
			Tools.saveSprInt(this, "Flow_Day_Noti_Value", Integer.parseInt(value));
			Tools.saveSprBoolean(this, "Flow_Day_Noti_Switch", cb_flow_day_noti.isChecked());
			finish();
			break;
		}
	}
}
