/*
 * Resolves an activity class, builds it through setup, optionally clicks a view and switches to
 * the window of a dialog it shows, then draws the chosen decor into one bitmap per 100 ms of
 * looper time. It then prints the visible texts depth-first and saves the final frame.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (its host here): the manifest's launcher activity, or the one
 * named by -Dactivity=ClassName. Runs the main looper for -Dseconds (default 5), prints the texts
 * on screen and writes target/screenshots/NAME.png; -Dclick=idName taps that view first and shows
 * the dialog it opens. Not a test: run it with
 * mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = System.getProperty("activity", "");
		Class<? extends Activity> cls;
		if (name.isEmpty()) {
			// The launch intent's component gives the class name; asSubclass throws
			// ClassCastException if that class is not an Activity.
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} else {
			// The name is taken relative to this test's package, so -Dactivity=MainActivity
			// resolves inside com.brarelix.MobileAcceleration_V5.
			cls = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
			intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		}
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
		View decor = activity.getWindow().getDecorView();
		String click = System.getProperty("click", "");
		if (!click.isEmpty()) { // tap a view by its id name; a dialog it opens is what is shown
			View v = activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName()));
			// Walks up to the nearest ancestor with a click listener, stopping at the top View.
			while (!v.hasOnClickListeners() && v.getParent() instanceof View)
				v = (View) v.getParent(); // a row whose label was named
			v.performClick();
			// Runs queued messages so a dialog shown by the click exists before getLatestDialog is
			// asked.
			shadowOf(Looper.getMainLooper()).idle();
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing())
				decor = d.getWindow().getDecorView();
		}
		// Sized from the decor after setup; max(1, ...) avoids the zero width or height that
		// createBitmap rejects.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		// A frame every 100 ms, as a screen would draw them.
		for (int i = 0; i < seconds * 10; i++) {
			// The short real sleep gives background threads time to post results between frames.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Every frame draws over the same bitmap, so the saved PNG holds the last one.
			decor.draw(new Canvas(bmp));
		}
		System.out.println("== " + cls.getSimpleName());
		print(decor);
		File dir = new File("target/screenshots");
		dir.mkdirs();
		File out = new File(dir, cls.getSimpleName() + ".png");
		FileOutputStream fos = new FileOutputStream(out);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	private void print(View v) {
		// Views not VISIBLE are skipped together with everything under them.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0)
				System.out.println("  " + t.toString().trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
