/*
 * Drives the settings screen and nearby screens under Robolectric and checks what their controls
 * leave behind: preference values read back through Tools, the alarm in the shadow AlarmManager,
 * services started or stopped, dialogs and toasts. SettingActivity is reached as a user reaches
 * it, through MainActivity's settings button. BlowActivity, MoreActivity, ShareWeiboActivity and
 * BlowService are built directly. Helpers feed the code fake running processes and tasks,
 * accelerometer events and main-looper time, and run ThreadKillProcess itself.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.umeng.fb.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Starts MainActivity through the base class's startFromManifest and clicks its settings
	 * button, then discards earlier started intents until SettingActivity's turns up. setup() runs
	 * create through resume, so views can be clicked at once. If no such intent was queued,
	 * getNextStartedActivity returns null and getComponent() throws.
	 */
	private SettingActivity openSettings() {
		MainActivity main = startFromManifest();
		main.findViewById(R.id.btn_setting).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		while (!i.getComponent().getClassName().equals(SettingActivity.class.getName()))
			i = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(SettingActivity.class, i).setup().get();
	}

	@Test
	public void preferencesAndIntervalDialog() {
		SettingActivity s = openSettings();
		((CheckBox) s.findViewById(R.id.checkbox_noti)).setChecked(true);
		((CheckBox) s.findViewById(R.id.checkbox_nosignal_noti)).setChecked(false);
		((CheckBox) s.findViewById(R.id.checkbox_unused_app_noti)).setChecked(false);
		((CheckBox) s.findViewById(R.id.checkbox_float_sound)).setChecked(false);
		// Each read passes a default opposite to the expected value, so a key that the check box
		// never wrote fails instead of passing by chance.
		assertTrue(Tools.getSprBoolean(app, "show_acceleration_noti", false));
		assertFalse(Tools.getSprBoolean(app, "b_notify_no_signal", true));
		assertFalse(Tools.getSprBoolean(app, "b_switch_of_uninstall_noti", true));
		assertFalse(Tools.getSprBoolean(app, "sound_float", true));

		// Clicking the row that holds this label opens the interval dialog; the label then shows
		// the chosen interval.
		TextView value = (TextView) s.findViewById(R.id.tv_autoacceleration_value);
		((android.view.View) value.getParent()).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.layout_dialog_acceleration_30_m).performClick();
		// For the 30-minute choice the stored value is 30 and the alarm repeats every 30 × 60 ×
		// 1000 = 1,800,000 ms.
		assertEquals(30, Tools.getSprInt(app, "auto_acceleration_value", 3));
		assertEquals(30 * 60 * 1000L, alarms().getNextScheduledAlarm().getIntervalMs());
		assertEquals(s.getString(R.string.autoaccelerat_30_min), value.getText().toString());

		((android.view.View) value.getParent()).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cb_dialog_acceleration_6_h).performClick();
		assertEquals(6 * AlarmManager.INTERVAL_HOUR, alarms().getNextScheduledAlarm().getIntervalMs());

		((android.view.View) value.getParent()).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialog_acceleration_0_h).performClick();
		// The 0-hour choice must leave no alarm at all, so the 6-hour one has to be cancelled, not
		// just replaced.
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void ballAndBlowSwitchesStartAndStopTheirServices() {
		SettingActivity s = openSettings();
		shadowOf(app).clearStartedServices(); // MainActivity's WorkService
		s.findViewById(R.id.checkbox_float_desktop).performClick();
		assertEquals(FloatAccelerateService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		s.findViewById(R.id.checkbox_blow).performClick();
		assertEquals(BlowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(Tools.getSprBoolean(app, "Blow_main_guide", false));
		// A second click turns blow off and must stop BlowService; stopped services are queued
		// apart from started ones.
		s.findViewById(R.id.checkbox_blow).performClick();
		assertEquals(BlowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void whiteListKeepsAnAppOutOfCleaning() throws Exception {
		// Installed before the screen opens so the whitelist dialog lists it; the test takes it to
		// be row 0.
		install("com.keep.me", 0);
		SettingActivity s = openSettings();
		s.findViewById(R.id.btn_whitelist).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.whitelist_list);
		// Robolectric lays out no list rows by itself; populateItems builds the child views from
		// the adapter so getChildAt(0) exists.
		shadowOf(list).populateItems();
		CheckBox cb = (CheckBox) list.getChildAt(0).findViewById(R.id.whitelist_item_cb);
		cb.setChecked(true);
		// The mark is a string preference keyed by the package name itself: "1" while whitelisted,
		// "0" after unchecking.
		assertEquals("1", Tools.getSprStr(app, "com.keep.me", "0"));
		// ThreadKillProcess reads the same mark: the running app is left alone (an app it would
		// end has no memory figures here, and the thread would not report at all)
		android.app.ActivityManager.RunningAppProcessInfo p = new android.app.ActivityManager.RunningAppProcessInfo(
				"com.keep.me", 4242, new String[] { "com.keep.me" });
		p.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// setProcesses sets what getRunningAppProcesses reports, so this cached process is the
		// only one reported running.
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(java.util.Collections.singletonList(p));
		assertEquals(0, killed());
		cb.setChecked(false);
		assertEquals("0", Tools.getSprStr(app, "com.keep.me", "0"));
	}

	/** Runs one ThreadKillProcess and returns how many processes it ended. */
	private int killed() throws Exception {
		// Starts at -1 so a thread that sends no message differs from one that ended nothing (0);
		// an array lets the anonymous handler write to it.
		final int[] count = { -1 };
		android.os.Handler h = new android.os.Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				count[0] = msg.arg2;
			}
		};
		Thread t = new com.brarelix.MobileAcceleration_V5.tool.ThreadKillProcess(app, h);
		t.start();
		// join waits for the thread, but messages posted to the main looper run only when the test
		// idles it, so idle() must come before count is read.
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
		return count[0];
	}

	@Test
	public void blowTurnsTheWheelAndCleansOnce() throws Exception {
		BlowActivity b = Robolectric.buildActivity(BlowActivity.class).setup().get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // help on first open
		assertTrue(b.mWheel.getWidth() > 0 && b.mWheel.getHeight() > 0); // the wheel is seen
		// A level above BLOW_LEVEL must count as a blow and set the wheel spinning.
		b.onLevel(BlowActivity.BLOW_LEVEL + 1);
		assertTrue(b.mWheel.rotating);
		// Waits at most 50 rounds, about 2.5 s, for the cleaning toast: each round sleeps 50 ms of
		// real time, then runs 50 ms of main-looper time. With no toast, getTextOfLatestToast
		// gives null and startsWith below throws.
		for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(b.getString(R.string.clear_progress)));
		assertTrue(b.mWheel.getDegree() > 0); // it turned
		b.onLevel(0);
		assertEquals(Long.MAX_VALUE, b.mWheel.sleepTime); // paused
		assertTrue(b.mCleanStarted);
	}

	@Test
	public void moreScreenFeedbackAndUpdate() {
		MoreActivity m = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals(Tools.getAppVersionName(app), ((TextView) m.findViewById(R.id.tv_app_vname)).getText().toString());
		m.findViewById(R.id.btn_update).performClick();
		// idle() runs what the click posted to the main looper, so a toast shown from there is
		// visible to the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(m.getString(R.string.update_timeout), ShadowToast.getTextOfLatestToast());

		m.findViewById(R.id.btn_feedback).performClick();
		Intent fb = shadowOf(m).getNextStartedActivity();
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, fb).setup().get();
		((CheckBox) f.findViewById(R.id.fbq_2)).setChecked(true);
		((EditText) f.findViewById(R.id.umeng_fb_content)).setText("too slow");
		f.findViewById(R.id.umeng_fb_submit).performClick();
		android.content.SharedPreferences sp = app.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
		assertEquals("too slow", sp.getString("text1", ""));
		assertTrue(sp.getString("remark1", "").contains(String.valueOf(R.id.fbq_2)));
		assertTrue(sp.getString("remark1", "").contains(app.getString(R.string.feedback_lable2)));

		m.findViewById(R.id.btn_about).performClick();
		Intent about = shadowOf(m).getNextStartedActivity();
		AboutUs a = Robolectric.buildActivity(AboutUs.class, about).setup().get();
		a.findViewById(R.id.btn_tosinaweibo).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void shareScreenStartsSignedOut() {
		ShareWeiboActivity s = Robolectric.buildActivity(ShareWeiboActivity.class).setup().get();
		assertFalse(s.sinaAvailable);
		assertEquals("", s.qqSendOauth.getOauth_token());
	}

	@Test
	public void quickShakeOnHomeOpensBlowSlowOneDoesNot() throws Exception {
		android.hardware.SensorManager sm = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		android.hardware.Sensor acc = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
		// getDefaultSensor(TYPE_ACCELEROMETER), which shake() uses, finds an accelerometer only
		// after it is added here.
		shadowOf(sm).addSensor(acc);
		android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo();
		top.topActivity = new android.content.ComponentName(app.getPackageName(), MainActivity.class.getName());
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(top));
		Robolectric.buildService(BlowService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the 3 s check attaches the listener
		shake(0);
		assertEquals(BlowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shake(300); // settles too late: no shake
		// getNextStartedActivity takes from a queue, so null means nothing was started after the
		// first shake's BlowActivity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void shakeServiceKeepsOneWatchAndSleepsWithTheScreen() throws Exception {
		android.hardware.SensorManager sm = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
		android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo();
		top.topActivity = new android.content.ComponentName("com.other.app", "com.other.app.Main");
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(top));
		// Two start commands must still leave only one ScreenBroadCast among the registered
		// receivers.
		Robolectric.buildService(BlowService.class).create().startCommand(0, 1).startCommand(0, 2);
		int watching = 0;
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			watching += w.getBroadcastReceiver() instanceof BlowService.ScreenBroadCast ? 1 : 0;
		assertEquals(1, watching);
		// off the home screen, the screen goes off: no more checks until it is on again
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Even with this app's MainActivity on top and more than 3 s passing, the screen-off
		// broadcast must keep the shake below from starting anything.
		top.topActivity = new android.content.ComponentName(app.getPackageName(), MainActivity.class.getName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		shake(0);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Sends a reading of 20 on x, then, after settleMs of real time, a reading of 0 on all axes,
	 * each straight to every registered listener; Thread.sleep advances the real clock only, not
	 * the main looper's.
	 */
	private void shake(long settleMs) throws Exception {
		android.hardware.SensorManager sm = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		android.hardware.SensorEvent swing = org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 20f, 0f, 0f }).build();
		shadowOf(sm).sendSensorEventToListeners(swing);
		Thread.sleep(settleMs);
		android.hardware.SensorEvent rest = org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 0f, 0f, 0f }).build();
		shadowOf(sm).sendSensorEventToListeners(rest);
	}
}
