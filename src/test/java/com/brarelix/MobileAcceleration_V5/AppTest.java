/*
 * Base class for the app's Robolectric tests. Before each test it clears the app's cached
 * singletons by reflection. It also offers static helpers that set the reported free memory,
 * install fake packages, start the launcher activity from the manifest, and poll until
 * asynchronous work finishes. The helpers can be called in any order. Only waitFor lets worker
 * threads and the main looper make progress.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: a fresh app state and the launcher start. */
public abstract class AppTest {
	/** Robolectric gives each test a new app; the app's singletons would keep the last one's. */
	@org.junit.Before
	public void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { com.brarelix.MobileAcceleration_V5.model.SignalWatcher.class,
				com.brarelix.MobileAcceleration_V5.model.AppWatcher.class,
				com.brarelix.MobileAcceleration_V5.model.FilesManager.class,
				com.brarelix.MobileAcceleration_V5.model.MatchHelper.class,
				com.brarelix.MobileAcceleration_V5.tool.MsgManager.class,
				com.brarelix.MobileAcceleration_V5.model.MyAppsHelper.class,
				com.brarelix.MobileAcceleration_V5.model.MediaHelper.class,
				com.brarelix.MobileAcceleration_V5.model.AddressHelper.class,
				com.brarelix.MobileAcceleration_V5.model.RecordManager.class,
				com.brarelix.MobileAcceleration_V5.model.SmsMng.class }) {
			// Each listed class must declare a static field named exactly singleton, or
			// getDeclaredField throws NoSuchFieldException and every test fails before it starts;
			// a null target works because the field is static.
			java.lang.reflect.Field f = c.getDeclaredField("singleton");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Sets the free memory the activity reads to the given share of the total. */
	static void setFreeShare(double free) {
		Context c = RuntimeEnvironment.getApplication();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// free is a fraction of Tools.getTotalMemory read at call time: 0.25 of a 4000 MB total
		// reports 1000 MB available, with the cast truncating any fraction of a byte.
		mi.availMem = (long) (com.brarelix.MobileAcceleration_V5.tool.Tools.getTotalMemory() * free);
		shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
	}

	/** Installs an app (a user app unless flags say otherwise) whose process bears its name. */
	static android.content.pm.PackageInfo install(String pkg, int flags) {
		android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new android.content.pm.ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.name = pkg;
		pi.applicationInfo.processName = pkg;
		pi.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		return pi;
	}

	static MainActivity startFromManifest() {
		Context c = RuntimeEnvironment.getApplication();
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// Checking the launcher entry first makes a wrong manifest fail here, instead of building
		// and testing MainActivity regardless.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}


	/** Lets background threads and the main looper run until done holds (5 s at most). */
	static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// Each of up to 100 rounds sleeps 30 ms of real time, so worker threads can run, then
		// idles 50 ms of looper time, so their posted main-thread results are handled; the assert
		// after the loop fails the test if done never turns true.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(30);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		org.junit.Assert.assertTrue(done.getAsBoolean());
	}
}
