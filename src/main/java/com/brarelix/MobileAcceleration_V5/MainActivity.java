/*
 * Runs the main memory-cleaning screen: a pie gauge shows used memory, a single button starts a
 * clean, and menu buttons open the other screens. A Handler on the main thread drives the gauge:
 * onCreate posts MSG_INIT_MEM after 1 s, then MSG_MEM_DELAY calls checkMemStatus, which posts
 * MSG_MEM_LEVEL, which posts MSG_MEM_DELAY again 3 s later. That loop runs only while the shared
 * flag hasInit is true; onStop and MSG_GONE_WIDGET clear it, and checkMemStatus and
 * checkResultDelay set it. A clean runs through ClearBusiness, whose CleanOver callbacks move the
 * step strip and finally open MainResultActivity with the result. Returning from that screen lets
 * onStart restore the idle widgets and restart the loop through checkResultDelay.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.brarelix.MobileAcceleration_V5.dao.DeleteHelper;
import com.brarelix.MobileAcceleration_V5.domain.AcceleratResault;
import com.brarelix.MobileAcceleration_V5.model.FilesManager;
import com.brarelix.MobileAcceleration_V5.tool.ClearBusiness;
import com.brarelix.MobileAcceleration_V5.tool.Desktop;
import com.brarelix.MobileAcceleration_V5.tool.HttpHelper;
import com.brarelix.MobileAcceleration_V5.tool.MsgManager;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.brarelix.MobileAcceleration_V5.view.SlidingMenu;
import com.brarelix.MobileAcceleration_V5.widget.HorizontalView;
import com.brarelix.MobileAcceleration_V5.widget.PieProgressBar;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.FileOutputStream;
import java.util.Date;

/**
 * ClearBusiness reports each clean step back through the CleanOver callbacks at the end of the
 * class, which scroll horizon_procress through positions 0 to 5.
 */
public class MainActivity extends Activity implements View.OnClickListener, ClearBusiness.CleanOver {

	/**
	 * Posted once at the end of onCreate; the handler answers it with onUpdate and then
	 * setAutoWork.
	 */
	public final static int CREATE_REFRESH = 8008;

	/**
	 * Carries a fresh reading; when hasInit is true the handler redraws the gauge and schedules
	 * MSG_MEM_DELAY 3 s later.
	 */
	private static final int MSG_MEM_LEVEL = 12;
	/**
	 * Makes the handler call checkMemStatus, which posts MSG_MEM_LEVEL, so these two codes form
	 * the refresh loop until hasInit goes false or the messages are removed.
	 */
	private static final int MSG_MEM_DELAY = 13;
	/**
	 * The first reading, posted 1 s after onCreate; it starts the gauge animation and the loop 2 s
	 * later, whatever hasInit holds.
	 */
	private static final int MSG_INIT_MEM = 14;
	/**
	 * Switches the panel into clean mode: hides the gauge labels, shows the step strip and starts
	 * the fade chain.
	 */
	private static final int MSG_GONE_WIDGET = 16;

	/**
	 * Posted 1 s after the last clean step to open the result screen.
	 */
	private static final int MSG_VISIABLE_WIDGET = 15;
	/**
	 * Reading taken on return from the result screen; it redraws at once but resumes the loop only
	 * after 30 s.
	 */
	private static final int MSG_RESULT_DELAY = 17;

	/**
	 * onCreate overwrites this with the app files directory plus "/cached.png", so the literal
	 * only holds until then.
	 */
	public static String SCREENSHOT_PATH = "/data/data/com.brarelix.MobileAcceleration_V5/files/cached.png";
	/**
	 * Intent extra key; onCreate logs a non-empty value as an analytics event.
	 */
	public static String OPEN_FROM = "from";
	private PieProgressBar pieProgressBar;
	private TextView tv_topapp;
	public Button btn_fast_acceleration;
	private Button btn_appmanager;
	private Button btn_more;
	private Button btn_setting;
	private Button btn_topapp;
	private Button btn_smanage;
	private Button btn_flow;

	/**
	 * Hidden by setAutoWork when the SDK level is below 8.
	 */
	private View layout_flow_setting;

	/**
	 * Step strip shown only while a clean runs; the CleanOver callbacks scroll it.
	 */
	private HorizontalView horizon_procress;
	private ImageView img_horizontalview_bg;
	/**
	 * Shown when the update listener reports a new version, hidden when it reports none.
	 */
	private View iv_more_update;
	/**
	 * Visible until the settings entry has been clicked once, which stores "Blow_main_guide".
	 */
	private View iv_blow_open;
	private View iv_secret_msg;
	/**
	 * Shown when the top entry was never clicked or was last clicked more than two days ago.
	 */
	private View iv_topapp_msg;

	private SlidingMenu mSlidingMenu;
	/**
	 * Written on the update listener's callback and read by handler case 1.
	 */
	private boolean haveNewVersion = false;
	/**
	 * Set by showClearAutoBoot, cleared by showUnClearAutoBoot and startAcceleration, then passed
	 * to the result screen.
	 */
	private boolean autoBootHasRoot = false;
	/**
	 * Gates the refresh loop and the fade chain: true lets MSG_MEM_LEVEL and MSG_RESULT_DELAY
	 * redraw, false lets the fade listeners keep swapping animations.
	 */
	private boolean hasInit = true;
	private ActivityManager am;
	/**
	 * Every usedPercent below divides a used amount by this value as float division.
	 */
	private int totalMemory;
	/**
	 * Set when the result screen opens; onClick refuses a new clean within 30 s of it, and the
	 * initial 0 lets the first click through.
	 */
	private long lastClickTime = 0;
	/**
	 * Only the first showMenu call animates the center view.
	 */
	private boolean showCenterAnim = true;

	/**
	 * Cleared when a clean starts, filled by showAcceleration, sent to the result screen and
	 * reread by checkResultDelay.
	 */
	private AcceleratResault acceleratResult;

	private View layout_memory_count;
	private View tv_mobile_status_lable;
	private View tv_accelerat_lable;
	private TextSwitcher tv_memory_status;
	private TextView tv_used_memory;
	/**
	 * fadeOut and fadeIn start each other on end while hasInit is false, so the gauge pulses for
	 * the length of a clean.
	 */
	private Animation fadeOut;
	private Animation fadeIn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate for the window to pick it up.
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if (i != null) {
			String s = i.getStringExtra(OPEN_FROM);
			if (!TextUtils.isEmpty(s))
				MobclickAgent.onEvent(getApplicationContext(), s);
		}

		// Android requires window features to be requested before setContentView; the custom title
		// layout is set after content exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_title);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("   " + getString(R.string.app_name));

		// Menu and center views are attached before findView, which looks up ids across the whole
		// window.
		mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
		mSlidingMenu.setMenuView(getLayoutInflater().inflate(
				R.layout.layout_menu, null));
		mSlidingMenu.setCenterView(getLayoutInflater().inflate(
				R.layout.layout_center, null));

		findView();
		// Runs after findView because it may restyle btn_topapp and tv_topapp.
		checkGoApk();
		SCREENSHOT_PATH = this.getApplicationContext().getFilesDir()
				.getAbsolutePath()
				+ "/cached.png";

		hasInit = true;
		am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Shifting right by 20 divides by 2^20, so 1,073,741,824 becomes 1024. Every used-memory
		// ratio below divides by this value.
		totalMemory = (int) (Tools.getTotalMemory() >> 20);
		// Needs am and totalMemory, which are set just above.
		initMemStatus();

		// initDeleteMsg runs only when Tools.SHOW_DELETE_MSG is set.
		if (Tools.SHOW_DELETE_MSG)
			initDeleteMsg();

		Tools.LogD("MainActivity onCreate");

		mHandler.sendEmptyMessage(CREATE_REFRESH);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Tools.LogD("MainActivity onStart");
		// Fade animations for the memory-status switcher when its text changes.
		Animation in = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		if (tv_memory_status != null) {
			tv_memory_status.setInAnimation(in);
			tv_memory_status.setOutAnimation(out);
		}
		// Resets the panel to its idle look on every start; exceptions are swallowed so a missing
		// view does not stop the activity.
		try {
			btn_fast_acceleration.setVisibility(View.VISIBLE);
			horizon_procress.setVisibility(View.GONE);
			img_horizontalview_bg.setVisibility(View.GONE);
			pieProgressBar
					.setBackgroundResource(R.drawable.common_pie_progress_panel);
		} catch (Exception e) {
		}

		// hasInit is false only after onStop or a started clean, so a first start skips this;
		// returning from the result screen restores the gauge and labels and rereads memory.
		if (!hasInit) {
			try {
				pieProgressBar.clearAnimation();
				pieProgressBar.setOnDraw(true);
				pieProgressBar
						.setBackgroundResource(R.drawable.common_pie_progress_panel);
				tv_memory_status.setVisibility(View.VISIBLE);
				tv_accelerat_lable.setVisibility(View.GONE);
				layout_memory_count.setVisibility(View.VISIBLE);
				tv_mobile_status_lable.setVisibility(View.VISIBLE);
				// Puts the step strip back at its first step for the next clean.
				horizon_procress.initPosition(0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			checkResultDelay();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Tools.LogD("MainActivity onStop");
		// Stops the loop and lets pending MSG_MEM_LEVEL or MSG_MEM_DELAY be ignored even if they
		// slip through.
		hasInit = false;
		mHandler.removeMessages(MSG_MEM_LEVEL);
		mHandler.removeMessages(MSG_MEM_DELAY);
	}

	@Override
	public void onDestroy() {
		Tools.LogD("MainActivity onDestroy");
		super.onDestroy();
		mHandler.removeMessages(MSG_MEM_LEVEL);
		mHandler.removeMessages(MSG_MEM_DELAY);
		MsgManager.getInstance(this).sendMsg(9001);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tools.LogD("MainActivity onResume");
		MobclickAgent.onResume(this);

		// Message 0 arrives 30 ms later and calls showMenu.
		mHandler.sendEmptyMessageDelayed(0, 30);
		if (iv_blow_open != null) {
			if (Tools.getSprBoolean(this, "Blow_main_guide", false)) {
				iv_blow_open.setVisibility(View.INVISIBLE);
			} else
				iv_blow_open.setVisibility(View.VISIBLE);
		}
		if (iv_secret_msg != null) {
			if (Tools.getSprBoolean(this, "receive message", false))
				iv_secret_msg.setVisibility(View.VISIBLE);
			else
				iv_secret_msg.setVisibility(View.INVISIBLE);
		}

		if (iv_topapp_msg != null) {
			// Example: a last click three days ago is more than 2*24*60*60*1000 = 172,800,000 ms
			// old, so the badge shows; builds with Tools.SUMSUNG_VERSION set never show it.
			long last = Tools.getSprLong(this, "top click", 0);
			Date date = new Date();
			if ((last == 0
					|| date.getTime() > 2 * 24 * 60 * 60 * 1000 + last)
					&& !Tools.SUMSUNG_VERSION)
				iv_topapp_msg.setVisibility(View.VISIBLE);
			else
				iv_topapp_msg.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Tools.LogD("MainActivity onPause");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Tools.LogD("MainActivity onRestart");
	}

	/**
	 * for result activity back
	 */
	private void checkResultDelay() {
		// Sets hasInit first so the MSG_RESULT_DELAY it posts passes the handler's gate.
		try {
			hasInit = true;
			if (btn_fast_acceleration != null)
				btn_fast_acceleration.setEnabled(true);
			int availMemory = 0;
			float usedMemory = 0;
			float usedPercent = 0;
			// Prefers the memory figures from the finished clean; without one it takes a live
			// reading. Example: totalMemory 1024 and usedMemory 512 give usedPercent 0.5.
			if (acceleratResult != null) {
				availMemory = acceleratResult.availMemory;
				usedMemory = acceleratResult.usedMemory;
				usedPercent = usedMemory / totalMemory;
			} else {
				availMemory = Tools.getNowAvailMemory(am);
				usedMemory = totalMemory - availMemory;
				usedPercent = usedMemory / totalMemory;
			}
			// The reading goes through a message so the gauge is redrawn on the handler's queue
			// rather than inline.
			Message msg = new Message();
			msg.what = MSG_RESULT_DELAY;
			Bundle data = new Bundle();
			data.putFloat("usedMemory", usedMemory);
			data.putFloat("usedPercent", usedPercent);
			data.putInt("totalMemory", totalMemory);
			msg.setData(data);
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkMemStatus() {
		// Also re-enables the clean button, which findView left disabled until the first reading.
		try {
			hasInit = true;
			if (btn_fast_acceleration != null)
				btn_fast_acceleration.setEnabled(true);
			int availMemory = Tools.getNowAvailMemory(am);
			float usedMemory = totalMemory - availMemory;
			float usedPercent = usedMemory / totalMemory;
			Message msg = new Message();
			msg.what = MSG_MEM_LEVEL;
			Bundle data = new Bundle();
			data.putFloat("usedMemory", usedMemory);
			data.putFloat("usedPercent", usedPercent);
			data.putInt("totalMemory", totalMemory);
			msg.setData(data);
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initDeleteMsg() {
		// Offline it calls beUpdated with 0; online it reads a remote version and, when beUpdated
		// returns false, fetches and stores the matching data.
		DeleteHelper.refreshAppdata(this);
		if (!HttpHelper.isNetworkAvailable(this))
			DeleteHelper.beUpdated(0, this);
		else {
			String version = MobclickAgent.getConfigParams(this,
					DeleteHelper.UMENG_DATA_VERSION);
			if (!TextUtils.isEmpty(version)) {
				// trim allows surrounding spaces; any other non-digit text makes Integer.valueOf
				// throw, and nothing here catches it.
				int newVersion = Integer.valueOf(version.trim());
				if (!DeleteHelper.beUpdated(newVersion, this)) {
					String data = MobclickAgent.getConfigParams(this,
							DeleteHelper.UMENG_DATA);
					DeleteHelper.jsonStore(newVersion, data, this);
				}
			}
		}
	}

	/**
	 * Unlike checkMemStatus this does not touch hasInit or the button, and the first reading waits
	 * 1 s.
	 */
	private void initMemStatus() {
		try {
			int availMemory = Tools.getNowAvailMemory(am);
			float usedMemory = totalMemory - availMemory;
			float usedPercent = usedMemory / totalMemory;
			Message msg = new Message();
			msg.what = MSG_INIT_MEM;
			Bundle data = new Bundle();
			data.putFloat("usedMemory", usedMemory);
			data.putFloat("usedPercent", usedPercent);
			data.putInt("totalMemory", totalMemory);
			msg.setData(data);
			mHandler.sendMessageDelayed(msg, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Created as a field during construction on the main thread, so every message here runs on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CREATE_REFRESH:
				onUpdate();
				setAutoWork();
				break;

			case MSG_MEM_LEVEL:
				// Readings that arrive after onStop or during a clean are dropped and do not
				// reschedule, which ends the loop.
				if (hasInit) {
					Tools.LogD("MSG_MEM_LEVEL");
					Bundle data = msg.getData();
					float usedMemory = data.getFloat("usedMemory", 0);
					float usedPercent = data.getFloat("usedPercent", 0);
					// Shadows the field with the value packed in the message.
					int totalMemory = data.getInt("totalMemory", 0);
					setMemoryStatus(usedPercent);
					setMemoryColor(usedPercent);

					if (pieProgressBar != null) {
						pieProgressBar.setMaxProgress(totalMemory);
						pieProgressBar.setCurProgress((int) usedMemory);
						pieProgressBar.invalidateCurProgress((int) usedMemory);
					}
					Message _msg = new Message();
					_msg.what = MSG_MEM_DELAY;
					mHandler.sendMessageDelayed(_msg, 3000);
				}
				break;
			case MSG_MEM_DELAY:
				if (hasInit) {
					Tools.LogD("MSG_MEM_DELAY");
					checkMemStatus();
				}
				break;
			// Not gated by hasInit; the gauge animation starts and the loop is scheduled 2 s later
			// either way.
			case MSG_INIT_MEM:
				Tools.LogD("MSG_INIT_MEM");
				if (pieProgressBar != null) {
					Bundle _data = msg.getData();
					float usedMemory = _data.getFloat("usedMemory", 0);
					float usedPercent = _data.getFloat("usedPercent", 0);
					int totalMemory = _data.getInt("totalMemory", 0);
					setMemoryColor(usedPercent);
					pieProgressBar.setMaxProgress(totalMemory);
					pieProgressBar.setCurProgress((int) usedMemory);
					pieProgressBar.startFrontAnimation(true);
				}

				mHandler.sendEmptyMessageDelayed(MSG_MEM_DELAY, 2000);
				break;
			case MSG_GONE_WIDGET:
				try {
					Tools.LogD("MSG_GONE_WIDGET");
					// Clearing hasInit stops the loop and lets the fade listeners keep alternating
					// after the first fadeOut ends.
					hasInit = false;
					layout_memory_count.setVisibility(View.GONE);
					tv_mobile_status_lable.setVisibility(View.GONE);
					tv_memory_status.setVisibility(View.GONE);
					tv_accelerat_lable.setVisibility(View.VISIBLE);
					pieProgressBar.startAnimation(fadeOut);
					btn_fast_acceleration.setVisibility(View.GONE);
					horizon_procress.setVisibility(View.VISIBLE);
					img_horizontalview_bg.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_VISIABLE_WIDGET:
				showResult();
				break;

			// Same redraw as MSG_MEM_LEVEL, but the next reading waits 30 s.
			case MSG_RESULT_DELAY:
				if (hasInit) {
					Tools.LogD("MSG_RESULT_DELAY");
					Bundle rdata = msg.getData();
					float usedMemory = rdata.getFloat("usedMemory", 0);
					float usedPercent = rdata.getFloat("usedPercent", 0);
					int totalMemory = rdata.getInt("totalMemory", 0);
					setMemoryStatus(usedPercent);
					setMemoryColor(usedPercent);

					if (pieProgressBar != null) {
						pieProgressBar.setMaxProgress(totalMemory);
						pieProgressBar.setCurProgress((int) usedMemory);
						pieProgressBar.invalidateCurProgress((int) usedMemory);
					}

					Message r_msg = new Message();
					r_msg.what = MSG_MEM_DELAY;
					mHandler.sendMessageDelayed(r_msg, 30 * 1000);
				}
				break;
			// Sent by onResume after 30 ms.
			case 0:
				showMenu();
				break;

			// Sent by the update listener so the badge changes on the UI thread.
			case 1:
				try {
					if (haveNewVersion) {
						if (iv_more_update != null)
							iv_more_update.setVisibility(View.VISIBLE);
					} else {
						if (iv_more_update != null)
							iv_more_update.setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	};

	private void startAcceleration() {
		// Dropping the old result keeps showAcceleration from reusing it when the next clean
		// reports none.
		acceleratResult = null;
		autoBootHasRoot = false;
		// Pending readings are removed so they cannot redraw the gauge mid-clean.
		mHandler.removeMessages(MSG_MEM_LEVEL);
		mHandler.removeMessages(MSG_MEM_DELAY);

		ClearBusiness business = new ClearBusiness(this, this);
		business.doClear();

		FilesManager.getInstance(this).getSoftwareInstall();
	}

	private void showResult() {
		try {
			// The 30 s click throttle counts from this moment.
			lastClickTime = System.currentTimeMillis();
			Intent intent = new Intent(this, MainResultActivity.class);

			intent.putExtra("autoBootHasRoot", autoBootHasRoot);
			intent.putExtra("acceleratResult", acceleratResult);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks one colour for the gauge arc and both texts by band: 0.1 to 0.9 uses the resource
	 * colour, up to 0.95 the second, up to 1.0 the third, and anything else, such as below 0.1,
	 * the last.
	 */
	private void setMemoryColor(float usedPercent) {
		if (tv_memory_status == null || pieProgressBar == null
				|| tv_used_memory == null)
			return;
		// The switcher's visible child, since the colour goes on the TextView shown now.
		TextView memorySwitch = (TextView) tv_memory_status.getCurrentView();
		if (usedPercent >= 0.1 && usedPercent <= 0.9) {
			int color = getResources().getColor(R.color.color_result_blue);
			pieProgressBar.setCurPaintColor(color);
			tv_used_memory.setTextColor(color);
			memorySwitch.setTextColor(color);
		} else if (usedPercent > 0.9 && usedPercent <= 0.95) {
			pieProgressBar.setCurPaintColor(Color.parseColor("#ff842a"));
			tv_used_memory.setTextColor(Color.parseColor("#ff842a"));
			memorySwitch.setTextColor(Color.parseColor("#ff842a"));
		} else if (usedPercent > 0.95 && usedPercent <= 1.0) {
			pieProgressBar.setCurPaintColor(Color.parseColor("#ff451e"));
			tv_used_memory.setTextColor(Color.parseColor("#ff451e"));
			memorySwitch.setTextColor(Color.parseColor("#ff451e"));
		} else {
			pieProgressBar.setCurPaintColor(Color.parseColor("#6bd1ee"));
			tv_used_memory.setTextColor(Color.parseColor("#6bd1ee"));
			memorySwitch.setTextColor(Color.parseColor("#6bd1ee"));
		}
	}

	/**
	 * Maps usedPercent to a status text at cut points 0.7, 0.8, 0.9 and 0.95. Example: 0.75 gives
	 * status_fine; a negative value leaves the text unchanged.
	 */
	private void setMemoryStatus(float usedPercent) {
		if (usedPercent >= 0 && usedPercent <= 0.7) {
			if (tv_memory_status != null)
				tv_memory_status.setText(getString(R.string.status_excellent));
		} else if (usedPercent > 0.7 && usedPercent <= 0.8) {
			if (tv_memory_status != null)
				tv_memory_status.setText(getString(R.string.status_fine));
		} else if (usedPercent > 0.8 && usedPercent <= 0.9) {
			if (tv_memory_status != null)
				tv_memory_status.setText(getString(R.string.status_normal));
		} else if (usedPercent > 0.9 && usedPercent <= 0.95) {
			if (tv_memory_status != null)
				tv_memory_status.setText(getString(R.string.status_nogood));
		} else if (usedPercent > 0.95) {
			tv_memory_status.setText(getString(R.string.status_bad));
		}
	}

	private void setAutoWork() {
		// Starts WorkService only when it is not already running.
		boolean work_run = Tools.isServiceRunning(getApplicationContext(),
				WorkService.class.getName());
		if (!work_run) {
			Intent work_service = new Intent(this, WorkService.class);
			startService(work_service);
		}

		// On first launch the stored value defaults to 3: 0 stops auto acceleration, 30 passes it
		// as the third argument, and any other value as the second.
		if (Tools.isFirstLauncher(getApplicationContext())) {
			int acceleration_value = Tools.getSprInt(getApplicationContext(),
					"auto_acceleration_value", 3);

			if (acceleration_value == 0)
				Tools.stopAutoAccelerate(getApplicationContext());
			else if (acceleration_value == 30)
				Tools.startAutoAccelerate(getApplicationContext(), 0,
						acceleration_value);
			else
				Tools.startAutoAccelerate(getApplicationContext(),
						acceleration_value, 0);

			// 首次启动,生成图标
			Tools.hadFirstLauncher(getApplicationContext());
			Desktop.createShortcut(
					getApplicationContext(),
					(String) getApplicationInfo().loadLabel(getPackageManager()),
					getPackageManager().getLaunchIntentForPackage(
							getPackageName()), R.drawable.ic_launcher);
		} else {
			// After the first launch the schedule is rebuilt only when "updateRun" is true, with a
			// default of 0, stopping any running schedule first.
			boolean ret = Tools.getSprBoolean(getApplicationContext(),
					"updateRun", false);
			if (ret) {
				int acceleration_value = Tools.getSprInt(
						getApplicationContext(), "auto_acceleration_value", 0);
				if (acceleration_value == 0)
					Tools.stopAutoAccelerate(getApplicationContext());
				else if (acceleration_value == 30) {
					Tools.stopAutoAccelerate(getApplicationContext());
					Tools.startAutoAccelerate(getApplicationContext(), 0,
							acceleration_value);
				} else {
					Tools.stopAutoAccelerate(getApplicationContext());
					Tools.startAutoAccelerate(getApplicationContext(),
							acceleration_value, 0);
				}
			}
		}
		// Build.VERSION.SDK is a string, so it is parsed; a parse failure is printed and leaves
		// the flow setting visible.
		String sdkLevel = Build.VERSION.SDK;
		try {
			int level = Integer.parseInt(sdkLevel);
			if (level < 8)
				if (layout_flow_setting != null)
					layout_flow_setting.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void findView() {
		layout_flow_setting = findViewById(R.id.layout_flow_setting);
		btn_appmanager = (Button) findViewById(R.id.btn_appmanager);
		btn_more = (Button) findViewById(R.id.btn_more);
		btn_setting = (Button) findViewById(R.id.btn_setting);
		btn_topapp = (Button) findViewById(R.id.btn_topapp);
		btn_flow = (Button) findViewById(R.id.btn_flow);
		btn_smanage = (Button) findViewById(R.id.btn_smanage);

		// Each text label shares the listener of its button, so tapping either opens the same
		// screen.
		View tv_appmanager = findViewById(R.id.tv_appmanager);
		View tv_more = findViewById(R.id.tv_more);
		View tv_setting = findViewById(R.id.tv_setting);
		View tv_smanage = findViewById(R.id.tv_smanage);
		View tv_flow = findViewById(R.id.tv_flow);
		tv_topapp = (TextView) findViewById(R.id.tv_topapp);
		iv_more_update = findViewById(R.id.iv_more_update);
		iv_blow_open = findViewById(R.id.iv_setting_blow);
		iv_secret_msg = findViewById(R.id.iv_secret_msg);
		iv_topapp_msg = findViewById(R.id.iv_topapp_blow);

		tv_flow.setOnClickListener(this);
		tv_appmanager.setOnClickListener(this);
		tv_more.setOnClickListener(this);
		tv_setting.setOnClickListener(this);
		tv_topapp.setOnClickListener(this);
		tv_smanage.setOnClickListener(this);

		btn_flow.setOnClickListener(this);
		btn_appmanager.setOnClickListener(this);
		btn_more.setOnClickListener(this);
		btn_setting.setOnClickListener(this);
		btn_topapp.setOnClickListener(this);
		btn_smanage.setOnClickListener(this);

		layout_memory_count = findViewById(R.id.layout_memory_count);
		tv_mobile_status_lable = findViewById(R.id.tv_mobile_status_lable);
		tv_accelerat_lable = findViewById(R.id.tv_accelerat_lable);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.gradually_out);
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.gradually_in);

		// fadeIn and fadeOut each start the other on end while hasInit is false; once it turns
		// true the chain stops after the current animation.
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (pieProgressBar != null && !hasInit) {
					pieProgressBar.startAnimation(fadeOut);
					pieProgressBar.setOnDraw(false);
					pieProgressBar
							.setBackgroundResource(R.drawable.oval_light);
				}
			}
		});
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (pieProgressBar != null && !hasInit) {
					pieProgressBar.startAnimation(fadeIn);
					pieProgressBar.setOnDraw(false);
					pieProgressBar
							.setBackgroundResource(R.drawable.oval_light);
				}
			}
		});
		img_horizontalview_bg = (ImageView) findViewById(R.id.img_horizontalview_bg);

		tv_used_memory = (TextView) findViewById(R.id.tv_used_memory);
		tv_memory_status = (TextSwitcher) findViewById(R.id.tv_memory_status);
		// A TextSwitcher needs this factory to build its two children before any setText call.
		tv_memory_status.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView t = new TextView(MainActivity.this);
				t.setGravity(Gravity.CENTER_HORIZONTAL);
				t.setTextSize(32);
				return t;
			}
		});

		horizon_procress = (HorizontalView) findViewById(R.id.horizon_procress);
		pieProgressBar = (PieProgressBar) findViewById(R.id.pieProgressBar);
		pieProgressBar.setTextView(tv_used_memory);
		pieProgressBar.setCurPaintWidth(((int) (getResources()
				.getDimension(R.dimen.main_panel_width))));
		btn_fast_acceleration = (Button) findViewById(R.id.btn_fast_acceleration);
		// Disabled until checkMemStatus or checkResultDelay enables it.
		if (btn_fast_acceleration != null)
			btn_fast_acceleration.setEnabled(false);
		btn_fast_acceleration.setOnClickListener(this);

	}

	private void checkGoApk() {
		try {
			// Reads the UMENG_CHANNEL meta-data from the manifest; a NameNotFoundException is only
			// printed.
			ApplicationInfo app = this.getPackageManager().getApplicationInfo(
					this.getPackageName(), PackageManager.GET_META_DATA);
			boolean isTargetApk = false;
			if (app != null && app.metaData != null) {
				Bundle bundle = app.metaData;
				Object obj = null;
				try {
					obj = bundle.get("UMENG_CHANNEL");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (obj != null) {
					// Lowercased so the match ignores case; any of three channel names marks the
					// build and turns the top entry into the blow screen entry.
					String channelName = obj.toString().toLowerCase();
					if (!TextUtils.isEmpty(channelName)) {
						if (channelName.equals("goapk")) {
							isTargetApk = true;
						} else if (channelName.equals("sumsung")) {
							isTargetApk = true;
						} else if (channelName.equals("amazon")) {
							isTargetApk = true;
						}
					}
				}
			}

			if (isTargetApk) {
				Tools.SUMSUNG_VERSION = true;
				btn_topapp.setBackgroundResource(R.drawable.btn_menu_blow);
				tv_topapp.setText(R.string.menu_blow_btn);
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void onUpdate() {
		// Checks for updates on any network with the library's own popup; the listener only
		// records the status and posts message 1.
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);

		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				// Statuses other than 0 and 1 leave haveNewVersion and the badge unchanged.
				case 0: // has update
					haveNewVersion = true;
					if (mHandler != null)
						mHandler.sendEmptyMessage(1);
					break;
				case 1: // has no update
					haveNewVersion = false;
					if (mHandler != null)
						mHandler.sendEmptyMessage(1);
					break;
				}
			}
		});
	}

	public void showMenu() {
		// Animates the center view only on the first call.
		mSlidingMenu.showMenuView(showCenterAnim);
		if (showCenterAnim)
			showCenterAnim = false;
	}

	public void toSettingActivity() {

		MobclickAgent.onEvent(this.getApplicationContext(), "shezhigengduo");
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	public void toAppManageActivity(int count) {
		MobclickAgent.onEvent(this.getApplicationContext(), "ruanjianguanli");
		Intent intent = new Intent(this, UninstallActivity.class);
		intent.putExtra("set_uninstall_apps", count);
		startActivity(intent);
	}

	public void toBlowActivity() {
		Intent intent = new Intent(this, BlowActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void toTopAppActivity() {
		MobclickAgent.onEvent(this.getApplicationContext(), "yingyongtuijian");
		Intent intent = new Intent(this, MyAppActivity.class);
		startActivity(intent);
	}

	public void toMoreActivity() {
		Intent intent = new Intent(this, MoreActivity.class);
		startActivity(intent);
	}

	public void toFlowActivity() {
		MobclickAgent.onEvent(this.getApplicationContext(), "liuliangguanli");
		Intent intent = new Intent(this, FlowActivity.class);
		startActivity(intent);
	}

	public void toSecretActivity() {
		MobclickAgent.onEvent(this.getApplicationContext(), "yinsiguanli");
		// With no saved password the password screen opens in set mode, otherwise in check mode.
		String password = Tools.getSprStr(this, "password set", "");
		Intent intent = new Intent(this, PasswordActivity.class);
		if (TextUtils.isEmpty(password))
			intent.putExtra("password type", PasswordActivity.TYPE_SET);
		else
			intent.putExtra("password type", PasswordActivity.TYPE_CHECK);
		startActivity(intent);
	}

	/**
	 * Captures the window's decor view and writes it to filePath as JPEG at quality 90; returns
	 * true only when a bitmap was written, false when none or on any exception.
	 */
	public static boolean screenShot(Activity activity, String filePath) {
		// 获取屏幕
		View decorview = activity.getWindow().getDecorView();
		// The drawing cache must be enabled and built before getDrawingCache returns a bitmap;
		// destroyDrawingCache frees it afterwards.
		decorview.setDrawingCacheEnabled(true);
		decorview.buildDrawingCache();
		Bitmap bitmap = decorview.getDrawingCache();

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// 保存图片
		try {

			FileOutputStream fos = new FileOutputStream(filePath);
			if (fos != null && bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
				decorview.destroyDrawingCache();
				return true;
			}
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		decorview.destroyDrawingCache();

		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fast_acceleration:
			MobclickAgent.onEvent(this.getApplicationContext(), "yijianjiasu");
			// Example: a result opened at time T makes a click at T plus 20 s show the toast and
			// return without cleaning.
			if ((System.currentTimeMillis() - lastClickTime) < 30000) {
				Toast.makeText(this, getString(R.string.clear_times),
						Toast.LENGTH_SHORT).show();
				return;
			}
			isClick = true;
			startAcceleration();
			// The clean starts first; the panel switches to clean mode when this message is
			// handled.
			mHandler.sendEmptyMessage(MSG_GONE_WIDGET);
			break;
		case R.id.btn_flow:
		case R.id.tv_flow:
			toFlowActivity();
			break;
		case R.id.btn_appmanager:
		case R.id.tv_appmanager:
			toAppManageActivity(0);
			break;

		case R.id.btn_smanage:
		case R.id.tv_smanage:
			toSecretActivity();
			break;
		case R.id.btn_topapp:
		case R.id.tv_topapp:
			// Marked builds open the blow screen; otherwise the click time is stored, hiding the
			// badge for two days.
			if (Tools.SUMSUNG_VERSION) {
				toBlowActivity();
			} else {
				toTopAppActivity();
				if (iv_topapp_msg != null) {
					iv_topapp_msg.setVisibility(View.INVISIBLE);
					Tools.saveSprLong(getApplicationContext(), "top click",
							new Date().getTime());
				}

			}
			break;
		case R.id.btn_setting:
		case R.id.tv_setting:
			// Saving this hides iv_blow_open from the next onResume on.
			Tools.saveSprBoolean(this, "Blow_main_guide", true);
			toSettingActivity();
			break;
		case R.id.btn_more:
		case R.id.tv_more:
			toMoreActivity();
			break;
		default:
			break;
		}

	}

	@Override
	public void showClearMemory() {
		// Position 0 of the strip is the first clean step.
		if (horizon_procress != null)
			horizon_procress.scrollToPosition(0);
	}

	@Override
	public void showClearProcess() {
		if (horizon_procress != null)
			horizon_procress.scrollToPosition(1);
	}

	@Override
	public void showClearCache() {
		if (horizon_procress != null)
			horizon_procress.scrollToPosition(2);
	}

	@Override
	public void showClearAutoBoot() {
		// Records that this step ran so the result screen gets autoBootHasRoot true.
		autoBootHasRoot = true;
		if (horizon_procress != null)
			horizon_procress.scrollToPosition(3);
	}

	@Override
	public void showClearHistory() {
		if (horizon_procress != null)
			horizon_procress.scrollToPosition(4);
	}

	@Override
	public void showAcceleration(AcceleratResault result) {

		if (horizon_procress != null)
			horizon_procress.scrollToPosition(5);
		if (result != null)
			this.acceleratResult = result;

		mHandler.sendEmptyMessageDelayed(MSG_VISIABLE_WIDGET, 1000);
	}

	private boolean isClick = false;
	private int mUnusedAppCount = -1;

	@Override
	public void showUnClearAutoBoot() {
		// Same strip position as showClearAutoBoot, with the extra flag argument, and
		// autoBootHasRoot reset to false.
		autoBootHasRoot = false;
		if (horizon_procress != null)
			horizon_procress.scrollToPosition(3, true);
	}

}
