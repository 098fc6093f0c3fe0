/*
 * Shows the outcome of an acceleration run, revealing it on screen in timed steps. onCreate reads
 * the result passed in the launching Intent, and setData queues the first display message on
 * mHandler. Each handled step fills one group of views and queues the next one 300 ms later, up to
 * the app-scan step, which polls every 100 ms until the FilesManager scan reports completion.
 * onResume redraws the four notification-toggle icons from stored preferences. onClick lets the
 * user turn each feature on, which writes the preference and swaps the icon.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.domain.AcceleratResault;
import com.brarelix.MobileAcceleration_V5.model.AppWatcher;
import com.brarelix.MobileAcceleration_V5.model.FilesManager;
import com.brarelix.MobileAcceleration_V5.model.SignalWatcher;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.umeng.analytics.MobclickAgent;

public class MainResultActivity extends Activity implements View.OnClickListener {

	private AppWatcher mAppWatcher;
	private SignalWatcher mSignalWatcher;
	private FilesManager mFm;

	/**
	 * Set by step 2 of the reveal; onResume refreshes the data figures only after that, so
	 * returning from another screen shows current usage.
	 */
	private boolean isFlowShow = false;// 流量信息是否已显示

	/**
	 * Device memory from Tools.getTotalMemory() shifted right by 20 bits, which divides it by
	 * 1,048,576; it is used only as the denominator of usedPercent.
	 */
	private int totalMemory = 0;
	private int usedMemory = 0;
	private float usedPercent = 0;
	/**
	 * The clear counts and usedMemory stay 0 when the launching Intent carries no acceleratResult
	 * extra.
	 */
	private int clearMemory = 0;
	private int clearProcess = 0;
	private int clearCache = 0;
	private int clearAutoBoot = 0;
	private int clearHistory = 0;
	private int clearAcceleration = 0;// 加速百分比，写到布局中去
	private boolean autoBootHasRoot = false;

	/**
	 * Written by onCreate when the scan is already done, or by the SEARCH_SD_APKS message; read by
	 * onResume and by reveal step 3.
	 */
	private boolean mSearchFinished = false;

	private TextView mAccScaleTxt;
	private TextView mReleaseMemTxt;
	private TextView mKillTxt;
	private TextView mStartTxt;
	private TextView mCurDataTxt;
	private TextView mMonDataTxt;
	private TextView mDataTitle;
	private TextView mUnusedTxt;
	private TextView mOldApkTxt;
	private TextView mStatusTxt;
	private TextView mSdTxt;

	private View mBackBtn;
	private View mDoneBtn;
	private View mDataCheckBtn;
	private View mAppGo;
	private View mDataSet;
	private View mSigSet;
	private View mAccSet;
	private View mOldsSet;
	private View mSearching;

	private ImageView mImgData;
	private ImageView mImgAcc;
	private ImageView mImgOld;
	private ImageView mImgSig;

	private Resources mRs;

	/**
	 * The what code for the reveal messages; each handled one acts on the step counter kept inside
	 * mHandler.
	 */
	private final static int MSG_DELAY_SHOWDATA = 0x910;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_result_new);

		mSignalWatcher = SignalWatcher.getInstance(this);
		mFm = FilesManager.getInstance(this);
		mAppWatcher = AppWatcher.getInstance(this);

		mRs = getResources();

		// If the scan has not finished, mHandler is registered so it can receive message SEARCH_SD_APKS when
		// the scan ends. Until then, step 3 of the reveal keeps waiting.
		if (mFm.finishScan()) {
			mSearchFinished = true;
		} else {
			mFm.registOb(mHandler);
			// Registration comes before the scan starts, so the completion message has a receiver.
			mFm.getSoftwareInstall();
		}

		// setView runs first so every view field is set before onResume and the queued reveal
		// steps use them.
		setView();
		setData();
	}

	private void setView() {

		mBackBtn = findViewById(R.id.result_back_btn);
		mBackBtn.setOnClickListener(this);

		mDoneBtn = findViewById(R.id.result_done_btn);
		mDoneBtn.setOnClickListener(this);

		mStatusTxt = (TextView) findViewById(R.id.result_phone_status);

		mAccScaleTxt = (TextView) findViewById(R.id.result_acc_scale);
		mReleaseMemTxt = (TextView) findViewById(R.id.result_mem_data);
		mKillTxt = (TextView) findViewById(R.id.result_process_data);
		mStartTxt = (TextView) findViewById(R.id.result_start_data);

		mCurDataTxt = (TextView) findViewById(R.id.result_cur_data);
		mMonDataTxt = (TextView) findViewById(R.id.result_rest_data);
		mDataTitle = (TextView) findViewById(R.id.result_rest_data_title);

		mDataCheckBtn = findViewById(R.id.result_data_check);
		mDataCheckBtn.setOnClickListener(this);

		mUnusedTxt = (TextView) findViewById(R.id.result_app_data);
		mOldApkTxt = (TextView) findViewById(R.id.result_pkg_data);
		mSdTxt = (TextView) findViewById(R.id.result_rest_sd_data);

		mAppGo = findViewById(R.id.result_app_go);
		mAppGo.setOnClickListener(this);
		mSearching = findViewById(R.id.result_app_search);

		mDataSet = findViewById(R.id.result_data_noti_set);
		mDataSet.setOnClickListener(this);

		mImgData = (ImageView) findViewById(R.id.result_data_noti_icon);
		mImgData.setOnClickListener(this);

		mAccSet = findViewById(R.id.result_auto_noti_set);
		mAccSet.setOnClickListener(this);

		mImgAcc = (ImageView) findViewById(R.id.result_auto_noti_icon);
		mImgAcc.setOnClickListener(this);

		mOldsSet = findViewById(R.id.result_olds_noti_set);
		mOldsSet.setOnClickListener(this);

		mImgOld = (ImageView) findViewById(R.id.result_olds_noti_icon);
		mImgOld.setOnClickListener(this);

		mSigSet = findViewById(R.id.result_signal_noti_set);
		mSigSet.setOnClickListener(this);

		mImgSig = (ImageView) findViewById(R.id.result_signal_noti_icon);
		mImgSig.setOnClickListener(this);

	}

	private void setData() {

		autoBootHasRoot = getIntent().getBooleanExtra("autoBootHasRoot", false);
		AcceleratResault acceleratResult = (AcceleratResault) getIntent()
				.getSerializableExtra("acceleratResult");
		if (acceleratResult != null) {
			clearMemory = acceleratResult.clearMemory;
			clearProcess = acceleratResult.clearProcess;
			clearCache = acceleratResult.clearCache;
			clearAutoBoot = acceleratResult.clearAutoBoot;
			clearHistory = acceleratResult.clearHistory;
			clearAcceleration = acceleratResult.clearAcceleration;
			usedMemory = acceleratResult.usedMemory;
		}
		// Example: getTotalMemory() of 2,147,483,648 gives 2048, and a usedMemory of 1536 then
		// gives usedPercent 0.75. The division is float, so a total of 0 gives Infinity or NaN
		// rather than an exception.
		totalMemory = (int) (Tools.getTotalMemory() >> 20);
		usedPercent = (float) usedMemory / totalMemory;

		// Starts the reveal at step 0 half a second after creation.
		mHandler.sendEmptyMessageDelayed(MSG_DELAY_SHOWDATA, 500);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// mSearching stays shown while the scan runs; step 3 hides it.
		if (!mSearchFinished)
			mSearching.setVisibility(View.VISIBLE);

		if (mImgData != null) {

			// Each icon shows the unset image while its feature is on and the set button while it
			// is off. Missing preferences read as off for the monthly data notice and as on for
			// the other three.
			if (Tools.getSprBoolean(this, "Flow_Month_Noti_Switch", false))
				mImgData.setImageResource(R.drawable.ic_result_data_unset);
			else
				mImgData.setImageResource(R.drawable.btn_result_data_set);
		}

		if (mImgAcc != null) {

			// A value above 0 means auto acceleration is on and 0 means off; a missing value reads
			// as 3.
			int time = Tools.getSprInt(this, "auto_acceleration_value", 3);

			if (time > 0)
				mImgAcc.setImageResource(R.drawable.ic_result_acc_unset);
			else
				mImgAcc.setImageResource(R.drawable.btn_result_acc_set);
		}

		if (mImgOld != null) {

			if (Tools.getSprBoolean(this, "b_switch_of_uninstall_noti", true))
				mImgOld.setImageResource(R.drawable.ic_result_olds_unset);
			else
				mImgOld.setImageResource(R.drawable.btn_result_olds_set);
		}

		if (mImgSig != null) {

			if (Tools.getSprBoolean(this, "b_notify_no_signal", true))
				mImgSig.setImageResource(R.drawable.ic_result_signal_unset);
			else
				mImgSig.setImageResource(R.drawable.btn_result_signal_set);
		}

		// Refreshes the data figures only after step 2 has first filled them, so the timed reveal
		// order is kept.
		if (isFlowShow)
			setFlowMsg();
	}

	private void setFlowMsg() {

		long meal = Tools.getSprLong(this, "Flow_Month_Meal", 0);
		long cur = mSignalWatcher.getCurFlow();
		long mon = mSignalWatcher.getMonthUsedFlow();
		// Remaining allowance, for example meal 1000, cur 150 and mon 300 leave 550; a result of 0
		// or below is shown as 0M.
		meal -= cur + mon;

		// A negative current reading is shown as 0M.
		if (cur >= 0)
			mCurDataTxt.setText(Tools.getFlow(cur, 2));
		else
			mCurDataTxt.setText("0M");

		// Once Flow_User_INIT is set, the remaining allowance replaces the check button; otherwise
		// the button stays, leading to FlowActivity.
		if (Tools.getSprBoolean(this, "Flow_User_INIT", false)) {
			mDataTitle.setText(mRs.getString(R.string.result_text_rest_data));
			mMonDataTxt.setVisibility(View.VISIBLE);
			mDataCheckBtn.setVisibility(View.GONE);
			if (meal > 0)
				mMonDataTxt.setText(Tools.getFlow(meal, 2));
			else
				mMonDataTxt.setText("0M");
		} else {
			mDataTitle.setText(mRs.getString(R.string.result_text_check_data));
			mMonDataTxt.setVisibility(View.GONE);
			mDataCheckBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// the display steps still queued end with the screen
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is the view id passed by onClick, so only the monthly data settings
		// screen is matched here.
		switch (requestCode) {
		case R.id.result_data_noti_set:
			// The toast shows only for result code 0 and only when the stored switch is on after
			// that screen returns.
			if (resultCode == 0 && Tools.getSprBoolean(this, "Flow_Month_Noti_Switch", false))
				Toast.makeText(this, R.string.result_main_flow_open,
						Toast.LENGTH_SHORT).show();
			break;

		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.result_back_btn:
		case R.id.result_done_btn:
			finish();
			break;

		case R.id.result_data_check:
			Intent flowInt = new Intent(this, FlowActivity.class);
			flowInt.putExtra("from result", true);
			startActivity(flowInt);
			break;
		case R.id.result_app_go:
			Intent appInt = new Intent(this, UninstallActivity.class);
			appInt.putExtra("from result", true);
			startActivity(appInt);
			break;
		case R.id.result_data_noti_set:
		case R.id.result_data_noti_icon:
			// Each toggle case acts only while its feature is off; once it is on, clicks do
			// nothing here and onResume keeps the icon in step.
			if (!Tools.getSprBoolean(this, "Flow_Month_Noti_Switch", false)) {
				Intent i = new Intent(this, FlowMonthNotiSetting.class);
				i.putExtra("from result", true);
				// Enabling happens in FlowMonthNotiSetting, and the outcome comes back through
				// onActivityResult.
				startActivityForResult(i, R.id.result_data_noti_set);
			}
			break;
		case R.id.result_auto_noti_set:
		case R.id.result_auto_noti_icon:
			// Turning auto acceleration on stores 3, the same value onResume reads when none is
			// stored.
			if (Tools.getSprInt(this, "auto_acceleration_value", 3) == 0) {
				Tools.saveSprInt(this, "auto_acceleration_value", 3);
				mImgAcc.setImageResource(R.drawable.ic_result_acc_unset);
				Toast.makeText(this, R.string.result_main_auto_open,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.result_olds_noti_set:
		case R.id.result_olds_noti_icon:
			if (!Tools.getSprBoolean(this, "b_switch_of_uninstall_noti", true)) {
				Tools.saveSprBoolean(this, "b_switch_of_uninstall_noti", true);
				mImgOld.setImageResource(R.drawable.ic_result_olds_unset);
				Toast.makeText(this, R.string.result_main_uninstall_open,
						Toast.LENGTH_SHORT).show();

			}
			break;
		case R.id.result_signal_noti_set:
		case R.id.result_signal_noti_icon:
			if (!Tools.getSprBoolean(this, "b_notify_no_signal", true)) {
				Tools.saveSprBoolean(getApplicationContext(),
						"b_notify_no_signal", true);
				mImgSig.setImageResource(R.drawable.ic_result_signal_unset);
				Toast.makeText(this, R.string.result_main_nosignal_open,
						Toast.LENGTH_SHORT).show();

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the reveal as a chain: each MSG_DELAY_SHOWDATA handles the step held in num and posts
	 * the next message. num keeps its value between messages because it lives in this handler
	 * object.
	 */
	private Handler mHandler = new Handler() {
		private int num = 0;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FilesManager.SEARCH_SD_APKS:// 应用扫描完成
				// Only sets the flag; the views change when step 3 next checks it.
				mSearchFinished = true;
				break;
			case MSG_DELAY_SHOWDATA:
				switch (num) {
				case 0:
					// If mStatusTxt is missing, num does not advance and no next message is
					// posted, so the reveal stops at step 0.
					if (mStatusTxt != null) { // 显示手机当前状态
						String status = mRs
								.getString(R.string.result_status);
						// Bands of usedPercent: up to 0.6 excellent, up to 0.7 fine, up to 0.8
						// normal, up to 0.9 not good, above 0.9 bad; for example 0.75 is normal. A
						// negative or NaN value adds no suffix.
						if (usedPercent >= 0 && usedPercent <= 0.6)
							status += mRs.getString(R.string.status_excellent);
						else if (usedPercent > 0.6 && usedPercent <= 0.7)
							status += mRs.getString(R.string.status_fine);
						else if (usedPercent > 0.7 && usedPercent <= 0.8)
							status += mRs.getString(R.string.status_normal);
						else if (usedPercent > 0.8 && usedPercent <= 0.9)
							status += mRs.getString(R.string.status_nogood);
						else if (usedPercent > 0.9)
							status += mRs.getString(R.string.status_bad);
						mStatusTxt.setText(status);

						mAccScaleTxt.setText(mRs
								.getString(R.string.result_acc_scale)
								+ clearAcceleration + "%");
						num++;
						mHandler.sendEmptyMessageDelayed(MSG_DELAY_SHOWDATA,
								300L);
					}
					break;
				case 1:// 显示优化明细
					mReleaseMemTxt.setText(clearMemory + "M");
					mKillTxt.setText(String.format(
							getString(R.string.result_main_count),
							clearProcess));
					mStartTxt.setText(String.format(
							getString(R.string.result_main_count),
							clearAutoBoot));

					num++;
					mHandler.sendEmptyMessageDelayed(MSG_DELAY_SHOWDATA,
							300L);
					break;
				case 2:// 流量信息
					setFlowMsg();
					isFlowShow = true;
					num++;
					mHandler.sendEmptyMessageDelayed(MSG_DELAY_SHOWDATA,
							300L);
					break;
				case 3:
					// Until the scan is done, step 3 retries every 100 ms without advancing num.
					// Once it is done, the step fills the app figures, resets num to 0 and posts
					// nothing more, which ends the chain.
					if (mSearchFinished) {
						mSearching.setVisibility(View.INVISIBLE);
						mUnusedTxt.setText(mAppWatcher.getOldApp(7));
						mOldApkTxt.setText(mFm.getApksSize());
						mSdTxt.setText(mFm.getAvilableSd(Tools.getAvailaleRomSize()));
						num = 0;
					} else
						mHandler.sendEmptyMessageDelayed(MSG_DELAY_SHOWDATA,
								100L);
					break;
				}
				break;
			default:
				break;
			}
		}
	};

}
