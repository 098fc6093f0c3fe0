/*
 * Shows the outcome of a cleanup. It reads an AcceleratResault and a root flag from the launching
 * intent, draws used against total memory on a PieProgressBar, and reveals the per-item result
 * rows one after another. Everything after onCreate is driven by delayed messages on mHandler:
 * setData schedules showResult, which starts the pie animation, fills the texts, and schedules the
 * status text and the first row; each row's message then schedules the next. Both the colour and
 * the status text are chosen from usedPercent, the used share of total memory.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.domain.AcceleratResault;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.brarelix.MobileAcceleration_V5.widget.PieProgressBar;
import com.umeng.analytics.MobclickAgent;

import java.text.NumberFormat;

public class ClearResultActivity extends Activity {
	private TextView tv_result_clearmem;
	private TextView tv_result_clearprocess;
	private TextView tv_result_clearcache;
	private TextView tv_result_clearautoboot;
	private TextView tv_result_clearhistory;
	private TextView tv_result_mem_lable;
	private TextView tv_result_process_lable;
	private TextView tv_result_cache_lable;
	private TextView tv_result_history_lable;
	private PieProgressBar pieProgressBar;
	private TextView tv_result_memory_status;
	private TextView tv_result_acceleration;
	private View layout_result_review;
	private ImageView img_not_autoboot;
	private View linear_root_autoboot;
	private TextView tv_not_autoboot_lable1;
	private View tv_not_autoboot_lable2;

	/**
	 * Loaded in setView, but every reveal step replaces it with a fresh load before use.
	 */
	private Animation result_out_ani;
	private View layout_result1;
	private View layout_result2;
	private View layout_result3;
	private View layout_result4;
	private View layout_result5;
	private View img_result_line1;
	private View img_result_line2;
	private View img_result_line3;
	private View img_result_line4;

	/**
	 * Message codes for mHandler: one to start showing data, one for the status text, and five for
	 * the result rows in order.
	 */
	private final static int MSG_DELAY_SHOWDATA = 123;
	private final static int MSG_SHOW_STATUS = 124;
	private final static int MSG_SHOW_RESULT1 = 125;
	private final static int MSG_SHOW_RESULT2 = 126;
	private final static int MSG_SHOW_RESULT3 = 127;
	private final static int MSG_SHOW_RESULT4 = 128;
	private final static int MSG_SHOW_RESULT5 = 129;

	/**
	 * usedPercent is usedMemory / totalMemory, e.g. 1536 of 2048 gives 0.75.
	 */
	private int totalMemory = 0;
	private int usedMemory = 0;
	private float usedPercent = 0.0f;

	/**
	 * Copied from the intent's result; they stay 0 when that extra is absent, which shows every
	 * item as not cleared.
	 */
	private int clearMemory = 0;
	private int clearProcess = 0;
	private int clearCache = 0;
	private int clearAutoBoot = 0;
	private int clearHistory = 0;
	private int clearAcceleration = 0;
	/**
	 * Selects which autoboot layout showResult uses; it is false when the extra is missing.
	 */
	private boolean autoBootHasRoot = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_result);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_title);
		// setView must run first, because the message that setData schedules leads to showResult,
		// which uses the views that setView looks up.
		setView();
		setData();
	}

	private void setView() {
		View topContain = findViewById(R.id.tv_title);
		
		// This screen hides the title text and keeps only the back button from the shared title
		// layout.
		topContain.setVisibility(View.GONE);
		
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClearResultActivity.this.finish();
			}
		});
		
		pieProgressBar = (PieProgressBar) findViewById(R.id.pieProgressBar);
		// The stroke width comes from a dimension resource; the int cast truncates it to whole
		// pixels.
		pieProgressBar.setCurRPaintWidth((int) getResources().getDimension(
				R.dimen.result_panel_width));
		tv_result_memory_status = (TextView) findViewById(R.id.tv_result_memory_status);
		tv_result_acceleration = (TextView) findViewById(R.id.tv_result_acceleration);
		tv_result_clearmem = (TextView) findViewById(R.id.tv_result_clearmem);
		tv_result_clearprocess = (TextView) findViewById(R.id.tv_result_clearprocess);
		tv_result_clearcache = (TextView) findViewById(R.id.tv_result_clearcache);
		tv_result_clearautoboot = (TextView) findViewById(R.id.tv_result_clearautoboot);
		tv_result_clearhistory = (TextView) findViewById(R.id.tv_result_clearhistory);
		tv_result_mem_lable = (TextView) findViewById(R.id.tv_result_mem_lable);
		tv_result_process_lable = (TextView) findViewById(R.id.tv_result_process_lable);
		tv_result_cache_lable = (TextView) findViewById(R.id.tv_result_cache_lable);
		tv_result_history_lable = (TextView) findViewById(R.id.tv_result_history_lable);
		layout_result_review = findViewById(R.id.layout_result_review);
		// The review block stays invisible until MSG_SHOW_STATUS makes it visible.
		layout_result_review.setVisibility(View.INVISIBLE);
		img_not_autoboot = (ImageView) findViewById(R.id.img_not_autoboot);
		linear_root_autoboot = findViewById(R.id.linear_root_autoboot);
		tv_not_autoboot_lable1 = (TextView) findViewById(R.id.tv_not_autoboot_lable1);
		tv_not_autoboot_lable2 = findViewById(R.id.tv_not_autoboot_lable2);

		result_out_ani = AnimationUtils.loadAnimation(this,
				R.anim.result_out_ani);
		layout_result1 = findViewById(R.id.layout_result1);
		layout_result2 = findViewById(R.id.layout_result2);
		layout_result3 = findViewById(R.id.layout_result3);
		layout_result4 = findViewById(R.id.layout_result4);
		layout_result5 = findViewById(R.id.layout_result5);
		img_result_line1 = findViewById(R.id.img_result_line1);
		img_result_line2 = findViewById(R.id.img_result_line2);
		img_result_line3 = findViewById(R.id.img_result_line3);
		img_result_line4 = findViewById(R.id.img_result_line4);
	}

	private void setData() {
		autoBootHasRoot = getIntent()
				.getBooleanExtra("autoBootHasRoot", false);
		AcceleratResault acceleratResult = (AcceleratResault) getIntent()
				.getSerializableExtra("acceleratResult");
		if(acceleratResult != null)
		{
			clearMemory = acceleratResult.clearMemory;
			clearProcess = acceleratResult.clearProcess;
			clearCache = acceleratResult.clearCache;
			clearAutoBoot = acceleratResult.clearAutoBoot;
			clearHistory = acceleratResult.clearHistory;
			clearAcceleration = acceleratResult.clearAcceleration;
			usedMemory = acceleratResult.usedMemory;
		}
		// Shifting right by 20 divides by 1,048,576, e.g. 2,147,483,648 becomes 2048.
		totalMemory = (int) (Tools.getTotalMemory() >> 20);
		// Float division: with a totalMemory of 0 the quotient is NaN (when nothing is used) or
		// infinity, and showResult colours both with the default blue.
		usedPercent = ((float) usedMemory / totalMemory);
		// showResult runs 500 ms after onCreate, on the main thread through mHandler.
		mHandler.sendEmptyMessageDelayed(MSG_DELAY_SHOWDATA, 500);
	}

	private void showResult() {
		if (pieProgressBar != null) {
			// Colour bands: 0.1 to 0.8 is blue, above 0.8 up to 0.9 is orange, and above 0.9 up to
			// 1 is red; anything below 0.1 or above 1 falls to the default blue. For example, 0.85
			// gives orange.
			if (usedPercent >= 0.1 && usedPercent <= 0.8) {
				// 蓝色
				pieProgressBar.setCurRPaintColor(Color.parseColor("#6bd1ee"));
				tv_result_acceleration
						.setTextColor(Color.parseColor("#6bd1ee"));
				tv_result_memory_status.setTextColor(Color
						.parseColor("#6bd1ee"));
			} else if (usedPercent > 0.8 && usedPercent <= 0.9) {
				// 橙色
				pieProgressBar.setCurRPaintColor(Color.parseColor("#ff842a"));
				tv_result_acceleration
						.setTextColor(Color.parseColor("#ff842a"));
				tv_result_memory_status.setTextColor(Color
						.parseColor("#ff842a"));
			} else if (usedPercent > 0.9 && usedPercent <= 1) {
				// 红色
				pieProgressBar.setCurRPaintColor(Color.parseColor("#ff451e"));
				tv_result_acceleration
						.setTextColor(Color.parseColor("#ff451e"));
				tv_result_memory_status.setTextColor(Color
						.parseColor("#ff451e"));
			} else {
				// 默认蓝色
				pieProgressBar.setCurRPaintColor(Color.parseColor("#6bd1ee"));
				tv_result_acceleration
						.setTextColor(Color.parseColor("#6bd1ee"));
				tv_result_memory_status.setTextColor(Color
						.parseColor("#6bd1ee"));
			}

			// The pie's maximum is total memory and its progress is used memory, so the filled
			// share equals usedPercent.
			pieProgressBar.setMaxProgress(totalMemory);
			pieProgressBar.setCurProgress(usedMemory);

			pieProgressBar.startFrontAnimation(true);
		}

		// Relative to this call, the first row appears at 1000 ms and the status text at 1500 ms;
		// each row then schedules the next 500 ms later, so rows two to five follow at 1500, 2000,
		// 2500 and 3000 ms.
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_STATUS, 1500);
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_RESULT1, 1000);

		// An item with a zero or negative count shows the not-cleared label and hides its value
		// text.
		if (clearMemory <= 0) {
			tv_result_mem_lable.setText(getString(R.string.notclearitem));
			tv_result_clearmem.setVisibility(View.GONE);
		}
		if (clearProcess <= 0) {
			tv_result_process_lable.setText(getString(R.string.notclearitem));
			tv_result_clearprocess.setVisibility(View.GONE);
		}
		if (clearCache <= 0) {
			tv_result_cache_lable.setText(getString(R.string.notclearitem));
			tv_result_clearcache.setVisibility(View.GONE);
		}
		if (clearHistory <= 0) {
			tv_result_history_lable.setText(getString(R.string.notclearitem));
			tv_result_clearhistory.setVisibility(View.GONE);
		}
		// With root, autoboot shows either the not-cleared label (when the count is 0 or less) or
		// the count row with its icon. Without root, the row and icon are hidden and both no-root
		// labels are shown.
		if (autoBootHasRoot) {
			if (clearAutoBoot <= 0) {
				if (linear_root_autoboot != null)
					linear_root_autoboot.setVisibility(View.GONE);
				if (tv_not_autoboot_lable1 != null) {
					tv_not_autoboot_lable1.setVisibility(View.VISIBLE);
					tv_not_autoboot_lable1.setText(getString(R.string.notclearitem));

				}
			} else {
				if (linear_root_autoboot != null)
					linear_root_autoboot.setVisibility(View.VISIBLE);
				if (img_not_autoboot != null)
					img_not_autoboot.setVisibility(View.VISIBLE);
				if (tv_not_autoboot_lable1 != null)
					tv_not_autoboot_lable1.setVisibility(View.GONE);
				if (tv_not_autoboot_lable2 != null)
					tv_not_autoboot_lable2.setVisibility(View.GONE);
				if (tv_result_clearautoboot != null) {
					tv_result_clearautoboot.setText(clearAutoBoot
							+ getString(R.string.clear_num));
				}
			}
		} else {
			if (linear_root_autoboot != null)
				linear_root_autoboot.setVisibility(View.GONE);
			if (img_not_autoboot != null)
				img_not_autoboot.setVisibility(View.GONE);
			if (tv_not_autoboot_lable1 != null)
				tv_not_autoboot_lable1.setVisibility(View.VISIBLE);
			if (tv_not_autoboot_lable2 != null)
				tv_not_autoboot_lable2.setVisibility(View.VISIBLE);
		}

		if (tv_result_clearmem != null) {
			tv_result_clearmem.setText(clearMemory + "M");
		}
		if (tv_result_clearprocess != null) {
			tv_result_clearprocess.setText(clearProcess
					+ getString(R.string.process_unit));
		}
		if (tv_result_clearcache != null) {
			// Cache is divided by 1024 and formatted in the default locale with at most two
			// decimals, e.g. 1536 becomes 1.5. A value that rounds to "0", such as 2 (0.00195), is
			// treated as nothing cleared even though clearCache is positive.
			NumberFormat numFormat = NumberFormat.getNumberInstance();
			numFormat.setMaximumFractionDigits(2);
			float nCache = clearCache / 1024f;
			String sCache = numFormat.format(nCache);
			if (!sCache.equals("0")) {
				tv_result_clearcache.setText(sCache + "M");
			} else {
				tv_result_cache_lable.setText(getString(R.string.notclearitem));
				tv_result_clearcache.setVisibility(View.GONE);
			}

		}
		if (tv_result_clearhistory != null) {
			tv_result_clearhistory.setText(clearHistory + "B");
		}
	}

	/**
	 * Created as a field initialiser during construction on the main thread, so it exists before
	 * onCreate calls setData, and its messages run on the UI thread where they may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DELAY_SHOWDATA: {
				showResult();
				break;
			}
			case MSG_SHOW_STATUS: {
				if (tv_result_memory_status != null) {

					// The status thresholds differ from the colour bands: up to 0.6 is excellent,
					// up to 0.7 fine, up to 0.8 normal, up to 0.9 not good, and above 0.9 bad. For
					// example, 0.75 gives normal while its colour is blue. A negative or NaN value
					// sets no status text.
					layout_result_review.setVisibility(View.VISIBLE);
					tv_result_memory_status.setVisibility(View.VISIBLE);
					if (usedPercent >= 0 && usedPercent <= 0.6) {
						if (tv_result_memory_status != null) {
							tv_result_memory_status
									.setText(R.string.status_excellent);
						}
					} else if (usedPercent > 0.6 && usedPercent <= 0.7) {
						if (tv_result_memory_status != null) {
							tv_result_memory_status
									.setText(R.string.status_fine);
						}
					} else if (usedPercent > 0.7 && usedPercent <= 0.8) {
						if (tv_result_memory_status != null) {
							tv_result_memory_status
									.setText(R.string.status_normal);
						}
					} else if (usedPercent > 0.8 && usedPercent <= 0.9) {
						if (tv_result_memory_status != null) {
							tv_result_memory_status
									.setText(R.string.status_nogood);
						}
					} else if (usedPercent > 0.9) {
						if (tv_result_memory_status != null) {
							tv_result_memory_status
									.setText(R.string.status_bad);
						}
					}
					// The acceleration figure is shown as a bare number, without a unit.
					tv_result_acceleration.setText((new StringBuilder())
							.append(clearAcceleration).toString());
				}
				break;
			}
			case MSG_SHOW_RESULT1: {
				// Each step loads a new Animation, so a row does not share the instance still
				// running on the previous row.
				result_out_ani = AnimationUtils.loadAnimation(
						ClearResultActivity.this, R.anim.result_out_ani);
				layout_result1.setVisibility(View.VISIBLE);
				layout_result1.startAnimation(result_out_ani);
				mHandler.sendEmptyMessageDelayed(MSG_SHOW_RESULT2, 500);
				break;
			}
			case MSG_SHOW_RESULT2: {
				result_out_ani = AnimationUtils.loadAnimation(
						ClearResultActivity.this, R.anim.result_out_ani);
				layout_result2.setVisibility(View.VISIBLE);
				// Rows two to five each reveal a divider line together with the row.
				img_result_line1.setVisibility(View.VISIBLE);
				layout_result2.startAnimation(result_out_ani);
				mHandler.sendEmptyMessageDelayed(MSG_SHOW_RESULT3, 500);
				break;
			}
			case MSG_SHOW_RESULT3: {
				result_out_ani = AnimationUtils.loadAnimation(
						ClearResultActivity.this, R.anim.result_out_ani);
				layout_result3.setVisibility(View.VISIBLE);
				img_result_line2.setVisibility(View.VISIBLE);
				layout_result3.startAnimation(result_out_ani);
				mHandler.sendEmptyMessageDelayed(MSG_SHOW_RESULT4, 500);
				break;
			}
			case MSG_SHOW_RESULT4: {
				result_out_ani = AnimationUtils.loadAnimation(
						ClearResultActivity.this, R.anim.result_out_ani);
				layout_result4.setVisibility(View.VISIBLE);
				img_result_line3.setVisibility(View.VISIBLE);
				layout_result4.startAnimation(result_out_ani);
				mHandler.sendEmptyMessageDelayed(MSG_SHOW_RESULT5, 500);
				break;
			}
			case MSG_SHOW_RESULT5: {
				result_out_ani = AnimationUtils.loadAnimation(
						ClearResultActivity.this, R.anim.result_out_ani);
				layout_result5.setVisibility(View.VISIBLE);
				img_result_line4.setVisibility(View.VISIBLE);
				layout_result5.startAnimation(result_out_ani);
				// This is the last step; nothing further is scheduled.
				break;
			}
			default:
				break;
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // UMeng
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // UMeng
	}

	/**
	 * A null token matches every pending message and callback on mHandler, so all of them are
	 * removed.
	 */
	@Override
	protected void onDestroy() {
		// the reveal steps still queued end with the screen
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
