/*
 * Shows one of four panels for the floating menu, picked by the "view_type" extra, and wires only
 * that panel. The more panel maps each child button's index to a system setting and refreshes the
 * highlighted states after every tap. The sound panel writes the ring volume straight from its
 * seek bar. The apps panel lists launchable recently used packages in a grid. The float panel
 * starts or stops FloatAccelerateService and stores the "sound_float" preference.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating menu's second panels, one per "view_type": 100 more switches (airplane mode,
 * auto-rotate, bluetooth, GPS, sync), 101 ring volume, 103 recently used apps, 104 the floating
 * ball and its sound.
 */
public class FloatMenuSetActivity extends Activity implements View.OnClickListener {
	static final int TYPE_MORE = 100, TYPE_SOUND = 101, TYPE_APPS = 103, TYPE_FLOAT = 104;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.float_set_menu);
		// A missing extra opens the more panel.
		int type = getIntent().getIntExtra("view_type", TYPE_MORE);
		int[] panels = { R.id.flayout_more_set, R.id.flayout_sound_set, R.id.flayout_usedapp, R.id.flayout_setting };
		int[] types = { TYPE_MORE, TYPE_SOUND, TYPE_APPS, TYPE_FLOAT };
		// panels and types are parallel arrays: the panel at index i is visible only when types[i]
		// matches, so any other value hides all four.
		for (int i = 0; i < panels.length; i++)
			findViewById(panels[i]).setVisibility(types[i] == type ? View.VISIBLE : View.GONE);
		findViewById(R.id.iv_float_set_back).setOnClickListener(this);
		switch (type) {
		case TYPE_MORE:
			ViewGroup more = (ViewGroup) findViewById(R.id.layout_more_set);
			// Every child shares this activity's onClick, which tells them apart by child index,
			// not by view id.
			for (int i = 0; i < more.getChildCount(); i++)
				more.getChildAt(i).setOnClickListener(this);
			showMore();
			break;
		case TYPE_SOUND:
			final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			SeekBar bar = (SeekBar) findViewById(R.id.sound_seekbar);
			bar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_RING));
			bar.setProgress(am.getStreamVolume(AudioManager.STREAM_RING));
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
					// Only user drags change the volume, so the setProgress made during setup does
					// not write it back.
					if (fromUser)
						am.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
				}

				public void onStartTrackingTouch(SeekBar s) {
				}

				public void onStopTrackingTouch(SeekBar s) {
				}
			});
			break;
		case TYPE_APPS:
			showUsedApps();
			break;
		case TYPE_FLOAT:
			CheckBox ball = (CheckBox) findViewById(R.id.checkbox_float_setting);
			ball.setChecked(Tools.isServiceRunning(this, FloatAccelerateService.class.getName()));
			// Listening for clicks, not checked changes, keeps the setChecked made during setup
			// from starting or stopping the service.
			ball.setOnClickListener(this);
			CheckBox sound = (CheckBox) findViewById(R.id.checkbox_float_sound);
			sound.setChecked(Tools.getSprBoolean(this, "sound_float", true));
			// Registered after setChecked, so loading the stored value does not save it again.
			sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton b, boolean checked) {
					Tools.saveSprBoolean(FloatMenuSetActivity.this, "sound_float", checked);
				}
			});
			break;
		}
	}

	/** The more panel's buttons, in order: airplane, auto-rotate, bluetooth, GPS, sync. */
	private void showMore() {
		ViewGroup more = (ViewGroup) findViewById(R.id.layout_more_set);
		// Only children 1 (rotation) and 4 (sync) show a selected state; the others open settings
		// screens and have none.
		more.getChildAt(1).setSelected(Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
		more.getChildAt(4).setSelected(ContentResolver.getMasterSyncAutomatically());
	}

	private void openSettings(String action) {
		Intent i = new Intent(action);
		// NEW_TASK lets the settings screen open in its own task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(i);
		} catch (Exception e) {
			Tools.LogD("no settings screen " + action);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_float_set_back) {
			finish();
			return;
		}
		if (v.getId() == R.id.checkbox_float_setting) {
			Intent ball = new Intent(this, FloatAccelerateService.class);
			if (((CheckBox) v).isChecked())
				startService(ball);
			else
				stopService(ball);
			return;
		}
		ViewGroup more = (ViewGroup) findViewById(R.id.layout_more_set);
		// Any other child index, such as a view outside this group, matches no case and only
		// refreshes the states.
		switch (more.indexOfChild(v)) {
		case 0: // apps may not switch airplane mode: its settings screen
			openSettings(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			break;
		case 1:
			int rotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
			// Flips the flag: 0 becomes 1 and 1 becomes 0.
			Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1 - rotate);
			break;
		case 2: // nor bluetooth, since Android 13
			openSettings(Settings.ACTION_BLUETOOTH_SETTINGS);
			break;
		case 3:
			openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			break;
		case 4:
			ContentResolver.setMasterSyncAutomatically(!ContentResolver.getMasterSyncAutomatically());
			break;
		}
		// Runs after every toggle so that the highlights follow the new system values.
		showMore();
	}

	private void showUsedApps() {
		final PackageManager pm = getPackageManager();
		final List<String> pkgs = new ArrayList<String>();
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Asks for at most 12 recent tasks, so the grid never shows more than 12 apps.
		for (ActivityManager.RecentTaskInfo t : am.getRecentTasks(12, 0)) {
			String pkg = t.baseIntent != null && t.baseIntent.getComponent() != null
					? t.baseIntent.getComponent().getPackageName() : null;
			// Skips tasks without a component, duplicates, this app itself, and packages with no
			// launcher entry.
			if (pkg != null && !pkgs.contains(pkg) && !pkg.equals(getPackageName())
					&& pm.getLaunchIntentForPackage(pkg) != null)
				pkgs.add(pkg);
		}
		GridView grid = (GridView) findViewById(R.id.usedapp_grid);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return pkgs.size();
			}

			public Object getItem(int position) {
				return pkgs.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.usedappitem, parent, false);
				// A package removed since the list was built throws NameNotFoundException; the row
				// is then returned without new icon or label.
				try {
					((ImageView) view.findViewById(R.id.img_app_icon_0)).setImageDrawable(pm
							.getApplicationIcon(pkgs.get(position)));
					((TextView) view.findViewById(R.id.tv_app_name_0)).setText(pm.getApplicationLabel(pm
							.getApplicationInfo(pkgs.get(position), 0)));
				} catch (PackageManager.NameNotFoundException e) {
				}
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looked up again at tap time, since the app may have gone since the grid was
				// built.
				Intent launch = pm.getLaunchIntentForPackage(pkgs.get(position));
				if (launch != null) {
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(launch);
					finish();
				}
			}
		});
	}
}
