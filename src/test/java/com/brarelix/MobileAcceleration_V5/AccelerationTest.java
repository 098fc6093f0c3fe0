/*
 * Robolectric tests for the one-key clean-up from tap to result screen, process killing and its
 * memory count, the staged reveals of both result screens, the unused-app day counter and file
 * size texts. Time moves only when the tests idle the main looper by set amounts. ProcessMemory
 * replaces the ActivityManager's memory query and kill call, so both can be checked.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Debug;
import android.view.View;
import android.os.Looper;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.domain.AcceleratResault;
import com.brarelix.MobileAcceleration_V5.model.DBManager;
import com.brarelix.MobileAcceleration_V5.model.DataDBManager;
import com.brarelix.MobileAcceleration_V5.model.FilesManager;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.brarelix.MobileAcceleration_V5.widget.HorizontalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccelerationTest extends AppTest {

	/**
	 * Advances the main looper's clock by ms and runs every message due in that window, which lets
	 * delayed steps be reached deterministically.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The host answers getProcessMemoryInfo with null, which a phone never does: 10 MB a process
	 * here. The packages ended are kept.
	 */
	@Implements(ActivityManager.class)
	public static class ProcessMemory extends ShadowActivityManager {
		/**
		 * Static so the test can read the kills after the app's code has called the shadow;
		 * because it outlives a single test, it is cleared before use.
		 */
		static final List<String> ended = new ArrayList<String>();

		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			// Each entry totals 4096 + 2048 + 4096 = 10240 kB of PSS, which is the 10 MB per
			// process the tests expect.
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				infos[i].dalvikPss = 4096;
				infos[i].nativePss = 2048;
				infos[i].otherPss = 4096;
			}
			return infos;
		}

		@Override
		@Implementation
		protected void killBackgroundProcesses(String pkg) {
			ended.add(pkg);
		}
	}

	@Test
	@Config(shadows = ProcessMemory.class)
	public void oneKeyAccelerationStepsThroughStagesAndOpensResult() throws Exception {
		// Half the memory reported free, which is 50 % used.
		setFreeShare(0.5);
		final android.content.Context c = RuntimeEnvironment.getApplication();
		// three apps running, one kept on the white list, then MainActivity starts again
		List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String pkg : new String[] { "com.run.one", "com.run.two", "com.keep.me" }) {
			install(pkg, 0);
			ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(pkg,
					100 + running.size(), new String[] { pkg });
			// Cached importance marks each as a background process; the pids 100, 101 and 102 come
			// from the list's size as it grows.
			p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
			running.add(p);
		}
		shadowOf((ActivityManager) c.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setProcesses(running);
		// Cleared because the static list may hold kills from another test.
		ProcessMemory.ended.clear();
		Tools.saveSprStr(c, "com.keep.me", "1"); // SettingActivity's white-list mark
		MainActivity a = startFromManifest();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return Tools.getSprStr(c, "label com.keep.me", null) != null;
			}
		}); // its start stores the labels
		// Runs four seconds of the main screen's delayed messages before the button is tapped.
		idle(4000);
		// Frames now come only as the clock moves: the pie's two fades restart each other while the
		// clean-up runs, which an unpaused choreographer would play without end in no time.
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		a.btn_fast_acceleration.performClick();
		HorizontalView strip = (HorizontalView) a.findViewById(R.id.horizon_procress);
		Intent next = null;
		int lastStep = -1;
		// Real sleep gives the clean-up's other threads time to work between looper steps. Each
		// round checks that the strip never moves backward, and drains started intents until
		// MainResultActivity appears, giving up after 150 rounds.
		for (int i = 0; i < 150 && next == null; i++) {
			Thread.sleep(100);
			idle(100);
			assertTrue(strip.getPosition() >= lastStep);
			lastStep = strip.getPosition();
			next = shadowOf(a).getNextStartedActivity();
			while (next != null && !next.getComponent().getClassName().equals(MainResultActivity.class.getName()))
				next = shadowOf(a).getNextStartedActivity();
		}
		assertNotNull("result screen opened", next);
		idle(100);
		// Position 5 is the last of the six steps.
		assertEquals(5, strip.getPosition());
		android.widget.LinearLayout steps = (android.widget.LinearLayout) strip.getChildAt(0);
		for (int k = 0; k < 6; k++) // every stage marked; no root: auto-boot marked failed
			assertEquals(android.graphics.Color.parseColor(k == 3 ? "#ff451e" : "#2d9fd8"),
					((TextView) steps.getChildAt(k)).getCurrentTextColor());
		// Only the two packages off the white list are killed, in running order.
		assertEquals(Arrays.asList("com.run.one", "com.run.two"), ProcessMemory.ended);
		assertEquals("1", Tools.getSprStr(c, "com.keep.me", "0"));
		AcceleratResault r = (AcceleratResault) next.getSerializableExtra("acceleratResult");
		assertNotNull(r);
		// The reported process count matches the two kills.
		assertEquals(2, r.clearProcess);
		assertTrue(r.availMemory > 0);

		// a second tap within 30 s is refused
		a.btn_fast_acceleration.performClick();
		assertEquals(a.getString(R.string.clear_times), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = ProcessMemory.class)
	public void ballCleanCountsEachProcessesWholeMemory() throws Exception {
		install("com.run.one", 0);
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo("com.run.one", 100,
				new String[] { "com.run.one" });
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		android.content.Context c = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) c.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setProcesses(java.util.Collections.singletonList(p));
		final int[] mb = { -1 };
		Thread t = new com.brarelix.MobileAcceleration_V5.tool.ThreadKillProcess(c, new android.os.Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				mb[0] = msg.arg1;
			}
		});
		t.start();
		// join waits for the thread to post, then idle(0) delivers that message on the main
		// looper.
		t.join();
		idle(0);
		// One process of 10240 kB PSS gives arg1 = 10.
		assertEquals(10, mb[0]);
	}

	private MainResultActivity result(AcceleratResault r) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainResultActivity.class);
		i.putExtra("acceleratResult", r);
		MainResultActivity m = Robolectric.buildActivity(MainResultActivity.class, i).setup().get();
		// Twenty steps of 300 ms, 6 s of looper time in all, let every staged reveal of the result
		// screen run.
		for (int k = 0; k < 20; k++) {
			idle(300);
		}
		return m;
	}

	@Test
	public void resultShowsFiguresAndFlowLeftOfMeal() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		AcceleratResault r = new AcceleratResault();
		r.clearMemory = 120;
		r.clearProcess = 4;
		r.clearAcceleration = 17;
		// The used-memory figure is 65 % of total memory in MB.
		r.usedMemory = (int) ((Tools.getTotalMemory() >> 20) * 0.65); // fine band (0.6 - 0.7)
		long mb = 1048576L;
		Tools.saveSprBoolean(c, "Flow_User_INIT", true);
		Tools.saveSprLong(c, "Flow_Month_Meal", 100 * mb);
		DataDBManager db = new DataDBManager(c);
		long now = System.currentTimeMillis();
		db.update(now, 4 * mb, 6 * mb); // today: 10 M
		MainResultActivity m = result(r);
		assertEquals(c.getString(R.string.result_status) + c.getString(R.string.status_fine),
				((TextView) m.findViewById(R.id.result_phone_status)).getText().toString());
		assertEquals("120M", ((TextView) m.findViewById(R.id.result_mem_data)).getText().toString());
		assertEquals("10.00M", ((TextView) m.findViewById(R.id.result_cur_data)).getText().toString());
		long month = db.getMonthFlow(now); // days before today (none here)
		// What is left is the 100 MB meal minus today's 10 MB minus earlier days of the month,
		// formatted by the same Tools.getFlow.
		assertEquals(Tools.getFlow(100 * mb - 10 * mb - month, 2),
				((TextView) m.findViewById(R.id.result_rest_data)).getText().toString());

		// the check button leads to FlowActivity before the meal is set
		Tools.saveSprBoolean(c, "Flow_User_INIT", false);
		m = result(r);
		m.findViewById(R.id.result_data_check).performClick();
		assertEquals(FlowActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void turningAutoAccelerationBackOnWritesThree() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		Tools.saveSprInt(c, "auto_acceleration_value", 0);
		MainResultActivity m = result(new AcceleratResault());
		// The stored value starts at 0; one click turns the setting on and stores 3.
		m.findViewById(R.id.result_auto_noti_set).performClick();
		assertEquals(3, Tools.getSprInt(c, "auto_acceleration_value", 0));
	}

	@Test
	public void dbManagerCountsDaysUnusedAndResetsUsed() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		db.add(Arrays.asList("a.seed", "b.used"), -1);
		// Packages listed as in use drop to 0 days, unlisted ones gain a day, and unseen ones are
		// added at 0.
		db.updateAll(new ArrayList<String>(Arrays.asList("b.used", "c.new")));
		Map<String, Integer> days = db.query();
		assertEquals(Integer.valueOf(1), days.get("a.seed")); // -1 becomes 1
		assertEquals(Integer.valueOf(0), days.get("b.used"));
		assertEquals(Integer.valueOf(0), days.get("c.new")); // first seen in use
		// An empty in-use list ages every package, so a.seed reaches 2.
		db.updateAll(new ArrayList<String>());
		assertEquals(Integer.valueOf(2), db.query().get("a.seed"));
		// Only a.seed has reached 2 days; the other two stand at 1.
		assertEquals(1, db.queryDays(2).size());
		db.closeDB();
	}

	@Test
	public void filesManagerSizeTextAndApkCount() throws Exception {
		FilesManager fm = FilesManager.getInstance(RuntimeEnvironment.getApplication());
		long free = Tools.getAvailaleSize();
		assertEquals(0, free); // no external storage mounted here
		// 1536 bytes shows as 1.50K. Exactly 1048576 shows as 1024.00K, not 1.00M, while 5242880
		// switches to megabytes.
		assertEquals("1.50K", fm.getAvilableSd(1536));
		assertEquals("5.00M", fm.getAvilableSd(5242880));
		assertEquals("1024.00K", fm.getAvilableSd(1048576));

		// each scan counts the .apk files on the card now
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		for (String n : new String[] { "a.apk", "b.apk", "c.apk" })
			new java.io.FileOutputStream(new java.io.File(android.os.Environment.getExternalStorageDirectory(), n)).close();
		final int[] scans = { 0 };
		fm.registOb(new android.os.Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				scans[0]++;
			}
		});
		// Two scans in a row both report 3, not 6.
		for (int scan = 1; scan <= 2; scan++) {
			fm.getSoftwareInstall();
			final int done = scan;
			waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return scans[0] == done;
				}
			});
			assertEquals("3", fm.getApksSize());
		}
	}

	@Test
	public void memoryColourBands() {
		setFreeShare(0.15); // 85 % used: blue
		MainActivity a = startFromManifest();
		idle(4000);
		TextView used = (TextView) a.findViewById(R.id.tv_used_memory);
		assertEquals(a.getResources().getColor(R.color.color_result_blue), used.getCurrentTextColor());
		setFreeShare(0.08); // 92 % used: orange
		// 3.5 s of looper time lets the screen's refresh pick up the new share.
		idle(3500);
		assertEquals(android.graphics.Color.parseColor("#ff842a"), used.getCurrentTextColor());
	}

	@Test
	public void resultRevealsStepByStep() {
		AcceleratResault r = new AcceleratResault();
		r.clearMemory = 33;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainResultActivity.class);
		i.putExtra("acceleratResult", r);
		MainResultActivity m = Robolectric.buildActivity(MainResultActivity.class, i).setup().get();
		TextView status = (TextView) m.findViewById(R.id.result_phone_status);
		TextView mem = (TextView) m.findViewById(R.id.result_mem_data);
		idle(400);
		assertEquals("", status.getText().toString());
		idle(150); // step 0 at 500 ms
		assertTrue(status.getText().length() > 0);
		assertEquals("", mem.getText().toString());
		// At 850 ms the memory line shows 33M, so step 1 lands between 550 and 850 ms.
		idle(300); // step 1
		assertEquals("33M", mem.getText().toString());
	}

	@Test
	public void clearResultShowsPassedResult() {
		AcceleratResault r = new AcceleratResault();
		r.clearMemory = 120;
		r.clearProcess = 3;
		r.clearCache = 1536; // kB
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ClearResultActivity.class);
		i.putExtra("acceleratResult", r);
		i.putExtra("autoBootHasRoot", true); // root, nothing stopped
		org.robolectric.shadows.ShadowChoreographer.setPaused(true); // frames follow the clock
		ClearResultActivity c = Robolectric.buildActivity(ClearResultActivity.class, i).setup().get();
		int[] rows = { R.id.layout_result1, R.id.layout_result2, R.id.layout_result3, R.id.layout_result4,
				R.id.layout_result5 };
		for (int k = 0; k < 5; k++) { // the rows come one by one, 500 ms apart
			assertEquals(View.INVISIBLE, c.findViewById(rows[k]).getVisibility());
			// Waits up to 20 ticks per row, 100 ms for the first and 50 ms after, then checks that
			// the next row is still hidden, so rows appear one at a time.
			for (int t = 0; t < 20 && c.findViewById(rows[k]).getVisibility() != View.VISIBLE; t++)
				idle(k == 0 ? 100 : 50);
			assertEquals(View.VISIBLE, c.findViewById(rows[k]).getVisibility());
			if (k < 4)
				assertEquals(View.INVISIBLE, c.findViewById(rows[k + 1]).getVisibility());
		}
		// With root reported, the not-autoboot label is removed entirely.
		assertEquals(View.GONE, c.findViewById(R.id.tv_not_autoboot_lable2).getVisibility());
		idle(3000);
		assertEquals("120M", ((TextView) c.findViewById(R.id.tv_result_clearmem)).getText().toString());
		// 1536 kB divided by 1024 shows as 1.5M.
		assertEquals("1.5M", ((TextView) c.findViewById(R.id.tv_result_clearcache)).getText().toString());
		assertEquals(c.getString(R.string.notclearitem),
				((TextView) c.findViewById(R.id.tv_result_history_lable)).getText().toString());
	}
}
