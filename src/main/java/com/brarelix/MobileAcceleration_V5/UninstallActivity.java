/*
 * load() builds the app list on a worker thread. For each installed user app it reads the label, a
 * size fetched through a blocking query, and the unused days from AppWatcher; it then sorts the
 * list and posts it to mHandler as MSG_LOADED. The uninstall button queues the selected package
 * names in mToRemove. uninstallNext removes them one at a time, each result from the system
 * uninstall screen triggers the next, and the list reloads once the queue is empty. daysUnused and
 * OLD_DAYS are also used by WorkService to count apps for its notification.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.domain.AppSize;
import com.brarelix.MobileAcceleration_V5.domain.PkgSizeObserver;
import com.brarelix.MobileAcceleration_V5.model.AppWatcher;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 软件管理: the installed user apps with size and days unused; the selected ones are uninstalled
 * one after another. Opened for unused apps ("set_uninstall_apps" above 0, or "from result"),
 * the apps unused for a week or more come first and are selected.
 */
public class UninstallActivity extends Activity implements View.OnClickListener {
	private static final int MSG_LOADED = 1;
	private static final int REQUEST_DELETE = 2;
	/**
	 * Apps unused for this many days or more are preselected here and counted by WorkService.
	 */
	static final int OLD_DAYS = 7;

	static class AppEntry {
		ApplicationInfo info;
		String label;
		/**
		 * -1 marks an unknown size, which sizeText shows as the error string.
		 */
		long size = -1;
		int days;
		boolean selected;
	}

	private final List<AppEntry> mApps = new ArrayList<AppEntry>();
	/**
	 * Package names waiting for the system uninstall screen, taken from the front of the queue.
	 */
	private final LinkedList<String> mToRemove = new LinkedList<String>();
	private BaseAdapter mAdapter;
	private View mLoading;
	private boolean mForUnused;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LOADED) {
				@SuppressWarnings("unchecked")
				List<AppEntry> list = (List<AppEntry>) msg.obj;
				mApps.clear();
				mApps.addAll(list);
				mLoading.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.uninstall_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.uninstall_title));
		// Either extra turns on preselection; WorkService's notification sets "set_uninstall_apps"
		// to its count.
		mForUnused = getIntent().getIntExtra("set_uninstall_apps", 0) > 0
				|| getIntent().getBooleanExtra("from result", false);
		mLoading = findViewById(R.id.uninstall_loading_progressBar);
		findViewById(R.id.uninstall_btn).setOnClickListener(this);
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mApps.size();
			}

			public Object getItem(int position) {
				return mApps.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.uninstall_list_item, parent, false);
				final AppEntry e = mApps.get(position);
				((ImageView) view.findViewById(R.id.uninstall_icon)).setImageDrawable(e.info
						.loadIcon(getPackageManager()));
				((TextView) view.findViewById(R.id.uninstall_label)).setText(e.label);
				((TextView) view.findViewById(R.id.uninstall_size)).setText(sizeText(e.size));
				((TextView) view.findViewById(R.id.uninstall_usedays_days)).setText(e.days + "");
				CheckBox cb = (CheckBox) view.findViewById(R.id.uninstall_item_cb);
				// Detached before setChecked, so recycled rows do not write into the previous
				// entry.
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(e.selected);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton b, boolean checked) {
						e.selected = checked;
					}
				});
				return view;
			}
		};
		((ListView) findViewById(R.id.uninstall_list_apps)).setAdapter(mAdapter);
		load();
	}

	/** "12.5M"; a size that could not be read is unknown. */
	String sizeText(long size) {
		if (size < 0)
			return getString(R.string.uninstall_get_data_err);
		// Converts bytes to MiB with one decimal; for example, 13107200 bytes is 12.5 and shows as
		// "12.5M".
		return new DecimalFormat("0.0").format(size / 1048576.0) + "M";
	}

	private void load() {
		mLoading.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				PackageManager pm = getPackageManager();
				Map<String, Integer> days = AppWatcher.getInstance(UninstallActivity.this).getRunInfo();
				List<AppEntry> list = new ArrayList<AppEntry>();
				for (ApplicationInfo info : pm.getInstalledApplications(0)) {
					int d = daysUnused(UninstallActivity.this, info, days);
					// -1 means a system app or this app, which are left out of the list.
					if (d < 0)
						continue;
					AppEntry e = new AppEntry();
					e.info = info;
					e.label = String.valueOf(info.loadLabel(pm));
					// Blocks this worker thread for up to two seconds per app.
					e.size = readSize(info.packageName);
					e.days = d;
					// Preselection happens only when the screen is opened for unused apps.
					e.selected = mForUnused && e.days >= OLD_DAYS;
					list.add(e);
				}
				Collections.sort(list, new Comparator<AppEntry>() {
					public int compare(AppEntry a, AppEntry b) {
						// Sorts descending by days, so the longest-unused apps come first;
						// daysUnused never returns a negative count here, so the difference stays
						// small.
						return b.days - a.days;
					}
				});
				mHandler.obtainMessage(MSG_LOADED, list).sendToTarget();
			}
		}.start();
	}

	/** Days a user app has gone unused (AppWatcher.getRunInfo), or -1 for a system app or this one. */
	static int daysUnused(Context context, ApplicationInfo info, Map<String, Integer> days) {
		if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || info.packageName.equals(context.getPackageName()))
			return -1;
		Integer d = days.get(info.packageName);
		// Unknown or negative counts become 0, so untracked apps never reach OLD_DAYS.
		return d == null || d < 0 ? 0 : d;
	}

	/** The package manager's size query through PkgSizeObserver; -1 when it does not answer. */
	private long readSize(String pkg) {
		final CountDownLatch latch = new CountDownLatch(1);
		PkgSizeObserver observer = new PkgSizeObserver(latch) {
			@Override
			public void onGetStatsCompleted(android.content.pm.PackageStats stats, boolean ok)
					throws android.os.RemoteException {
				// On failure the latch is still counted down, so await returns at once instead of
				// waiting the full timeout.
				if (stats != null && ok)
					super.onGetStatsCompleted(stats, ok);
				else
					latch.countDown(); // no figures: the size stays unknown
			}
		};
		AppSize size = new AppSize();
		observer.setApp(size);
		PackageManager pm = getPackageManager();
		try {
			Method m = pm.getClass().getMethod("getPackageSizeInfoAsUser", String.class, int.class,
					IPackageStatsObserver.class);
			// myUid() / 100000 gives this process's Android user id, which is the int argument the
			// method takes.
			m.invoke(pm, pkg, android.os.Process.myUid() / 100000, observer);
			// Waits at most two seconds; on timeout, getTotalsize is read without the observer's
			// figures.
			latch.await(2, TimeUnit.SECONDS);
		} catch (Exception e) {
			Tools.LogD("size of " + pkg + ": " + e);
		}
		return size.getTotalsize();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.uninstall_btn:
			mToRemove.clear();
			for (AppEntry e : mApps)
				if (e.selected)
					mToRemove.add(e.info.packageName);
			// With nothing selected, a hint is shown and the queue is not started.
			if (mToRemove.isEmpty())
				Toast.makeText(this, R.string.uninstall_suggest, Toast.LENGTH_SHORT).show();
			else
				uninstallNext();
			break;
		}
	}

	private void uninstallNext() {
		if (mToRemove.isEmpty()) {
			load();
			return;
		}
		// removeFirst pops the package, so each one is offered exactly once.
		Intent delete = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + mToRemove.removeFirst()));
		startActivityForResult(delete, REQUEST_DELETE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored: cancelled or confirmed, the queue moves on, and the final
		// empty queue reloads the list.
		if (requestCode == REQUEST_DELETE)
			uninstallNext();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
