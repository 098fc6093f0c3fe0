/*
 * Shows this month's, today's and remaining mobile flow, plus a per-day list with usage bars. Each
 * onResume recomputes the figures from SignalWatcher and the "Flow_Month_Meal" preference and
 * reloads the list from DataDBManager. Until "Flow_User_INIT" is set, the first resume also opens
 * FlowMealSetting, and returning from it refreshes the figures through the same onResume.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.domain.FlowStatis;
import com.brarelix.MobileAcceleration_V5.model.DataDBManager;
import com.brarelix.MobileAcceleration_V5.model.SignalWatcher;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 流量管理: this month's used flow, today's, what is left of the meal, and the daily list. Until
 * the meal is set (Flow_User_INIT) it leads to FlowMealSetting.
 */
public class FlowActivity extends Activity implements View.OnClickListener {
	private TextView tv_month_flow;
	private TextView tv_day_flow;
	private TextView tv_surplus_flow;
	private List<FlowStatis> mList = new ArrayList<FlowStatis>();
	private BaseAdapter mAdapter;
	/**
	 * Guards the meal prompt so it opens only once per instance; without it, backing out of
	 * FlowMealSetting would reopen it on every resume.
	 */
	private boolean askedMeal = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.flow_manager);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.flow_manager));
		tv_month_flow = (TextView) findViewById(R.id.tv_month_flow);
		tv_day_flow = (TextView) findViewById(R.id.tv_day_flow);
		tv_surplus_flow = (TextView) findViewById(R.id.tv_surplus_flow);
		findViewById(R.id.btn_flow_setting).setOnClickListener(this);
		// Reads the field mList at each call, so replacing the list in onResume followed by
		// notifyDataSetChanged is enough.
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mList.size();
			}

			public Object getItem(int position) {
				return mList.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.flow_statis_list_item, parent, false);
				FlowStatis fs = mList.get(position);
				((TextView) view.findViewById(R.id.tv_flow)).setText(fs.getDate());
				((TextView) view.findViewById(R.id.tv_used_flow)).setText(Tools.getFlow(fs.getUsedFlow(), 2));
				ProgressBar bar = (ProgressBar) view.findViewById(R.id.pb_flow_used);
				bar.setMax(1000);
				// The bar runs to 1000 for per-mille precision: 30 MB used of a 120 MB maximum
				// gives 250. A zero maximum shows an empty bar and avoids dividing by zero.
				bar.setProgress(fs.getMaxFlow() > 0 ? (int) (fs.getUsedFlow() * 1000 / fs.getMaxFlow()) : 0);
				return view;
			}
		};
		((ListView) findViewById(R.id.flow_statis_list)).setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (!Tools.getSprBoolean(this, "Flow_User_INIT", false) && !askedMeal) {
			askedMeal = true;
			startActivity(new Intent(this, FlowMealSetting.class));
		}
		SignalWatcher sw = SignalWatcher.getInstance(this);
		long day = sw.getCurFlow();
		// Month usage is the stored total plus today's running count.
		long month = sw.getMonthUsedFlow() + day;
		// A zero meal (not set) makes left negative, and it is shown as 0 below.
		long left = Tools.getSprLong(this, "Flow_Month_Meal", 0) - month;
		tv_day_flow.setText(Tools.getFlow(day, 2));
		tv_month_flow.setText(Tools.getFlow(month, 2));
		tv_surplus_flow.setText(Tools.getFlow(left > 0 ? left : 0, 2));
		// Opened and closed on every resume, so no connection stays open while the screen is in
		// the background.
		DataDBManager db = new DataDBManager(this);
		mList = db.getStatisFrom(System.currentTimeMillis());
		db.closeDB();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_flow_setting:
			startActivity(new Intent(this, FlowSetting.class));
			break;
		}
	}
}
