/*
 * Exercises the app's background parts without a device: the boot receiver's notification, alarm
 * and service start, the auto-acceleration and work services' notices, the package add/remove
 * receiver with its leftover-files dialog, the daily-update check and DeleteHelper's path store.
 * Each test sets preferences or database rows through Tools and the app's managers. It then calls
 * a receiver or service method directly and reads the outcome from Robolectric shadows: posted
 * notifications, scheduled alarms, started intents and dialogs. AppTest clears singletons before
 * each test, so state carries only between calls within one test.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brarelix.MobileAcceleration_V5.domain.AcceleratResault;
import com.brarelix.MobileAcceleration_V5.model.DataDBManager;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Shadow of the alarm service, read for the next scheduled alarm and its repeat interval.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void bootPostsNotificationSchedulesAndStartsWorkService() {
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The boot notice is looked up by this fixed id, and its android.text extra holds the
		// shown text.
		assertNotNull(shadowOf(nm).getNotification(1098479371));
		assertTrue(shadowOf(nm).getNotification(1098479371).extras.getString("android.text")
				.startsWith(app.getString(R.string.bootacc_noti)));
		// With no saved interval the receiver is expected to schedule a repeating alarm every
		// three hours.
		assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarms().getNextScheduledAlarm().getIntervalMs());
		assertEquals(WorkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootTimeTextSplitsMinutesOnlyBetweenOneAndSixMinutes() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		long up = android.os.SystemClock.uptimeMillis();
		// Advances by the difference so uptime reads exactly 125000 ms whatever it started at; 125
		// s is expected as 2 minutes 5 seconds.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(125000 - up));
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(app.getString(R.string.bootacc_noti) + "2" + app.getString(R.string.minute) + "5"
				+ app.getString(R.string.second),
				shadowOf(nm).getNotification(1098479371).extras.getString("android.text"));
		// 125 s plus 275 s is 400 s, past six minutes, so the text below is expected in seconds
		// alone.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(275)); // 400 s
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(app.getString(R.string.bootacc_noti) + "400" + app.getString(R.string.second),
				shadowOf(nm).getNotification(1098479371).extras.getString("android.text"));
	}

	@Test
	public void intervalBranches() {
		// The saved value is in minutes: 30 becomes 30 × 60 × 1000 = 1,800,000 ms of interval.
		Tools.saveSprInt(app, "auto_acceleration_value", 30);
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(30 * 60 * 1000L, alarms().getNextScheduledAlarm().getIntervalMs());
		Tools.saveSprInt(app, "auto_acceleration_value", 0);
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Null here means the zero setting removed the alarm set by the previous call rather than
		// leaving it in place.
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void autoAccelerationNotifiesOnlyWhenSwitchedOn() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AcceleratResault r = new AcceleratResault();
		r.clearMemory = 64;
		r.clearAcceleration = 12;
		AutoAccelerateService s = Robolectric.setupService(AutoAccelerateService.class);
		// With the show_acceleration_noti preference unset, showing a result posts nothing.
		s.showAcceleration(r);
		assertNull(shadowOf(nm).getNotification(1098479370));
		Tools.saveSprBoolean(app, "show_acceleration_noti", true);
		s.showAcceleration(r);
		String text = shadowOf(nm).getNotification(1098479370).extras.getString("android.text");
		// Both figures must appear: clearMemory 64, and clearAcceleration 12 followed by a percent
		// sign; the text is the failure message.
		assertTrue(text, text.contains("64") && text.contains("12%"));
	}

	@Test
	public void workServiceWarnsOncePerDayPastTheDayLimit() {
		Tools.saveSprBoolean(app, "Flow_Day_Noti_Switch", true);
		// Each stored value is 3 << 20 bytes, 3 MB, under the 5 MB limit by itself; the warning
		// below is expected, so both are counted together.
		Tools.saveSprInt(app, "Flow_Day_Noti_Value", 5); // MB
		new DataDBManager(app).update(System.currentTimeMillis(), 3 << 20, 3 << 20);
		WorkService s = Robolectric.setupService(WorkService.class);
		s.checkFlow();
		Intent warn = shadowOf(app).getNextStartedActivity();
		assertEquals(FlowUsedWrongDialogActivity.class.getName(), warn.getComponent().getClassName());
		assertTrue(warn.getBooleanExtra("FLOW_WRONG_TYPE", false));
		// A second check on the same day starts nothing, so the warning is raised once per day.
		s.checkFlow();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void firstLaunchAppliesScheduleAndShortcut() {
		startFromManifest();
		// Lets the startup work posted to the main looper run before alarms and broadcasts are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarms().getNextScheduledAlarm().getIntervalMs());
		boolean shortcut = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction());
		assertTrue(shortcut);
		// The first-launch flag is cleared, so the setup is not repeated on the next start.
		assertTrue(!Tools.isFirstLauncher(app));
	}

	@Test
	public void removedPackageOffersItsLeftoversAndClearDeletesThem() throws Exception {
		// Marks external storage as mounted before the leftover folder is written under it.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		java.io.File left = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "data/com.x.gone");
		left.mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(left, "cache.bin"));
		// 2000 bytes is expected to read as 2K in the message, and 1,536,000 bytes later as 1.5M.
		out.write(new byte[2000]);
		out.close();
		Tools.saveSprStr(app, "label com.x.gone", "Gone App"); // as DeleteHelper.refreshAppdata stores it
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:com.x.gone"));
		new MyAppControlReceiver().onReceive(app, removed);
		// The dialog appears after background work, so the test polls until one exists.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return org.robolectric.shadows.ShadowDialog.getLatestDialog() != null;
			}
		});
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// a receiver has no window: the dialog stands over other apps
		assertEquals(android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, d.getWindow().getAttributes().type);
		String msg = ((android.widget.TextView) d.findViewById(R.id.show_delete_msg)).getText().toString();
		assertEquals(String.format(app.getString(R.string.uninstall_delete_msg), "Gone App", "2K"), msg);
		// The clear button removes the whole leftover folder, not only the file inside it.
		d.findViewById(R.id.btn_delete_clear).performClick();
		assertTrue(!left.exists());

		// above 1024 K the size reads in M
		left.mkdirs();
		out = new java.io.FileOutputStream(new java.io.File(left, "big.bin"));
		out.write(new byte[1536000]);
		out.close();
		new MyAppControlReceiver().onReceive(app, removed);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// d is the earlier dialog, so waiting for a different one proves the second call
				// built its own.
				return org.robolectric.shadows.ShadowDialog.getLatestDialog() != d;
			}
		});
		msg = ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
				.findViewById(R.id.show_delete_msg)).getText().toString();
		assertEquals(String.format(app.getString(R.string.uninstall_delete_msg), "Gone App", "1.5M"), msg);
	}

	@Test
	public void addedPackageIsRecordedAsUsedToday() {
		com.brarelix.MobileAcceleration_V5.model.DBManager db = new com.brarelix.MobileAcceleration_V5.model.DBManager(app);
		// The package is first recorded as unused for 5 days; the add broadcast is expected to
		// reset that count to 0.
		db.add(java.util.Collections.singletonList("com.x.new"), 5);
		new MyAppControlReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.x.new")));
		assertEquals(Integer.valueOf(0), db.query().get("com.x.new"));
	}

	@Test
	public void dailyUpdateRunsOnTheSameDateOfALaterMonth() {
		java.util.Calendar last = java.util.Calendar.getInstance();
		// A time one year back makes the update due; passing means the stored time moved forward.
		last.add(java.util.Calendar.YEAR, -1);
		Tools.saveSprLong(app, "running_info", last.getTimeInMillis());
		com.brarelix.MobileAcceleration_V5.model.AppWatcher.getInstance(app).updateDailyInfo();
		assertTrue(Tools.getSprLong(app, "running_info", 0) > last.getTimeInMillis());
	}

	@Test
	public void deleteHelperSeedsOnceAndSplitsPaths() {
		assertTrue(com.brarelix.MobileAcceleration_V5.dao.DeleteHelper.beUpdated(0, app)); // seeds version 1
		assertEquals("/sdcard/sina/weibo", com.brarelix.MobileAcceleration_V5.dao.DeleteHelper.getPaths("com.sina.weibo", app));
		assertTrue(!com.brarelix.MobileAcceleration_V5.dao.DeleteHelper.beUpdated(2, app)); // a newer version is due
		// The JSON holds items that each pair a packageName with a comma-separated msg of paths,
		// stored under version 2.
		com.brarelix.MobileAcceleration_V5.dao.DeleteHelper.jsonStore(2,
				"{\"items\":[{\"packageName\":\"a.b\",\"msg\":\"/x,/y\"}]}", app);
		assertEquals(2, com.brarelix.MobileAcceleration_V5.dao.DeleteHelper
				.trans2Paths(com.brarelix.MobileAcceleration_V5.dao.DeleteHelper.getPaths("a.b", app)).length);
		// A leading comma yields no empty entry: ",a" splits into one path.
		assertEquals(1, com.brarelix.MobileAcceleration_V5.dao.DeleteHelper.trans2Paths(",a").length);
		// Once version 2 is stored, asking about version 2 reports up to date.
		assertTrue(com.brarelix.MobileAcceleration_V5.dao.DeleteHelper.beUpdated(2, app));
	}

	@Test
	public void workServiceNotifiesUnusedAppsOnceADay() throws Exception {
		// unused 9 days: a user app, a system app, this app and a removed one; the first alone counts
		install("com.old.one", 0);
		install("com.old.sys", android.content.pm.ApplicationInfo.FLAG_SYSTEM);
		com.brarelix.MobileAcceleration_V5.model.DBManager db = new com.brarelix.MobileAcceleration_V5.model.DBManager(app);
		db.add(java.util.Arrays.asList("com.old.one", "com.old.sys", app.getPackageName(), "com.old.gone"), 9);
		WorkService s = Robolectric.setupService(WorkService.class);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		s.notifyUnusedApps();
		// The notification's PendingIntent wraps the intent that opens UninstallActivity, and its
		// set_uninstall_apps extra is expected to be 1.
		Intent open = shadowOf(shadowOf(nm).getNotification(1098479372).contentIntent).getSavedIntent();
		assertEquals(1, open.getIntExtra("set_uninstall_apps", 0));
		UninstallActivity u = Robolectric.buildActivity(UninstallActivity.class, open).setup().get();
		android.widget.ListView list = (android.widget.ListView) u.findViewById(R.id.uninstall_list_apps);
		// The uninstall list fills in the background; polling waits until the single user app is
		// listed.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertTrue(((UninstallActivity.AppEntry) list.getAdapter().getItem(0)).selected); // what it pre-selects
		// Cancelling first means a null below shows that nothing new was posted, rather than
		// reading the earlier notice.
		nm.cancelAll();
		s.notifyUnusedApps();
		assertNull(shadowOf(nm).getNotification(1098479372));
	}
}
