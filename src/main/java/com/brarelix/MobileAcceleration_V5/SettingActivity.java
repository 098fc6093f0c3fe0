/*
 * Settings screen built around stored preferences. Four check boxes mirror boolean preferences
 * through bind(), and the tag on each box carries the key that onCheckedChanged writes back. The
 * floating-ball and blow boxes instead reflect whether their services are running; they are
 * refreshed in onResume and start or stop those services on click. The auto-acceleration interval
 * is one int preference that is matched against the parallel INTERVAL arrays; a dialog picks it
 * and applyInterval reschedules. A second dialog lists user apps for the white list, stored as one
 * preference per package.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置: auto acceleration and its interval, the notifications, the floating ball and its sound,
 * shake-to-blow and the white list of apps that cleaning keeps.
 */
public class SettingActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Parallel arrays: index i joins the stored value INTERVALS[i] with its dialog row, check box
	 * and label. 0 means off, 30 is the minutes case, and 1, 3 and 6 are the other steps, as
	 * applyInterval's branches show.
	 */
	static final int[] INTERVALS = { 0, 30, 1, 3, 6 };
	static final int[] INTERVAL_ROWS = { R.id.layout_dialog_acceleration_0_h,
			R.id.layout_dialog_acceleration_30_m, R.id.layout_dialog_acceleration_1_h,
			R.id.layout_dialog_acceleration_3_h, R.id.layout_dialog_acceleration_6_h };
	static final int[] INTERVAL_BOXES = { R.id.cb_dialog_acceleration_0_h,
			R.id.cb_dialog_acceleration_30_m, R.id.cb_dialog_acceleration_1_h,
			R.id.cb_dialog_acceleration_3_h, R.id.cb_dialog_acceleration_6_h };
	static final int[] INTERVAL_TEXTS = { R.string.autoaccelerat_off, R.string.autoaccelerat_30_min,
			R.string.autoaccelerat_1_hour, R.string.autoaccelerat_3_hour, R.string.autoaccelerat_6_hour };

	private TextView tv_autoacceleration_value;
	private CheckBox checkbox_float_desktop;
	private CheckBox checkbox_blow;
	Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.setting));

		tv_autoacceleration_value = (TextView) findViewById(R.id.tv_autoacceleration_value);
		// the whole interval row opens the dialog
		((View) tv_autoacceleration_value.getParent()).setOnClickListener(this);
		findViewById(R.id.btn_whitelist).setOnClickListener(this);
		// Keys and defaults must match those read elsewhere; for example, WorkService reads
		// "b_switch_of_uninstall_noti" with the default true.
		bind(R.id.checkbox_noti, "show_acceleration_noti", false);
		bind(R.id.checkbox_nosignal_noti, "b_notify_no_signal", true);
		bind(R.id.checkbox_unused_app_noti, "b_switch_of_uninstall_noti", true);
		bind(R.id.checkbox_float_sound, "sound_float", true);
		checkbox_float_desktop = (CheckBox) findViewById(R.id.checkbox_float_desktop);
		checkbox_blow = (CheckBox) findViewById(R.id.checkbox_blow);
		// These two use click listeners, not check-change listeners, so the setChecked calls in
		// onResume never start or stop a service.
		checkbox_float_desktop.setOnClickListener(this);
		checkbox_blow.setOnClickListener(this);
	}

	private void bind(int id, String key, boolean def) {
		CheckBox cb = (CheckBox) findViewById(id);
		// The tag carries the preference key that onCheckedChanged saves under.
		cb.setTag(key);
		cb.setChecked(Tools.getSprBoolean(this, key, def));
		cb.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		showInterval();
		// The box follows whether the service is running, not a stored flag.
		checkbox_float_desktop.setChecked(Tools.isServiceRunning(this, FloatAccelerateService.class.getName()));
		checkbox_blow.setChecked(Tools.isServiceRunning(this, BlowService.class.getName()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void showInterval() {
		// Uses 3 when nothing is stored.
		int value = Tools.getSprInt(this, "auto_acceleration_value", 3);
		// A stored value that is not in INTERVALS leaves the text unchanged.
		for (int i = 0; i < INTERVALS.length; i++)
			if (INTERVALS[i] == value)
				tv_autoacceleration_value.setText(INTERVAL_TEXTS[i]);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Tools.saveSprBoolean(this, (String) buttonView.getTag(), isChecked);
	}

	@Override
	public void onClick(View v) {
		// The interval row has no id case in the switch, so it is matched by identity before the
		// switch.
		if (v == tv_autoacceleration_value.getParent()) {
			showIntervalDialog();
			return;
		}
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_whitelist:
			showWhiteList();
			break;
		case R.id.checkbox_float_desktop:
			Intent ball = new Intent(this, FloatAccelerateService.class);
			if (checkbox_float_desktop.isChecked())
				startService(ball);
			else
				stopService(ball);
			break;
		case R.id.checkbox_blow:
			// Set true on every click of the blow box, whether it is turned on or off.
			Tools.saveSprBoolean(this, "Blow_main_guide", true);
			Intent blow = new Intent(this, BlowService.class);
			if (checkbox_blow.isChecked())
				startService(blow);
			else
				stopService(blow);
			break;
		}
	}

	/** Saves the chosen interval and applies it at once, as MainActivity does on a start. */
	void applyInterval(int value) {
		Tools.saveSprInt(this, "auto_acceleration_value", value);
		// The previous schedule is stopped before a new one is set; for 0, nothing is restarted.
		Tools.stopAutoAccelerate(this);
		// 30 is passed as the third argument and the other values as the second; for example, 3
		// calls startAutoAccelerate(this, 3, 0).
		if (value == 30)
			Tools.startAutoAccelerate(this, 0, value);
		else if (value != 0)
			Tools.startAutoAccelerate(this, value, 0);
		showInterval();
	}

	private void showIntervalDialog() {
		mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.selectaccelerationdialog);
		int current = Tools.getSprInt(this, "auto_acceleration_value", 3);
		for (int i = 0; i < INTERVALS.length; i++) {
			// A final copy for the listener; each row and its box share one listener.
			final int value = INTERVALS[i];
			((CheckBox) mDialog.findViewById(INTERVAL_BOXES[i])).setChecked(value == current);
			View.OnClickListener pick = new View.OnClickListener() {
				public void onClick(View v) {
					applyInterval(value);
					mDialog.dismiss();
				}
			};
			mDialog.findViewById(INTERVAL_ROWS[i]).setOnClickListener(pick);
			// The box gets the same listener, so clicking it saves and closes instead of only
			// toggling it.
			mDialog.findViewById(INTERVAL_BOXES[i]).setOnClickListener(pick);
		}
		mDialog.show();
	}

	/** User apps with a check mark each; a checked app is saved as package -> "1" and kept. */
	private void showWhiteList() {
		final PackageManager pm = getPackageManager();
		final List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo info : pm.getInstalledApplications(0))
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !info.packageName.equals(getPackageName()))
				apps.add(info);
		mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.whitelist);
		((TextView) mDialog.findViewById(R.id.whitelist_appcount)).setText(getString(R.string.white_list)
				+ " (" + apps.size() + ")");
		((ListView) mDialog.findViewById(R.id.whitelist_list)).setAdapter(new BaseAdapter() {
			public int getCount() {
				return apps.size();
			}

			public Object getItem(int position) {
				return apps.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.whitelistitem, parent, false);
				final ApplicationInfo info = apps.get(position);
				((ImageView) view.findViewById(R.id.uninstall_icon)).setImageDrawable(info.loadIcon(pm));
				((TextView) view.findViewById(R.id.uninstall_label)).setText(info.loadLabel(pm));
				CheckBox cb = (CheckBox) view.findViewById(R.id.whitelist_item_cb);
				// Detached before setChecked, so rebinding a recycled row does not save the
				// previous package's state.
				cb.setOnCheckedChangeListener(null);
				// A missing preference reads as "0", which means not white-listed.
				cb.setChecked("1".equals(Tools.getSprStr(SettingActivity.this, info.packageName, "0")));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton b, boolean checked) {
						Tools.saveSprStr(SettingActivity.this, info.packageName, checked ? "1" : "0");
					}
				});
				return view;
			}
		});
		mDialog.show();
	}
}
