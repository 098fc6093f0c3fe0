/*
 * Checks the app's mobile-data accounting under Robolectric, from the daily rows kept by
 * DataDBManager to what WorkService, the flow screens and the notifications do with them. Settings
 * live in shared preferences that Tools writes and reads under fixed keys, so each test seeds
 * those keys directly and asserts on them afterwards. Sizes are built from MB, and a day's total
 * is the sum of the two amounts given to update, so update(t, 6 * MB, 4 * MB) counts as 10 MB for
 * that day. WorkService is created with Robolectric.setupService and its methods are then called
 * by hand, so each check or reading happens exactly when the test asks for it.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.domain.FlowStatis;
import com.brarelix.MobileAcceleration_V5.model.DataDBManager;
import com.brarelix.MobileAcceleration_V5.model.SignalWatcher;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlowTest extends AppTest {
	/**
	 * The Robolectric application, used as the Context for the database, the preferences and the
	 * shadowed system services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * 2^20 bytes, the unit of the "M" figures the screens show, so 10 * MB appears as "10.00M".
	 */
	private static final long MB = 1048576L;

	@Test
	public void dayRowsMonthSumAndDailyList() {
		Calendar c = Calendar.getInstance();
		// Noon on the 15th keeps both earlier days inside the same month and keeps the write one
		// hour later on the same calendar day.
		c.set(Calendar.DAY_OF_MONTH, 15);
		c.set(Calendar.HOUR_OF_DAY, 12);
		// day is 86,400,000 ms.
		long d15 = c.getTimeInMillis(), day = 24L * 3600 * 1000;
		DataDBManager db = new DataDBManager(app);
		db.update(d15 - 2 * day, 1 * MB, 1 * MB);
		db.update(d15 - day, 2 * MB, 3 * MB);
		db.update(d15 - day + 3600 * 1000, 2 * MB, 2 * MB); // same day: replaced, not added
		db.update(d15, 7 * MB, 0);
		// 2 MB on the 13th (1 + 1) plus 4 MB on the 14th, whose second write (2 + 2) took the
		// place of the first (2 + 3).
		assertEquals(6 * MB, db.getMonthFlow(d15)); // the 15th itself not counted
		// One row per day, from the 13th to the 15th.
		List<FlowStatis> list = db.getStatisFrom(d15);
		assertEquals(3, list.size());
		assertEquals(7 * MB, list.get(0).getUsedFlow()); // newest first
		// The oldest row reports 7 MB as its maximum, which is the 15th's total and not its own 2
		// MB, so the maximum spans the whole list.
		assertEquals(7 * MB, list.get(2).getMaxFlow());
		// a carried-over figure given on the 14th replaces the days before it
		Tools.saveSprLong(app, "Flow_User_Old_Used_Flow", 50 * MB);
		// Same format the meal screen stores: year, one-based month and day, unpadded, joined by
		// dashes.
		Tools.saveSprStr(app, "Flow_Month_Add_Day", c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-14");
		// 50 MB carried over plus the 14th's 4 MB; the 13th's 2 MB no longer counts, and the 15th
		// still doesn't.
		assertEquals(54 * MB, db.getMonthFlow(d15));
		db.closeDB();
	}

	@Test
	public void monthWarningOncePastTheShare() {
		Tools.saveSprBoolean(app, "Flow_Month_Noti_Switch", true);
		Tools.saveSprLong(app, "Flow_Month_Meal", 10 * MB);
		// The warning share, in percent of the plan.
		Tools.saveSprInt(app, "Flow_Month_Noti_Value", 50);
		// 6 MB today is 60 % of the 10 MB plan, past the 50 % share.
		new DataDBManager(app).update(System.currentTimeMillis(), 3 * MB, 3 * MB);
		WorkService s = Robolectric.setupService(WorkService.class);
		s.checkFlow();
		Intent warn = shadowOf(app).getNextStartedActivity();
		assertEquals(FlowUsedWrongDialogActivity.class.getName(), warn.getComponent().getClassName());
		// Because the default is true, the assertion passes only when the extra was put as false.
		assertFalse(warn.getBooleanExtra("FLOW_WRONG_TYPE", true));
		// A second check with the same usage starts nothing, so the warning fires once and not on
		// every check.
		s.checkFlow();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void nothingIsCountedWhileMonitoringIsOff() {
		org.robolectric.shadows.ShadowTrafficStats.setMobileRxBytes((int) (3 * MB));
		WorkService s = Robolectric.setupService(WorkService.class);
		// Counts nothing; it only sets the baseline that later readings are measured from.
		s.work(); // the first reading
		org.robolectric.shadows.ShadowTrafficStats.setMobileRxBytes((int) (13 * MB));
		s.work();
		// 13 MB minus the 3 MB baseline.
		assertEquals(10 * MB, SignalWatcher.getInstance(app).getCurFlow());
		FlowSetting f = Robolectric.buildActivity(FlowSetting.class).setup().get();
		f.findViewById(R.id.cb_flow_listener).performClick(); // off
		s.work();
		org.robolectric.shadows.ShadowTrafficStats.setMobileRxBytes((int) (23 * MB)); // used while off
		s.work();
		f.findViewById(R.id.cb_flow_listener).performClick(); // on again
		s.work();
		// The 10 MB that came in while monitoring was off is not added once it is back on, so the
		// reading taken then acts as the new baseline.
		assertEquals(10 * MB, SignalWatcher.getInstance(app).getCurFlow());
		org.robolectric.shadows.ShadowTrafficStats.setMobileRxBytes((int) (25 * MB));
		s.work();
		// 25 MB minus 23 MB adds 2 MB to the earlier 10.
		assertEquals(12 * MB, SignalWatcher.getInstance(app).getCurFlow());
		// Leaves the shadow counter at -1, TrafficStats' UNSUPPORTED value, instead of the last
		// reading.
		org.robolectric.shadows.ShadowTrafficStats.setMobileRxBytes(-1);
	}

	@Test
	public void flowScreenShowsFiguresAndLeadsToMealSetting() {
		Tools.saveSprLong(app, "Flow_Month_Meal", 100 * MB);
		// 10 MB used today out of a 100 MB plan, giving "10.00M" used and "90.00M" left.
		new DataDBManager(app).update(System.currentTimeMillis(), 6 * MB, 4 * MB);
		FlowActivity a = Robolectric.buildActivity(FlowActivity.class).setup().get();
		// Creating the screen starts FlowMealSetting at once; "Flow_User_INIT" is not set here,
		// even though a plan is.
		assertEquals(FlowMealSetting.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("10.00M", ((TextView) a.findViewById(R.id.tv_day_flow)).getText().toString());
		assertEquals("90.00M", ((TextView) a.findViewById(R.id.tv_surplus_flow)).getText().toString());
		// The settings button opens FlowSetting.
		a.findViewById(R.id.btn_flow_setting).performClick();
		assertEquals(FlowSetting.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mealSettingSavesDigitsAndRefusesEmpty() {
		FlowMealSetting m = Robolectric.buildActivity(FlowMealSetting.class).setup().get();
		((EditText) m.findViewById(R.id.edit_meal)).setText("");
		// An empty plan is refused with the toast and leaves "Flow_User_INIT" unset.
		m.findViewById(R.id.btn_flow_checked).performClick();
		assertEquals(m.getString(R.string.flow_not_setting), ShadowToast.getTextOfLatestToast());
		assertFalse(Tools.getSprBoolean(app, "Flow_User_INIT", false));
		((EditText) m.findViewById(R.id.edit_meal)).setText("300");
		((EditText) m.findViewById(R.id.edit_flow_start_day)).setText("5");
		((EditText) m.findViewById(R.id.edit_used_flow)).setText("20");
		// The plan and the carried-over amount are typed in MB and saved in bytes; saving also
		// stamps today's date under "Flow_Month_Add_Day" and sets "Flow_User_INIT".
		m.findViewById(R.id.btn_flow_checked).performClick();
		assertEquals(300 * MB, Tools.getSprLong(app, "Flow_Month_Meal", 0));
		assertEquals(5, Tools.getSprInt(app, "Flow_Month_Start_Day", 1));
		assertEquals(20 * MB, Tools.getSprLong(app, "Flow_User_Old_Used_Flow", 0));
		Calendar c = Calendar.getInstance();
		assertEquals(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH),
				Tools.getSprStr(app, "Flow_Month_Add_Day", ""));
		assertTrue(Tools.getSprBoolean(app, "Flow_User_INIT", false));
		// FlowSetting shows what was saved, and "not set" for the day limit
		FlowSetting s = Robolectric.buildActivity(FlowSetting.class).setup().get();
		// FlowSetting writes the plan without decimals, unlike the "10.00M" figures on
		// FlowActivity.
		assertEquals("300M", ((TextView) s.findViewById(R.id.tv_flow_meal_value)).getText().toString());
		assertEquals(s.getString(R.string.flow_not_setting),
				((TextView) s.findViewById(R.id.tv_flow_day_noti_value)).getText().toString());
		// No month share was saved, so this is the share the screen shows by default.
		assertEquals("80%", ((TextView) s.findViewById(R.id.tv_flow_month_noti_value)).getText().toString());
		// The checkbox state is saved on click, and a newly built FlowSetting reads it back as
		// checked.
		s.findViewById(R.id.cb_flow_window_dismove).performClick();
		s = Robolectric.buildActivity(FlowSetting.class).setup().get();
		assertTrue(((android.widget.CheckBox) s.findViewById(R.id.cb_flow_window_dismove)).isChecked());
	}

	@Test
	public void monthNotiFromResultToastsWhenOn() {
		Intent i = new Intent(app, MainResultActivity.class);
		MainResultActivity r = Robolectric.buildActivity(MainResultActivity.class, i).setup().get();
		// The notification-setting entry starts FlowMonthNotiSetting for a result, and that same
		// intent builds the screen below.
		r.findViewById(R.id.result_data_noti_set).performClick();
		Intent set = shadowOf(r).getNextStartedActivityForResult().intent;
		FlowMonthNotiSetting m = Robolectric.buildActivity(FlowMonthNotiSetting.class, set).setup().get();
		((android.widget.CheckBox) m.findViewById(R.id.cb_flow_month_noti_switch)).setChecked(true);
		((android.widget.SeekBar) m.findViewById(R.id.seekbar_flow_month_noti)).setProgress(60);
		// Confirming saves the slider value as the month share and finishes the screen.
		m.findViewById(R.id.btn_flow_checked).performClick();
		assertTrue(m.isFinishing());
		assertEquals(60, Tools.getSprInt(app, "Flow_Month_Noti_Value", 0));
		// The result comes back as code 0 with no data, yet the toast that the warning is on still
		// appears.
		shadowOf(r).receiveResult(set, 0, null);
		assertEquals(r.getString(R.string.result_main_flow_open), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void flowWindowShowsTodayAndHidesOffHome() {
		// 2 MB today, which the floating window shows as "2.00M".
		new DataDBManager(app).update(System.currentTimeMillis(), 2 * MB, 0);
		WorkService s = Robolectric.setupService(WorkService.class);
		s.showFlowWindow(true);
		assertEquals("2.00M", ((TextView) s.mFlowWindow.findViewById(R.id.tv_noti_flow)).getText().toString());
		assertEquals(View.VISIBLE, s.mFlowWindow.getVisibility());
		// With auto-hide on and the home page not in front, the window is kept but set to GONE.
		Tools.saveSprBoolean(app, "Flow_Window_AUTO_GONE", true);
		WorkService.mAtHomePage = false;
		s.showFlowWindow(true);
		assertEquals(View.GONE, s.mFlowWindow.getVisibility());
		// Closing saves the window switch as off and drops the service's reference to the window.
		s.mFlowWindow.findViewById(R.id.btn_close_flow_window).performClick();
		assertFalse(Tools.getSprBoolean(app, "Flow_Window_Switch", true));
		assertNull(s.mFlowWindow);
	}

	@Test
	public void noSignalNotificationFollowsServiceState() {
		// The service is started first, so it is running when the telephony state changes below.
		Robolectric.setupService(WorkService.class);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceState out = new ServiceState();
		out.setState(ServiceState.STATE_OUT_OF_SERVICE);
		shadowOf(tm).setServiceState(out);
		// Idling the main looper runs what the state change posted before the notification is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(nm).getNotification(SignalWatcher.NOTI_NO_SIGNAL));
		ServiceState in = new ServiceState();
		in.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(tm).setServiceState(in);
		shadowOf(Looper.getMainLooper()).idle();
		// Going back in service removes the no-signal notification posted under the same id.
		assertNull(shadowOf(nm).getNotification(SignalWatcher.NOTI_NO_SIGNAL));
	}
}
