/*
 * Lists recommended apps or games, switching between the two tabs, with per-row download progress.
 * load clears the list and fetches the chosen tab on a background thread, which posts MSG_LOADED
 * with the tab's ordinal. The handler drops replies for a tab no longer shown. Download buttons
 * start an AppDownload that reports to the same handler, keyed by app id, and the adapter reads
 * mProgress to draw each row's bar. Tapping a row opens the app's screenshots in
 * FullGalleryActivity.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.domain.RecommApp;
import com.brarelix.MobileAcceleration_V5.model.MyAppsHelper;
import com.brarelix.MobileAcceleration_V5.tool.AppDownload;
import com.brarelix.MobileAcceleration_V5.widget.RemoteImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 精品推荐: the app and game lists from the recommendation server; a row opens its pictures, its
 * button downloads the app and shows the progress.
 */
public class MyAppActivity extends Activity implements View.OnClickListener {
	private static final int MSG_LOADED = 1;

	/**
	 * Updated at the start of load, before the fetch, so that a reply arriving late can be checked
	 * against it.
	 */
	private MyAppsHelper.AppSelect mTab = MyAppsHelper.AppSelect.APP;
	private final List<RecommApp> mApps = new ArrayList<RecommApp>();
	/** Download progress (%) by app id; 100 when finished, -1 when it failed. */
	final Map<Long, Integer> mProgress = new HashMap<Long, Integer>();
	private BaseAdapter mAdapter;
	private TextView mNoData;
	private View mLoading;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADED:
				// A reply whose ordinal is not the current tab comes from an earlier, slower load
				// and is ignored, so it cannot overwrite the newer list.
				if (msg.arg1 != mTab.ordinal())
					break;
				@SuppressWarnings("unchecked")
				List<RecommApp> list = (List<RecommApp>) msg.obj;
				mApps.clear();
				// A null list is shown the same way as an empty one, with the "no app" label.
				if (list != null)
					mApps.addAll(list);
				mLoading.setVisibility(View.GONE);
				mNoData.setVisibility(mApps.isEmpty() ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
				break;
			case AppDownload.DOWNLOAD_START:
				// The download messages carry the app id in arg1 and the percentage in arg2.
				mProgress.put((long) msg.arg1, 0);
				mAdapter.notifyDataSetChanged();
				break;
			case AppDownload.DOWNLOAD_PROGRESS:
				mProgress.put((long) msg.arg1, msg.arg2);
				mAdapter.notifyDataSetChanged();
				break;
			case AppDownload.DOWNLOAD_FINISH:
				mProgress.put((long) msg.arg1, 100);
				mAdapter.notifyDataSetChanged();
				break;
			case AppDownload.DOWNLOAD_FAILED:
				mProgress.put((long) msg.arg1, -1);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_myapp);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.topapp));
		findViewById(R.id.btn_topapp).setOnClickListener(this);
		findViewById(R.id.btn_game).setOnClickListener(this);
		mNoData = (TextView) findViewById(R.id.tv_noapp_lable1);
		mLoading = findViewById(R.id.app_flow_loading_progressBar);
		ListView list = (ListView) findViewById(R.id.list_myapp);
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mApps.size();
			}

			public Object getItem(int position) {
				return mApps.get(position);
			}

			public long getItemId(int position) {
				// Row ids are app ids rather than positions.
				return mApps.get(position).id;
			}

			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.app_item, parent, false);
				final RecommApp app = mApps.get(position);
				((RemoteImageView) view.findViewById(R.id.img_topapp_icon)).setImageUrl(app.getIconUrl());
				((TextView) view.findViewById(R.id.tv_topapp_name)).setText(app.getAppName());
				((TextView) view.findViewById(R.id.tv_topapp_size)).setText(app.getAppSize());
				((TextView) view.findViewById(R.id.tv_topapp_version)).setText(app.getAppVersion());
				((TextView) view.findViewById(R.id.tv_downloadcount)).setText(app.downTimes);
				((TextView) view.findViewById(R.id.tv_app_desc)).setText(app.getDesc());
				ProgressBar bar = (ProgressBar) view.findViewById(R.id.app_down_progress);
				Integer p = mProgress.get(app.id);
				// No entry (never downloaded) and -1 (failed) both hide the bar.
				bar.setVisibility(p == null || p < 0 ? View.GONE : View.VISIBLE);
				bar.setProgress(p == null ? 0 : p);
				// Set again on each bind because rows are recycled; otherwise a reused row would
				// still download the app it showed before.
				view.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						download(app);
					}
				});
				return view;
			}
		};
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RecommApp app = mApps.get(position);
				Intent gallery = new Intent(MyAppActivity.this, FullGalleryActivity.class);
				gallery.putStringArrayListExtra(FullGalleryActivity.GALLERY_URL_LIST,
						new ArrayList<String>(app.getTumbImgs()));
				// The gallery always opens at the first picture.
				gallery.putExtra(FullGalleryActivity.GALLERY_POSITION, 0);
				startActivity(gallery);
			}
		});
		load(MyAppsHelper.AppSelect.APP);
	}

	private void load(final MyAppsHelper.AppSelect tab) {
		mTab = tab;
		// Cleared at once, so the old tab's rows are not shown while the new list loads.
		mApps.clear();
		mAdapter.notifyDataSetChanged();
		mNoData.setVisibility(View.GONE);
		mLoading.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_topapp).setSelected(tab == MyAppsHelper.AppSelect.APP);
		findViewById(R.id.btn_game).setSelected(tab == MyAppsHelper.AppSelect.GAME);
		new Thread() {
			public void run() {
				List<RecommApp> list = MyAppsHelper.getInstance(MyAppActivity.this).getApps(tab);
				mHandler.obtainMessage(MSG_LOADED, tab.ordinal(), 0, list).sendToTarget();
			}
		}.start();
	}

	private void download(RecommApp app) {
		// The application context is passed so the download is not tied to this activity.
		AppDownload down = new AppDownload(getApplicationContext(), app.getAppName(), app.id);
		down.registOb(mHandler);
		down.execute(app.getApkUrl());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_topapp:
			load(MyAppsHelper.AppSelect.APP);
			break;
		case R.id.btn_game:
			load(MyAppsHelper.AppSelect.GAME);
			break;
		}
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
