/*
 * Robolectric tests for the uninstall list, the update dialog and AppDownload. A loopback
 * HttpServer on a free port serves a 50000-byte body, so the saved file, the progress messages and
 * the install intent can be checked. A closed port drives the failure notification.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.model.DBManager;
import com.brarelix.MobileAcceleration_V5.tool.AppDownload;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void installSized(String pkg, long codeSize) {
		PackageInfo pi = install(pkg, 0);
		// Registers PackageStats alongside the package, so the size read finds codeSize.
		PackageStats st = new PackageStats(pkg);
		st.codeSize = codeSize;
		shadowOf(app.getPackageManager()).addPackage(pi, st);
	}


	@Test
	public void listsUserAppsWithSizeAndUninstallsSelectedOnes() throws Exception {
		installSized("com.test.sized", 3 * 1048576L);
		installSized("com.test.unknown", 0);
		// Recording com.test.unknown as unused for 9 days is what puts it first and selects it.
		new DBManager(app).add(Arrays.asList("com.test.unknown"), 9);
		Intent i = new Intent(app, UninstallActivity.class);
		i.putExtra("set_uninstall_apps", 1);
		UninstallActivity a = Robolectric.buildActivity(UninstallActivity.class, i).setup().get();
		ListView list = (ListView) a.findViewById(R.id.uninstall_list_apps);
		// The list is filled asynchronously, so the test waits until both apps are in the adapter.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 2;
			}
		});
		UninstallActivity.AppEntry first = (UninstallActivity.AppEntry) list.getAdapter().getItem(0);
		UninstallActivity.AppEntry second = (UninstallActivity.AppEntry) list.getAdapter().getItem(1);
		assertEquals("com.test.unknown", first.info.packageName); // unused longest first, selected
		assertEquals(9, first.days);
		assertTrue(first.selected && !second.selected);
		assertEquals(a.getString(R.string.uninstall_get_data_err), a.sizeText(-1)); // size not read
		// 3 × 1048576 bytes formats as 3.0M.
		assertEquals("3.0M", a.sizeText(second.size));

		a.findViewById(R.id.uninstall_btn).performClick();
		// The button starts ACTION_DELETE, for result, only for the selected package.
		Intent del = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DELETE, del.getAction());
		assertEquals("package:com.test.unknown", del.getDataString());

		// With nothing selected, the button shows a suggestion toast instead of starting an
		// uninstall.
		first.selected = false;
		a.findViewById(R.id.uninstall_btn).performClick();
		assertEquals(a.getString(R.string.uninstall_suggest), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateDialogShowsVersionAndDownloads() {
		Intent i = new Intent(app, UpdateDialogActivity.class);
		i.putExtra("version", "5.1");
		i.putExtra("intro", "faster");
		// Cancel is pressed before any download starts, so this address is never fetched.
		i.putExtra("apkName", "http://127.0.0.1:9/none.apk");
		UpdateDialogActivity d = Robolectric.buildActivity(UpdateDialogActivity.class, i).setup().get();
		assertEquals("5.1", ((TextView) d.findViewById(R.id.tv_app_version)).getText().toString());
		assertEquals("faster", ((TextView) d.findViewById(R.id.tv_dialog_content)).getText().toString());
		d.findViewById(R.id.btn_dialog_cancel).performClick();
		assertTrue(d.isFinishing());
	}

	@Test
	public void downloadSavesFileOffersInstallAndReportsFailure() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		byte[] body = new byte[50000];
		// Port 0 lets the system choose a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", new com.sun.net.httpserver.HttpHandler() {
			public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
				// The body length is sent as the content length before the body is written.
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			AppDownload ok = new AppDownload(app, "demo");
			final java.util.List<Integer> progress = new java.util.ArrayList<Integer>();
			ok.registOb(new android.os.Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(android.os.Message msg) {
					if (msg.what == AppDownload.DOWNLOAD_PROGRESS)
						progress.add(msg.arg2);
				}
			});
			ok.execute(base + "/app.apk");
			File f = new File(app.getFilesDir(), "brarelix/demo.apk"); // the app's own folder
			// The first activity start seen on the application is the install intent.
			waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return shadowOf(app).peekNextStartedActivity() != null;
				}
			});
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The whole 50000-byte body reaches the file.
			assertEquals(body.length, f.length());
			// progress is reported rising, ends at 100 and skips reads (50 reads of 1 K at most)
			assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
			for (int i = 1; i < progress.size(); i++)
				assertTrue(progress.get(i) > progress.get(i - 1));
			assertTrue(progress.size() < 50);

			AppDownload bad = new AppDownload(app, "broken");
			bad.execute("http://127.0.0.1:1/closed.apk"); // nothing listens on port 1
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// A failure is seen only as a notification whose text equals the app_down_failed
			// string.
			waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					for (android.app.Notification n : shadowOf(nm).getAllNotifications())
						if (app.getString(R.string.app_down_failed).equals(n.extras.getString("android.text")))
							return true;
					return false;
				}
			});
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}
}
