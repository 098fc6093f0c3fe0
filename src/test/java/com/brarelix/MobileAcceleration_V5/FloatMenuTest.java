/*
 * Tests the floating ball and what hangs off it. The ball service adds a FloatView to the window
 * manager. A tap cleans memory and shows a toast, a drag opens the race screen, and a long press
 * opens the menu. MatchHelper reports race stages to a registered Handler. The menu and settings
 * panels change brightness, mobile data, ring volume and system settings. Timing matters
 * throughout: background cleans are awaited with real sleeps plus looper idling, and delayed
 * actions are reached by idling the main looper for set spans.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.model.MatchHelper;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.brarelix.MobileAcceleration_V5.view.FloatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Advances the main looper's clock by ms, running any posted work that falls due in that span.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private FloatView ball() {
		// create then startCommand makes the service add its ball; the ball is then found among
		// the views the shadow window manager holds.
		Robolectric.buildService(FloatAccelerateService.class).create().startCommand(0, 1);
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews())
			if (v instanceof FloatView)
				return (FloatView) v;
		throw new AssertionError("no ball");
	}

	@Test
	public void tapCleansAndToastsTheResult() throws Exception {
		FloatView ball = ball();
		ball.performClick();
		// Up to 40 rounds of 50 ms real time and 50 ms looper time, waiting for the clean's toast.
		for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			idle(50);
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.clear_progress)));
	}

	@Test
	public void dragOpensTheRaceAndLongPressTheMenu() {
		FloatView ball = ball();
		long t = android.os.SystemClock.uptimeMillis();
		ball.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Moving 70 px across and 190 down while the finger stays down is expected to start
		// MatchActivity before any release.
		ball.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 200, 0));
		assertEquals(MatchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		ball.onTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 80, 200, 0));

		// A fresh press with no movement; after 1000 ms of looper time it counts as a long press
		// and opens FloatMenuActivity.
		ball.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(1000);
		assertEquals(FloatMenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void matchRulesZoneQuickReleaseAndThirtySeconds() {
		final List<Integer> seen = new ArrayList<Integer>();
		Handler ob = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				seen.add(msg.what);
			}
		};
		MatchHelper m = MatchHelper.getInstance(app);
		m.registOb(ob);
		// With setReadyRect(0, 300, 400), y = 350 is treated as inside the start zone and y = 100
		// as above it.
		m.setReadyRect(0, 300, 400);
		m.onStartMove();
		assertFalse(m.onViewMove(50, 100)); // above the start line
		assertTrue(m.onViewMove(50, 350));
		assertTrue(m.onRelease(new int[] { 5, 5 })); // released quickly: the delayed start
		idle(10);
		// Messages arrive in order: START_HOLD on entering, MATCH_READY, then MATCH_GO_DELAY for
		// the quick release.
		assertEquals(Integer.valueOf(MatchHelper.START_HOLD), seen.get(0));
		assertEquals(Integer.valueOf(MatchHelper.MATCH_READY), seen.get(1));
		assertEquals(Integer.valueOf(MatchHelper.MATCH_GO_DELAY), seen.get(2));

		// a second race within 30 s cleans nothing and says so when the race screen leaves
		m.onStartMove();
		m.onViewMove(50, 100);
		m.onViewMove(50, 350);
		m.onRelease(new int[] { 5, 5 });
		m.clearData();
		assertEquals(app.getString(R.string.clear_times), ShadowToast.getTextOfLatestToast());

		// outside the zone a release only reports RELEASE
		m.registOb(ob);
		seen.clear();
		m.onStartMove();
		m.onViewMove(50, 100);
		assertFalse(m.onRelease(new int[] { 5, 5 }));
		idle(10);
		// Only the last message is checked, since messages from the earlier move may come before
		// it.
		assertEquals(Integer.valueOf(MatchHelper.RELEASE), seen.get(seen.size() - 1));
	}

	@Test
	public void menuShowsPercentCyclesBrightnessAndOpensPanels() {
		FloatMenuActivity f = Robolectric.buildActivity(FloatMenuActivity.class).setup().get();
		Intent percent = new Intent(FloatMenuActivity.UserPercentAction);
		percent.putExtra("usedPercent", 0.73f);
		app.sendBroadcast(percent);
		idle(10);
		// The broadcast's 0.73f is shown as 73%.
		assertEquals("73%", ((TextView) f.findViewById(R.id.tv_float_usedmem)).getText().toString());

		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);
		// Starting from 30, each tap moves to the next level: 65, 125, 180, then 254, and the
		// fifth tap switches to automatic mode.
		int[] next = { 65, 125, 180, 254 };
		for (int n : next) {
			f.findViewById(R.id.btn_float_menu_light).performClick();
			assertEquals(n, Tools.getBrightness(app));
		}
		f.findViewById(R.id.btn_float_menu_light).performClick();
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
				Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		assertEquals(1, Tools.getBrightness(app)); // auto reads 1, shows its icon, and the next tap leaves it
		assertEquals(android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
				f.getWindow().getAttributes().screenBrightness, 0f); // the window no longer holds 254
		f.findViewById(R.id.btn_float_menu_light).performClick();
		// From automatic mode the next tap starts over at the lowest level, 5.
		assertEquals(5, Tools.getBrightness(app));

		boolean data = Tools.getMobileDataEnabled(app);
		f.findViewById(R.id.btn_float_menu_data).performClick();
		// The tap flips mobile data from whatever it was, and the button's selected state follows
		// it.
		assertEquals(!data, Tools.getMobileDataEnabled(app));
		assertEquals(!data, f.findViewById(R.id.btn_float_menu_data).isSelected());

		f.findViewById(R.id.btn_float_menu_set).performClick();
		Intent set = shadowOf(f).getNextStartedActivity();
		// The settings button passes view_type 104, the same value panel(104) is built with below.
		assertEquals(104, set.getIntExtra("view_type", 0));
		f.findViewById(R.id.btn_float_menu_ok).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}

	private FloatMenuSetActivity panel(int type) {
		Intent i = new Intent(app, FloatMenuSetActivity.class);
		i.putExtra("view_type", type);
		return Robolectric.buildActivity(FloatMenuSetActivity.class, i).setup().get();
	}

	@Test
	public void panels() {
		FloatMenuSetActivity s = panel(104);
		// In this panel the extra settings layout is hidden.
		assertEquals(View.GONE, s.findViewById(R.id.flayout_more_set).getVisibility());
		s.findViewById(R.id.checkbox_float_setting).performClick();
		// Clicking the float checkbox starts the ball service.
		assertEquals(FloatAccelerateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		((CheckBox) s.findViewById(R.id.checkbox_float_sound)).setChecked(false);
		assertFalse(Tools.getSprBoolean(app, "sound_float", true));

		s = panel(101);
		SeekBar bar = (SeekBar) s.findViewById(R.id.sound_seekbar);
		// The listener is called directly with fromUser true; progress 2 sets the ring stream
		// volume to 2.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
		assertEquals(2, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING));

		s = panel(100);
		android.view.ViewGroup more = (android.view.ViewGroup) s.findViewById(R.id.layout_more_set);
		more.getChildAt(1).performClick(); // auto-rotate
		// 1 means auto-rotate is on, and the button shows as selected.
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		assertTrue(more.getChildAt(1).isSelected());
		more.getChildAt(2).performClick(); // bluetooth: its settings screen
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
	}

	@Test
	public void raceRunsTheCarAndShowsTheCleanOnLeaving() throws Exception {
		// The controller is kept so the activity can be paused and stopped later, inside the loop.
		org.robolectric.android.controller.ActivityController<MatchActivity> c = Robolectric.buildActivity(MatchActivity.class).setup();
		MatchActivity race = c.get();
		MatchHelper m = MatchHelper.getInstance(app);
		m.setReadyRect(0, 300, 400); // the start line as MatchActivity reports it
		m.onStartMove();
		assertTrue(m.onViewMove(50, 350));
		idle(10);
		// Entering the zone turns the guide text to its highlight colour.
		assertEquals(app.getResources().getColor(R.color.color_car_guide),
				((TextView) race.findViewById(R.id.ll_car_guide)).getCurrentTextColor());
		// A real 450 ms pause before release, so the release counts as held rather than quick.
		Thread.sleep(450);
		m.onRelease(new int[] { 5, 5 }); // a held release: the car goes at once
		idle(10);
		idle(300); // the car sets off: the start line slides away, the car stays in sight
		assertEquals(View.INVISIBLE, race.findViewById(R.id.ll_car_start).getVisibility());
		assertTrue(race.findViewById(R.id.iv_car_pic).isShown());
		for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			idle(10);
			// Around round 20, roughly 1 s of real time, the screen is left, and leaving is what
			// shows the toast.
			if (i == 20)
				c.pause().stop(); // leaving shows the clean's result
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.clear_progress)));
	}

	@Test
	public void ballShowsAtSavedPlaceAndHidesOffTheHomeScreen() {
		// The saved position is read when the ball is created, so it is stored before the service
		// starts.
		Tools.saveSprInt(app, FloatAccelerateService.FLOATVIEW_X, 40);
		Tools.saveSprInt(app, FloatAccelerateService.FLOATVIEW_Y, 90);
		android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo();
		top.topActivity = new android.content.ComponentName("com.other.app", "com.other.app.Main");
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(top));
		FloatView ball = ball();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
		assertEquals(40, lp.x);
		assertEquals(90, lp.y);
		// another app is on top: after the 3 s check the ball hides and its place is saved
		lp.x = 55;
		// 4000 ms passes the 3 s check once; the saved x is 55 from the live layout params set
		// just above, not the stored 40.
		idle(4000);
		assertEquals(View.GONE, ball.getVisibility());
		assertEquals(55, Tools.getSprInt(app, FloatAccelerateService.FLOATVIEW_X, 0));
		// no task listed, as newer systems answer: the check goes on
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.<android.app.ActivityManager.RunningTaskInfo>emptyList());
		// Nothing is asserted: the repeating check only has to keep running, without throwing,
		// when the task list is empty.
		idle(4000);
	}
}
