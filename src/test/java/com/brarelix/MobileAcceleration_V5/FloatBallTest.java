package com.brarelix.MobileAcceleration_V5;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.brarelix.MobileAcceleration_V5.view.FloatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatBallTest extends AppTest {

	@Test
	public void ballShowsAtSavedPlaceAndHidesOffTheHomeScreen() {
		Context app = RuntimeEnvironment.getApplication();
		Tools.saveSprInt(app, FloatAccelerateService.FLOATVIEW_X, 40);
		Tools.saveSprInt(app, FloatAccelerateService.FLOATVIEW_Y, 90);
		android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo();
		top.topActivity = new android.content.ComponentName("com.other.app", "com.other.app.Main");
		top.baseActivity = top.topActivity;
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(top));
		Robolectric.buildService(FloatAccelerateService.class).create().startCommand(0, 1);
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
		FloatView ball = null;
		for (View v : views)
			if (v instanceof FloatView)
				ball = (FloatView) v;
		assertTrue("ball added", ball != null);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
		assertEquals(40, lp.x);
		assertEquals(90, lp.y);
		// another app is on top: after the 3 s check the ball hides and its place is saved
		lp.x = 55;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.GONE, ball.getVisibility());
		assertEquals(55, Tools.getSprInt(app, FloatAccelerateService.FLOATVIEW_X, 0));
	}
}
