/*
 * A started service that runs work() every TICK milliseconds on its Handler. Each tick posts the
 * next one, and onStartCommand clears any pending tick before posting a new one, so repeated
 * starts do not multiply the loop. work() records in the static mAtHomePage whether a launcher is
 * on top, updates AppWatcher, and broadcasts the used-memory fraction under FloatMenuActivity's
 * action. It also checks data flow against the day and month limits, keeps the flow window in step
 * with its preferences, and posts the unused-app notification. Warnings and notifications stay at
 * once per period because a day or month key is stored in preferences.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.brarelix.MobileAcceleration_V5.model.AppWatcher;
import com.brarelix.MobileAcceleration_V5.model.SignalWatcher;
import com.brarelix.MobileAcceleration_V5.model.SmsMng;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The app's background loop, every few seconds while it runs: whether a launcher is on top,
 * AppWatcher's app usage, the used-memory broadcast for the floating menu, flow monitoring with
 * its day and month warnings, and the daily unused-apps notification.
 */
public class WorkService extends Service {
	/**
	 * Written at the start of every tick and read by showFlowWindow to hide the window away from
	 * the launcher.
	 */
	public static boolean mAtHomePage = false;
	public static final String CHANNEL_ID = "work";
	private static final int MSG_TICK = 1;
	/**
	 * Milliseconds between ticks.
	 */
	private static final long TICK = 3000;
	private static final int NOTI_UNUSED = 1098479372;

	private ActivityManager mAm;
	private List<String> mHomes;
	private WindowManager mWm;
	View mFlowWindow;
	private WindowManager.LayoutParams mFlowParams;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TICK) {
				work();
				sendEmptyMessageDelayed(MSG_TICK, TICK);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAm = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Launcher packages are read once at creation; a launcher installed later is not counted.
		mHomes = getHomes();
		mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
		channel(this);
		SignalWatcher.getInstance(this).watchSignal();
		SmsMng.getInstance(this).startWatch();
	}

	/** The app's notification channel (created on first use) for Notification.Builder. */
	public static NotificationManager channel(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel with an id that already exists does not make a second one, so every
		// caller may run this.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		return nm;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.removeMessages(MSG_TICK);
		mHandler.sendEmptyMessage(MSG_TICK);
		// START_STICKY lets the system restart the service after it is killed, and the restart
		// posts a tick again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(MSG_TICK);
		// Removes the overlay so it does not stay on screen after the service ends.
		showFlowWindow(false);
		SmsMng.getInstance(this).stopWatch();
	}

	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		for (ResolveInfo ri : getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY))
			names.add(ri.activityInfo.packageName);
		return names;
	}

	void work() {
		List<ActivityManager.RunningTaskInfo> top = mAm.getRunningTasks(1);
		// True only when the top task's activity belongs to one of the launcher packages.
		mAtHomePage = top != null && !top.isEmpty() && top.get(0).topActivity != null
				&& mHomes.contains(top.get(0).topActivity.getPackageName());

		AppWatcher watcher = AppWatcher.getInstance(this);
		watcher.checkRunningApp();
		watcher.updateDailyInfo();

		// Shifting right by 20 divides by 2^20. With a total of 0 the broadcast is skipped;
		// otherwise, for example, total 4096 with 1024 available sends 0.75.
		int total = (int) (Tools.getTotalMemory() >> 20);
		if (total > 0) {
			Intent percent = new Intent(FloatMenuActivity.UserPercentAction);
			// Addressed to this package, so only the app's own receivers get it.
			percent.setPackage(getPackageName());
			percent.putExtra("usedPercent", (total - Tools.getNowAvailMemory(mAm)) / (float) total);
			sendBroadcast(percent);
		}

		boolean listen = Tools.getSprBoolean(this, "Flow_Listen_Switch", true);
		if (listen)
			checkFlow();
		else
			SignalWatcher.getInstance(this).forget();
		// The window shows only when monitoring is also on.
		showFlowWindow(listen && Tools.getSprBoolean(this, "Flow_Window_Switch", true));
		if (Tools.getSprBoolean(this, "b_switch_of_uninstall_noti", true))
			notifyUnusedApps();
	}

	/** Records today's flow and opens the warning once per day / month past a threshold. */
	void checkFlow() {
		SignalWatcher sw = SignalWatcher.getInstance(this);
		sw.record();
		long cur = sw.getCurFlow();
		Calendar now = Calendar.getInstance();
		// The day key is year * 1000 plus the day of the year, so day 45 gives year * 1000 + 45
		// and each day is distinct. The month key uses the 0-based Calendar.MONTH.
		int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
		int month = now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH);
		if (Tools.getSprBoolean(this, "Flow_Day_Noti_Switch", false)) {
			// The stored limit is converted with * 1048576 before being compared with getCurFlow;
			// a value of 50 becomes 52428800.
			long limit = Tools.getSprInt(this, "Flow_Day_Noti_Value", 0) * 1048576L;
			// Saving the day key first means later ticks on the same day skip the warning.
			if (limit > 0 && cur > limit && Tools.getSprInt(this, "Flow_Day_Warned", 0) != today) {
				Tools.saveSprInt(this, "Flow_Day_Warned", today);
				warn(true);
			}
		}
		if (Tools.getSprBoolean(this, "Flow_Month_Noti_Switch", false)) {
			long meal = Tools.getSprLong(this, "Flow_Month_Meal", 0);
			int percent = Tools.getSprInt(this, "Flow_Month_Noti_Value", 80);
			// Integer form of (today's flow + the month's flow) / meal > percent / 100; with meal
			// 1000 and percent 80, it warns once usage passes 800.
			if (meal > 0 && (cur + sw.getMonthUsedFlow()) * 100 > meal * percent
					&& Tools.getSprInt(this, "Flow_Month_Warned", 0) != month) {
				Tools.saveSprInt(this, "Flow_Month_Warned", month);
				warn(false);
			}
		}
	}

	private void warn(boolean day) {
		Intent i = new Intent(this, FlowUsedWrongDialogActivity.class);
		i.putExtra("FLOW_WRONG_TYPE", day);
		// Needed to start an activity from a service context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/** At most once a day: how many apps have gone unused for a week. */
	void notifyUnusedApps() {
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
		// If the notification was already posted today, it returns without scanning packages.
		if (Tools.getSprInt(this, "Unused_Noti_Day", 0) == today)
			return;
		// the apps UninstallActivity selects: installed user apps unused for OLD_DAYS or more
		Map<String, Integer> days = AppWatcher.getInstance(this).getRunInfo();
		int old = 0;
		for (ApplicationInfo info : getPackageManager().getInstalledApplications(0))
			if (UninstallActivity.daysUnused(this, info, days) >= UninstallActivity.OLD_DAYS)
				old++;
		// With no old apps the day is not marked, so later ticks that day keep checking.
		if (old == 0)
			return;
		Tools.saveSprInt(this, "Unused_Noti_Day", today);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.uninstall_notification);
		views.setTextViewText(R.id.uninstall_noti_count,
				String.format(getString(R.string.uninstall_noti_msg), old));
		Intent open = new Intent(this, UninstallActivity.class);
		// A count above 0 makes UninstallActivity open in its unused-apps mode and preselect those
		// apps.
		open.putExtra("set_uninstall_apps", old);
		Notification n = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher).setContent(views).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 106, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTI_UNUSED, n);
	}

	/** The flow window: today's flow over other apps, hidden off the home screen when asked to. */
	void showFlowWindow(boolean on) {
		if (!on) {
			// removeView is called only for a view that is attached; mFlowWindow is cleared either
			// way, so the next show builds a new window.
			if (mFlowWindow != null && mFlowWindow.isAttachedToWindow())
				mWm.removeView(mFlowWindow);
			mFlowWindow = null;
			return;
		}
		// The window is built and added only once; later ticks only refresh its text and
		// visibility.
		if (mFlowWindow == null) {
			mFlowWindow = android.view.LayoutInflater.from(this).inflate(R.layout.flow_window, null);
			mFlowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
			mFlowParams.gravity = Gravity.LEFT | Gravity.TOP;
			// Restores the position saved at the end of the last drag.
			mFlowParams.x = Tools.getSprInt(this, "flow_window_x", 0);
			mFlowParams.y = Tools.getSprInt(this, "flow_window_y", 0);
			mFlowWindow.findViewById(R.id.btn_close_flow_window).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Tools.saveSprBoolean(WorkService.this, "Flow_Window_Switch", false);
					showFlowWindow(false);
				}
			});
			mFlowWindow.setOnTouchListener(new View.OnTouchListener() {
				private float downX, downY;
				private int startX, startY;

				public boolean onTouch(View v, MotionEvent e) {
					// When moving is turned off, the touch is not consumed and the window stays
					// where it is.
					if (Tools.getSprBoolean(WorkService.this, "Flow_Window_dismove", false))
						return false;
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						downX = e.getRawX();
						downY = e.getRawY();
						startX = mFlowParams.x;
						startY = mFlowParams.y;
					} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
						// Moves by the finger's offset from the down point: down at raw x 100 with
						// window x 20, then a move to raw x 160, gives x 80.
						mFlowParams.x = startX + (int) (e.getRawX() - downX);
						mFlowParams.y = startY + (int) (e.getRawY() - downY);
						mWm.updateViewLayout(v, mFlowParams);
					} else if (e.getAction() == MotionEvent.ACTION_UP) {
						// Saved only on release, so dragging does not write preferences on every
						// move.
						Tools.saveSprInt(WorkService.this, "flow_window_x", mFlowParams.x);
						Tools.saveSprInt(WorkService.this, "flow_window_y", mFlowParams.y);
					}
					return true;
				}
			});
			mWm.addView(mFlowWindow, mFlowParams);
		}
		((TextView) mFlowWindow.findViewById(R.id.tv_noti_flow))
				.setText(Tools.getFlow(SignalWatcher.getInstance(this).getCurFlow(), 2));
		// Uses the mAtHomePage value that work() set at the start of the same tick.
		boolean hide = Tools.getSprBoolean(this, "Flow_Window_AUTO_GONE", false) && !mAtHomePage;
		mFlowWindow.setVisibility(hide ? View.GONE : View.VISIBLE);
	}
}
