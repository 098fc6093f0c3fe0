/*
 * Launches MainActivity from the manifest with a chosen free-memory share and checks its title,
 * memory status, pie chart and buttons. The share is set through setFreeShare before launch or
 * while the screen runs. The main looper is then advanced four seconds, so the status has been
 * refreshed before it is read.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.widget.PieProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

	/** The switcher's latest text (the switch animation may still be running). */
	static String shown(TextSwitcher s) {
		// A TextSwitcher holds two TextViews and alternates between them.
		String a = ((TextView) s.getChildAt(0)).getText().toString();
		String b = ((TextView) s.getChildAt(1)).getText().toString();
		// && binds before ||, so child 0 is used when it is displayed and holds text, or when
		// child 1 is still empty; otherwise child 1 is used, e.g. a displayed child 1 holding the
		// new status gives that status.
		return s.getDisplayedChild() == 0 && a.length() > 0 || b.length() == 0 ? a : b;
	}

	@Test
	public void startsWithTitleMemoryStatusPieAndButtons() {
		// Half the memory free falls in the excellent band.
		setFreeShare(0.5);
		MainActivity a = startFromManifest();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		TextView title = (TextView) a.findViewById(R.id.tv_title);
		assertTrue(title.getText().toString().contains(a.getString(R.string.app_name)));
		TextSwitcher status = (TextSwitcher) a.findViewById(R.id.tv_memory_status);
		assertEquals(a.getString(R.string.status_excellent),
				shown(status));
		assertNotNull((PieProgressBar) a.findViewById(R.id.pieProgressBar));
		// The fast-acceleration button is ready to use once the screen has settled.
		assertTrue(a.btn_fast_acceleration.isEnabled());
		for (int id : new int[] { R.id.btn_flow, R.id.btn_appmanager, R.id.btn_smanage, R.id.btn_topapp,
				R.id.btn_setting, R.id.btn_more })
			assertNotNull(a.findViewById(id));
	}

	@Test
	public void statusBandsFollowUsedShare() {
		setFreeShare(0.15); // 85 % used: normal
		MainActivity a = startFromManifest();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		TextSwitcher status = (TextSwitcher) a.findViewById(R.id.tv_memory_status);
		assertEquals(a.getString(R.string.status_normal),
				shown(status));
		setFreeShare(0.02); // 98 % used: bad, after the next 3 s poll
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(a.getString(R.string.status_bad),
				shown(status));
	}
}
