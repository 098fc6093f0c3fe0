/*
 * Drives the recommended-apps code against a local RecommendServer that serves catalogue answers,
 * pictures and an install file from stubs/recommend. startServer and stopServer run around each
 * test, so every test gets a new server whose port goes into http.proxyPort. The tests cover the
 * app and game lists in MyAppActivity, the gallery a list item opens, and one download that ends
 * in one install. They also cover MyAppsHelper's handling of catalogue, error and missing answers,
 * BitmapUtil's local copy, and RemoteImageView's retry limit. The last two tests bring up their
 * own HttpServer to return an error body or a 404.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.brarelix.MobileAcceleration_V5.domain.RecommApp;
import com.brarelix.MobileAcceleration_V5.model.MyAppsHelper;
import com.brarelix.MobileAcceleration_V5.tool.BitmapUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import recommend.RecommendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Against the catalogue stand-in (stubs/recommend), reached through the standard proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private RecommendServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take any free port, and start returns the one it bound.
		server = new RecommendServer(0, new File("stubs/recommend"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.start());
	}

	@After
	public void stopServer() {
		server.stop();
		// Clearing both properties sends later connections straight to their own hosts again.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}


	@Test
	public void listsAppsAndGamesAndOpensPictures() throws Exception {
		MyAppActivity a = Robolectric.buildActivity(MyAppActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list_myapp);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// The catalogue answer lists two apps.
				return list.getAdapter().getCount() == 2;
			}
		});
		// The first app's name as the catalogue gives it.
		assertEquals("记事本", ((RecommApp) list.getAdapter().getItem(0)).getAppName());
		// The game button reloads the list; the wait checks the first name as well as the count,
		// because the app list also has two entries.
		a.findViewById(R.id.btn_game).performClick();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 2 && "象棋".equals(((RecommApp) list.getAdapter().getItem(0)).getAppName());
			}
		});
		// The no-data label stays hidden while items are listed.
		assertEquals(View.GONE, a.findViewById(R.id.tv_noapp_lable1).getVisibility());

		shadowOf(list).performItemClick(0);
		Intent g = shadowOf(a).getNextStartedActivity();
		// The tapped app's two picture URLs go to FullGalleryActivity under GALLERY_URL_LIST.
		assertEquals(2, g.getStringArrayListExtra(FullGalleryActivity.GALLERY_URL_LIST).size());
		FullGalleryActivity full = Robolectric.buildActivity(FullGalleryActivity.class, g).setup().get();
		android.widget.Gallery gallery = (android.widget.Gallery) full.findViewById(R.id.app_big_gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		// one fling moves one picture. The gallery's scroller posts itself at once until the clock
		// passes its end, so the clock is moved by hand, a frame at a time.
		long t = android.os.SystemClock.uptimeMillis();
		// A press at x 300 lifted at x 20, with velocity -5000, is a leftward fling toward the
		// next picture.
		gallery.onFling(android.view.MotionEvent.obtain(t, t, 0, 300, 100, 0),
				android.view.MotionEvent.obtain(t, t + 50, 1, 20, 100, 0), -5000, 0);
		// 300 frames of 16 ms move the clock 4.8 s, enough for the fling to finish.
		for (int i = 0; i < 300; i++) {
			org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(1, gallery.getSelectedItemPosition());
	}

	@Test
	public void noServerShowsTheNoDataText() throws Exception {
		// Stopping the server first makes the list request fail.
		server.stop();
		MyAppActivity a = Robolectric.buildActivity(MyAppActivity.class).setup().get();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return a.findViewById(R.id.tv_noapp_lable1).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void downloadShowsProgressAndReportsIt() throws Exception {
		// External storage is reported as mounted for the download.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		MyAppActivity a = Robolectric.buildActivity(MyAppActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list_myapp);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 2;
			}
		});
		// Creates the row views, so the first row's download button exists to be clicked.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.btn_download).performClick();
		list.getChildAt(0).findViewById(R.id.btn_download).performClick(); // runs no second download
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// mProgress is keyed by the app's id, 101 here, and the wait ends when that entry
				// reaches 100.
				return Integer.valueOf(100).equals(a.mProgress.get(101L));
			}
		});
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// The server counts report requests, and at least one must arrive after the
				// download.
				return server.reports.get() >= 1;
			}
		});
		// Lets the last background steps finish and runs what they posted before the started
		// activities are read.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// one install, of the copy in the app's private folder, which the installer reads through the app
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("content", install.getData().getScheme());
		// Reading that URI through the resolver must give exactly the bytes of the served file.
		java.io.InputStream in = app.getContentResolver().openInputStream(install.getData());
		assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new File("stubs/recommend/files/demo.apk").toPath()),
				in.readAllBytes()));
		in.close();
		// A second started activity would mean the repeated tap had run a second download.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void catalogueRules() throws Exception {
		List<RecommApp> apps = MyAppsHelper.getInstance(app).getApps(MyAppsHelper.AppSelect.APP);
		assertEquals(2, apps.get(0).getTumbImgs().size());
		assertEquals(1, apps.get(1).getTumbImgs().size()); // "null" pictures left out
		assertEquals("http://www.recommend.example/files/notes_icon.png", apps.get(0).getIconUrl());
		assertTrue(apps.get(0).suggested);
		assertEquals(0, apps.get(1).grade);

		// an answer with an error code gives an empty list, no answer gives none
		com.sun.net.httpserver.HttpServer err = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		err.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
				// Status 200 with a nonzero "error" field.
				byte[] b = "{\"error\":1,\"data\":{\"data\":[]}}".getBytes();
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		err.start();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "" + err.getAddress().getPort());
		assertEquals(0, MyAppsHelper.getInstance(app).getApps(MyAppsHelper.AppSelect.GAME).size());
		err.stop(0);
		// With the server stopped nothing answers, and getApps gives null instead of an empty
		// list.
		assertNull(MyAppsHelper.getInstance(app).getApps(MyAppsHelper.AppSelect.GAME));
		// Restores the RecommendServer port for the picture checks.
		System.setProperty("http.proxyPort", port);

		// a picture is fetched once and kept
		String url = apps.get(0).getIconUrl();
		// Nothing is kept locally before the first fetch.
		assertNull(BitmapUtil.getLocalBitmap(url, app));
		assertNotNull(BitmapUtil.getBitmap(url, app));
		server.stop();
		// After one fetch the server is stopped, and the picture is still found locally.
		assertNotNull(BitmapUtil.getLocalBitmap(url, app));
		// With the server stopped, a picture that was never fetched gives null.
		assertNull(BitmapUtil.getBitmap("http://www.recommend.example/files/none.png", app));
	}

	@Test
	public void remoteImageGivesUpAfterFourTries() throws Exception {
		// Atomic because the handler runs on the server's threads while the test thread reads the
		// count.
		final java.util.concurrent.atomic.AtomicInteger hits = new java.util.concurrent.atomic.AtomicInteger();
		com.sun.net.httpserver.HttpServer missing = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		missing.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
				hits.incrementAndGet();
				// A length of -1 sends the 404 with no body.
				ex.sendResponseHeaders(404, -1);
				ex.close();
			}
		});
		missing.start();
		// Without the proxy host, the view connects to the URL's own address.
		System.clearProperty("http.proxyHost");
		try {
			com.brarelix.MobileAcceleration_V5.widget.RemoteImageView v =
					new com.brarelix.MobileAcceleration_V5.widget.RemoteImageView(app);
			v.setImageUrl("http://127.0.0.1:" + missing.getAddress().getPort() + "/gone.png");
			waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return hits.get() >= 4;
				}
			});
			// The pause and one second of looper time give a fifth try room to happen before the
			// count is checked.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(4, hits.get());
			// After giving up, the view shows the default download drawable.
			assertEquals(R.drawable.ic_download_defalut, shadowOf(v.getDrawable()).getCreatedFromResId());
		} finally {
			// Stops the server even when an assertion fails.
			missing.stop(0);
		}
	}
}
