/*
 * Exercises the privacy area: setting and checking the password in PasswordActivity, the pages of
 * SecretActivity, hiding, restoring and deleting pictures through MediaHelper and MediaActivity,
 * and AdrItem's contact search. Each picture is both a real file under the app's external files
 * folder and a row inserted into the media provider, which FakeProvider serves in every test. That
 * lets MediaHelper's lists and the gallery query be checked against the files. Where a list fills
 * in later, the tests wait on a condition through waitFor before asserting. Small helpers type
 * into the two password fields and read the error line, so each step of the password flow is one
 * call.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.model.AddressHelper.AdrItem;
import com.brarelix.MobileAcceleration_V5.model.MediaHelper;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void media() {
		// MediaStore URIs use the "media" authority, so registering FakeProvider under it routes
		// both the inserts below and the app's queries to it.
		Robolectric.setupContentProvider(FakeProvider.class, "media");
	}


	/**
	 * Writes size zero bytes, then records the same path, name, size and folder in the provider;
	 * the folder goes in as the bucket name, which is what splits pictures into folders.
	 */
	private File picture(String dir, String name, int size) throws Exception {
		File d = new File(app.getExternalFilesDir(null), dir);
		d.mkdirs();
		File f = new File(d, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.DATE_ADDED, 1400000000L);
		v.put(MediaStore.MediaColumns.SIZE, size);
		v.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, dir);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	private PasswordActivity password(int type) {
		Intent i = new Intent(app, PasswordActivity.class);
		// PasswordActivity reads its mode from this extra.
		i.putExtra("password type", type);
		return Robolectric.buildActivity(PasswordActivity.class, i).setup().get();
	}

	/**
	 * In check mode the second field is left empty.
	 */
	private void type(PasswordActivity p, String top, String bottom) {
		((EditText) p.findViewById(R.id.password_top_edit)).setText(top);
		((EditText) p.findViewById(R.id.password_bottom_edit)).setText(bottom);
		p.findViewById(R.id.btn_dialog_ok).performClick();
	}

	private String error(PasswordActivity p) {
		return ((TextView) p.findViewById(R.id.password_show_error)).getText().toString();
	}

	@Test
	public void passwordIsSetTwiceThenChecked() {
		MainActivity main = startFromManifest();
		main.findViewById(R.id.btn_smanage).performClick();
		// The click may start other activities first, so intents are taken one by one until the
		// one for PasswordActivity.
		Intent start = shadowOf(main).getNextStartedActivity();
		while (!start.getComponent().getClassName().equals(PasswordActivity.class.getName()))
			start = shadowOf(main).getNextStartedActivity();
		// No password has been stored yet, so the screen opens in set mode.
		assertEquals(PasswordActivity.TYPE_SET, start.getIntExtra("password type", 0));
		PasswordActivity p = Robolectric.buildActivity(PasswordActivity.class, start).setup().get();
		// Empty input fails the length check before the two fields are compared.
		type(p, "", "");
		assertEquals(p.getString(R.string.secret_password_input_long), error(p));
		type(p, "1234", "1243");
		assertEquals(p.getString(R.string.secret_password_input_different), error(p));
		// Matching entries store the password and open SecretActivity.
		type(p, "1234", "1234");
		assertEquals(SecretActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

		// Check mode now compares against the 1234 stored by the set step.
		p = password(PasswordActivity.TYPE_CHECK);
		type(p, "9999", "");
		assertEquals(p.getString(R.string.secret_password_error), error(p));
		// A wrong password shows the error and keeps the screen open.
		assertFalse(p.isFinishing());
		type(p, "1234", "");
		assertTrue(p.isFinishing());

		// from the new-message notification it leads to that contact
		Intent noti = new Intent(app, PasswordActivity.class);
		noti.putExtra("password type", PasswordActivity.TYPE_CHECK);
		// With "from noti" set, a correct password passes "show id" on to PersonalActivity instead
		// of only finishing.
		noti.putExtra("show id", 7L);
		noti.putExtra("from noti", true);
		p = Robolectric.buildActivity(PasswordActivity.class, noti).setup().get();
		type(p, "1234", "");
		Intent personal = shadowOf(p).getNextStartedActivity();
		assertEquals(PersonalActivity.class.getName(), personal.getComponent().getClassName());
		assertEquals(7L, personal.getLongExtra("show id", 0));
	}

	@Test
	public void secretScreenCountsMediaAndOpensPictures() throws Exception {
		picture("Camera", "a.jpg", 2000);
		picture("Camera", "b.jpg", 3000);
		// Three pictures in two folders: two in Camera and one in Screenshots.
		picture("Screenshots", "c.png", 1000);
		// Sets the new-message flag that opening SecretActivity clears.
		Tools.saveSprBoolean(app, "receive message", true);
		SecretActivity s = Robolectric.buildActivity(SecretActivity.class).setup().get();
		assertFalse(Tools.getSprBoolean(app, "receive message", true)); // badge cleared
		// Page 0 of the scroll layout is the media list, page 1 the app history and page 2 the
		// messages.
		ListView media = (ListView) s.scrolllayout.getChildAt(0);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Waits for two rows in the media list and for MediaHelper's first total to count
				// all three pictures.
				return media.getAdapter().getCount() == 2 && (Integer) 3 == MediaHelper.getInstance(app).getAllNum().get(0);
			}
		});
		assertEquals(3, s.scrolllayout.getChildCount());
		shadowOf(media).performItemClick(0);
		Intent open = shadowOf(s).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), open.getComponent().getClassName());
		// Row 0 opens MediaActivity with media type 0, the type used for pictures throughout these
		// tests.
		assertEquals(0, open.getIntExtra("media type", -1));

		// with every picture hidden the row keeps its count and still opens them; a delete lowers it
		MediaActivity m = Robolectric.buildActivity(MediaActivity.class, open).setup().get();
		// Page 0 holds the shown pictures and page 1 the hidden ones.
		android.view.ViewGroup pages = (android.view.ViewGroup) m.findViewById(R.id.media_scrolllayout);
		android.widget.ExpandableListView shown = (android.widget.ExpandableListView) pages.getChildAt(0)
				.findViewById(R.id.media_exp_list);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// One group per folder, Camera and Screenshots.
				return shown.getExpandableListAdapter().getGroupCount() == 2;
			}
		});
		selectAll(shown);
		// With every picture selected, hiding empties the shown list.
		m.findViewById(R.id.hide_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shown.getExpandableListAdapter().getGroupCount());
		// The row still counts all three pictures, because hidden ones stay in the total.
		assertEquals(s.getString(R.string.media_pic_list) + "(3)", row(media));
		shadowOf(media).performItemClick(0);
		assertEquals(MediaActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		m.findViewById(R.id.media_hide_btn).performClick();
		android.widget.ExpandableListView hidden = (android.widget.ExpandableListView) pages.getChildAt(1)
				.findViewById(R.id.media_exp_list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, hidden.getExpandableListAdapter().getGroupCount());
		hidden.expandGroup(1);
		hidden.getExpandableListAdapter().getChildView(1, 0, false, null, hidden)
				.findViewById(R.id.item_m_all_select).performClick(); // Screenshots' one picture
		m.findViewById(R.id.delete_btn).performClick();
		// The delete only goes ahead once the dialog's confirm button is pressed.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_secret_dialog_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the Screenshots picture drops the count to 2.
		assertEquals(s.getString(R.string.media_pic_list) + "(2)", row(media));

		s.findViewById(R.id.secret_sms_btn).performClick();
		// The messages button moves the scroll layout to its third screen.
		assertEquals(2, s.scrolllayout.getCurScreen());
	}

	/**
	 * Each child view is built fresh from the adapter, and clicking its select-all control marks
	 * that group's pictures in the adapter's data, which the hide button then acts on.
	 */
	private static void selectAll(android.widget.ExpandableListView list) {
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			list.expandGroup(g);
			list.getExpandableListAdapter().getChildView(g, 0, false, null, list)
					.findViewById(R.id.item_m_all_select).performClick();
		}
	}

	/**
	 * Builds row 0's view anew from the adapter, so the label reflects the current data without a
	 * layout pass.
	 */
	private static String row(ListView media) {
		return ((TextView) media.getAdapter().getView(0, null, media).findViewById(R.id.item_his_label)).getText()
				.toString();
	}

	@Test
	public void appHistoryListsKnownAppsAndOpensTheirDetails() throws Exception {
		// A package with a fixed label, the one app the history page should list.
		install("com.android.chrome", 0).applicationInfo.nonLocalizedLabel = new android.text.SpannableString("Chrome");
		org.robolectric.android.controller.ActivityController<SecretActivity> c = Robolectric.buildActivity(SecretActivity.class).setup();
		SecretActivity s = c.get();
		// Page 1 of the scroll layout is the app history.
		ListView history = (ListView) s.scrolllayout.getChildAt(1);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return history.getAdapter().getCount() == 1;
			}
		});
		s.findViewById(R.id.secret_history_btn).performClick();
		shadowOf(history).performItemClick(0);
		Intent details = shadowOf(s).getNextStartedActivity();
		// Tapping a history row opens the system details screen for that package.
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		assertEquals("package:com.android.chrome", details.getDataString());
		c.pause().resume(); // back within the second, before the hint went up
		// Runs the main looper two seconds on, so anything posted around the pause runs before the
		// test ends.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
	}

	@Test
	public void hideShowAndDeleteRoundTrip() throws Exception {
		File a = picture("Camera", "a.jpg", 2000);
		File b = picture("Camera", "b.jpg", 3000);
		picture("Screenshots", "c.png", 1000);
		MediaHelper h = MediaHelper.getInstance(app);
		Intent i = new Intent(app, MediaActivity.class);
		i.putExtra("media type", 0);
		MediaActivity m = Robolectric.buildActivity(MediaActivity.class, i).setup().get();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// getSubList(0, true) holds the shown pictures; all three are listed once loading
				// is done.
				return h.getSubList(0, true).size() == 3;
			}
		});
		assertEquals(2, h.getPicList().size()); // two folders

		// Only a.jpg is selected, and transFiles with false moves the selection out of view.
		for (MediaHelper.MeDetail d : h.getSubList(0, true))
			d.Selected = d.Display.equals("a.jpg");
		h.transFiles(0, false);
		// Hiding moves the file away from its old path.
		assertFalse(a.exists());
		assertEquals(2, h.getSubList(0, true).size());
		MediaHelper.MeDetail hidden = h.getSubList(0, false).get(0);
		assertTrue(new File("." + hidden.Path).isFile()); // opened as MediaActivity builds its path
		android.database.Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null);
		assertEquals(2, c.getCount()); // the gallery no longer lists it
		c.close();

		// Selecting the hidden entry and calling transFiles with true brings it back to its old
		// path.
		hidden.Selected = true;
		h.transFiles(0, true);
		assertTrue(a.isFile());
		assertEquals(3, h.getSubList(0, true).size());

		for (MediaHelper.MeDetail d : h.getSubList(0, true))
			d.Selected = d.Display.equals("b.jpg");
		// Deletion acts on the selection in the shown list and removes the file itself.
		h.deleteFiles(0, true);
		assertFalse(b.exists());
		assertEquals(2, h.getSubList(0, true).size());
		assertNotNull(m);
	}

	@Test
	public void mediaTabsCountShownAndHidden() throws Exception {
		picture("Camera", "a.jpg", 2000);
		picture("Camera", "b.jpg", 3000);
		Intent i = new Intent(app, MediaActivity.class);
		i.putExtra("media type", 0);
		MediaActivity m = Robolectric.buildActivity(MediaActivity.class, i).setup().get();
		TextView shown = (TextView) m.findViewById(R.id.media_show_btn);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Two pictures give "(2)" on the shown tab; the test waits for it because the
				// count arrives after loading.
				return shown.getText().toString().endsWith("(2)");
			}
		});
		// Nothing has been hidden, so the hidden tab counts zero.
		assertEquals(m.getString(R.string.media_pic_hide) + "(0)",
				((TextView) m.findViewById(R.id.media_hide_btn)).getText().toString());
		m.findViewById(R.id.hide_btn).performClick(); // nothing selected
		assertEquals(m.getString(R.string.media_btn_guide), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactSearchByNameOrInitials() {
		AdrItem zs = new AdrItem(1, "Zhang San", "zhang san");
		// equals(String) is the search match here: "san" and "zs" take letters of "zhang san" in
		// order, "sz" reverses them, and "aa" finds two a's in "banana" but only one in "ab".
		assertTrue(zs.equals("san"));
		assertTrue(zs.equals("zs"));
		assertFalse(zs.equals("sz"));
		assertTrue(new AdrItem(2, "Banana", "banana").equals("aa"));
		assertFalse(new AdrItem(3, "Ab", "ab").equals("aa"));
	}
}
