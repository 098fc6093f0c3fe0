/*
 * Edits the monthly plan: its size in MB, the day the month starts, and optionally the MB already
 * used. Sizes are stored in bytes, shifted left by 20 bits. Saving a valid plan sets
 * "Flow_User_INIT", which keeps FlowActivity from opening this screen again.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.util.Calendar;

/**
 * 套餐设置: the month's meal (MB), the day the month starts (1-31) and how much is used so far
 * (MB, counted from today on top of what the phone records).
 */
public class FlowMealSetting extends Activity implements View.OnClickListener {
	private EditText edit_meal;
	private EditText edit_flow_start_day;
	private EditText edit_used_flow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.flow_meal_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.flow_setting_flow_meal));
		edit_meal = (EditText) findViewById(R.id.edit_meal);
		edit_flow_start_day = (EditText) findViewById(R.id.edit_flow_start_day);
		edit_used_flow = (EditText) findViewById(R.id.edit_used_flow);
		findViewById(R.id.btn_flow_checked).setOnClickListener(this);
		long meal = Tools.getSprLong(this, "Flow_Month_Meal", 0);
		if (meal > 0)
			edit_meal.setText("" + (meal >> 20));
		// Start day defaults to 1 when none was stored.
		edit_flow_start_day.setText("" + Tools.getSprInt(this, "Flow_Month_Start_Day", 1));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_flow_checked:
			save();
			break;
		}
	}

	private void save() {
		String meal = edit_meal.getText().toString().trim();
		String day = edit_flow_start_day.getText().toString().trim();
		// Both required fields must be digits only, and the day must lie in 1..31. Otherwise
		// nothing is saved.
		if (TextUtils.isEmpty(meal) || TextUtils.isEmpty(day) || !TextUtils.isDigitsOnly(meal)
				|| !TextUtils.isDigitsOnly(day) || Integer.parseInt(day) < 1 || Integer.parseInt(day) > 31) {
			Toast.makeText(this, R.string.flow_not_setting, Toast.LENGTH_SHORT).show();
			return;
		}
		// 500 MB is stored as 500 << 20 = 524288000 bytes.
		Tools.saveSprLong(this, "Flow_Month_Meal", Long.parseLong(meal) << 20);
		Tools.saveSprInt(this, "Flow_Month_Start_Day", Integer.parseInt(day));
		String used = edit_used_flow.getText().toString().trim();
		// Used flow is optional; an empty or non-numeric value leaves the earlier figure and date
		// unchanged.
		if (!TextUtils.isEmpty(used) && TextUtils.isDigitsOnly(used)) {
			Calendar c = Calendar.getInstance();
			Tools.saveSprLong(this, "Flow_User_Old_Used_Flow", Long.parseLong(used) << 20);
			// Records today as year-month-day, with the month made 1-based, because Calendar.MONTH
			// counts from 0.
			Tools.saveSprStr(this, "Flow_Month_Add_Day", c.get(Calendar.YEAR) + "-"
					+ (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH));
		}
		Tools.saveSprBoolean(this, "Flow_User_INIT", true);
		Toast.makeText(this, R.string.flow_setting_flow_succ_lable, Toast.LENGTH_SHORT).show();
		finish();
	}
}
