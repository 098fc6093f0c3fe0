/*
 * Tests the private-contacts feature against in-memory contacts, sms and call-log stores. Choosing
 * a contact moves its messages and calls out of the phone's stores, and its screen then lists
 * them. Deleting and un-hiding are also checked, and new messages and calls from a hidden contact
 * are expected to move as they arrive. Each test starts from the two contacts, three messages and
 * two calls inserted in the @Before method, with the first contact's number also present in +86
 * form. Manager work runs on other threads, so tests poll with waitFor or idle the main looper.
 * RecordManager answers arrive as Handler messages collected into a list.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.model.AddressHelper;
import com.brarelix.MobileAcceleration_V5.model.AddressHelper.AdrItem;
import com.brarelix.MobileAcceleration_V5.model.SmsMng;
import com.brarelix.MobileAcceleration_V5.tool.TextFormatHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private static final Uri SMS = Uri.parse("content://sms");

	@Before
	public void stores() {
		for (String a : new String[] { "com.android.contacts", "sms", "call_log" })
			Robolectric.setupContentProvider(FakeProvider.class, a);
		contact(1, "Zhang San", "zhang san", "13800000001");
		contact(2, "Li Si", "li si", "13900000002");
		sms("13800000001", "hello", 1);
		sms("+8613800000001", "again", 2);
		sms("13900000002", "other", 1);
		call("13800000001", 60);
		call("+8613800000001", 30);
	}

	private void contact(long id, String name, String sort, String phone) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("display_name", name);
		v.put("sort_key", sort);
		app.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), v);
		ContentValues p = new ContentValues();
		p.put("contact_id", id);
		p.put("data1", phone);
		app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data/phones"), p);
	}

	private void sms(String address, String body, int type) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", System.currentTimeMillis());
		v.put("type", type);
		app.getContentResolver().insert(SMS, v);
	}

	private void call(String number, long duration) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("duration", duration);
		// 11 digits against 14 with the prefix, so the two calls get timestamps a few milliseconds
		// apart.
		v.put("date", System.currentTimeMillis() + number.length()); // one record a moment
		v.put("type", 1);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	/** RecordManager, whose answers are added to got. */
	private com.brarelix.MobileAcceleration_V5.model.RecordManager records(final java.util.List<Object> got) {
		// The singleton is shared across the test, and registOb attaches the Handler, whose
		// messages' obj values are appended to got on the main looper.
		com.brarelix.MobileAcceleration_V5.model.RecordManager rm =
				com.brarelix.MobileAcceleration_V5.model.RecordManager.getInstance(app);
		rm.registOb(new android.os.Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				got.add(msg.obj);
			}
		});
		return rm;
	}

	private int count(Uri uri) {
		// A null projection and selection count every row, so inbox and sent messages are both
		// counted for SMS.
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}


	private void addZhangSan() throws Exception {
		SecretSearchActivity s = Robolectric.buildActivity(SecretSearchActivity.class).setup().get();
		ListView list = (ListView) s.findViewById(R.id.secret_adr_list);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Both contacts must load in the background before the search text can filter
				// them.
				return list.getAdapter().getCount() == 2;
			}
		});
		((EditText) s.findViewById(R.id.search_edit)).setText("zs");
		assertEquals(1, list.getAdapter().getCount());
		s.findViewById(R.id.secret_search_add_btn).performClick();
		// Clicking add with nothing ticked only shows a toast.
		assertEquals(s.getString(R.string.person_delete_friend_null), ShadowToast.getTextOfLatestToast());
		// populateItems makes the ListView create its child rows, so the checkbox in row 0 exists
		// to tick.
		shadowOf(list).populateItems();
		((android.widget.CheckBox) list.getChildAt(0).findViewById(R.id.item_friend_select)).setChecked(true);
		s.findViewById(R.id.secret_search_add_btn).performClick();
		// Success leaves one message in the store and no calls: both of the first contact's
		// messages and calls have been moved.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return count(SMS) == 1 && count(CallLog.Calls.CONTENT_URI) == 0;
			}
		}); // "+86" forms too
	}

	@Test
	public void addingAContactMovesItsSmsAndCallsAndRemovingPutsThemBack() throws Exception {
		addZhangSan();
		AdrItem zs = AddressHelper.getInstance(app).getAdr("13800000001");
		assertNotNull(zs);
		assertEquals(2, SmsMng.getInstance(app).getSms(zs).size()); // +86 form included

		PersonalActivity p = openPerson(zs.mAId, true);
		ListView list = (ListView) p.findViewById(R.id.person_sms_list);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 2;
			}
		});
		// The history button switches the same list to call records, expected to hold both calls,
		// the plain and the +86 one.
		p.findViewById(R.id.secret_history_btn).performClick();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 2;
			}
		});
		assertEquals(AddressHelper.getInstance(app).getAdr("00000001"), zs); // a part of a number
		shadowOf(list).populateItems();
		// The first record's text is expected to end in the seconds unit string.
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.item_rec_time)).getText().toString()
				.endsWith(app.getString(R.string.second)));

		// removing private status puts them back
		SmsMng.getInstance(app).showPerson(Collections.singletonList(zs));
		// Un-hiding writes both messages back: 1 left plus 2 returned makes 3.
		assertEquals(3, count(SMS));
	}

	private PersonalActivity openPerson(long id, boolean fromNoti) {
		Intent i = new Intent(app, PersonalActivity.class);
		// The extras are keyed with these exact strings, spaces included.
		i.putExtra("show id", id);
		i.putExtra("from noti", fromNoti);
		return Robolectric.buildActivity(PersonalActivity.class, i).setup().get();
	}

	@Test
	public void personalDeletesSelectedSms() throws Exception {
		addZhangSan();
		AdrItem zs = AddressHelper.getInstance(app).getAdr("13800000001");
		PersonalActivity p = openPerson(zs.mAId, true);
		ListView list = (ListView) p.findViewById(R.id.person_sms_list);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 2;
			}
		});
		p.findViewById(R.id.person_sms_delete_btn).performClick();
		// Deleting with nothing selected only shows a toast and leaves both messages.
		assertEquals(p.getString(R.string.person_delete_sms_null), ShadowToast.getTextOfLatestToast());
		// Selection is set on the activity's message item directly rather than through a click.
		p.mSms.get(0).mIsSelected = true;
		p.findViewById(R.id.person_sms_delete_btn).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// The deletion reaches the private store as well as the list, leaving one message.
		assertEquals(1, SmsMng.getInstance(app).getSms(zs).size());
	}

	@Test
	public void newSmsFromAPrivateContactIsMovedAndNotified() throws Exception {
		addZhangSan();
		AddressHelper.getInstance(app).setSmsNoti(null); // no contact on screen (a static field)
		// The work service is created so that new messages are watched for.
		Robolectric.setupService(WorkService.class);
		sms("13800000001", "secret news", 1);
		// The insert notifies observers; idling the main looper lets the move and the notification
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(SMS)); // only Li Si's stays in the inbox
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(6553));
		Intent open = shadowOf(shadowOf(nm).getNotification(6553).contentIntent).getSavedIntent();
		// Tapping the notification leads through PasswordActivity rather than straight to the
		// contact.
		assertEquals(PasswordActivity.class.getName(), open.getComponent().getClassName());

		// with the contact's screen open, a new message shows there and not as a notification
		PersonalActivity p = openPerson(open.getLongExtra("show id", 0), true);
		ListView list = (ListView) p.findViewById(R.id.person_sms_list);
		// 3 is the two earlier messages plus the one just moved.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == 3;
			}
		});
		// Opening the contact's screen removes the notification posted for it.
		assertNull(shadowOf(nm).getNotification(6553));
		sms("+8613800000001", "while open", 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The +86 form is matched too and added to the open list at once, with no notification.
		assertEquals(4, list.getAdapter().getCount());
		assertNull(shadowOf(nm).getNotification(6553));
		p.findViewById(R.id.secret_history_btn).performClick(); // and a new call in its records
		call("13800000001", 5);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Three calls: the two moved earlier plus the new one.
				return list.getAdapter().getCount() == 3;
			}
		});
	}

	@Test
	public void smsScreenShowsOneNumbersPrivateMessagesAndDeletesSelected() throws Exception {
		addZhangSan();
		Intent i = new Intent(app, SmsActivity.class);
		i.putExtra(SmsActivity.SMS_ADDRESS, "13800000001");
		// With SMS_SELECTED set the item starts selected, so the delete click below removes it
		// without ticking anything.
		i.putExtra(SmsActivity.SMS_SELECTED, true);
		SmsActivity s = Robolectric.buildActivity(SmsActivity.class, i).setup().get();
		assertEquals("Zhang San", ((TextView) s.findViewById(R.id.tv_title)).getText().toString());
		// Only the message stored under this exact address counts; the +86 one is not included.
		assertEquals("1", ((TextView) s.findViewById(R.id.sms_list_count)).getText().toString());
		s.findViewById(R.id.sms_manager_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", ((TextView) s.findViewById(R.id.sms_list_count)).getText().toString());
		Robolectric.buildActivity(SmsActivity.class).setup(); // no number: an empty list
	}

	@Test
	public void twoCallsAtTheSameMomentKeepOneRecord() throws Exception {
		for (int k = 0; k < 2; k++) {
			ContentValues v = new ContentValues();
			v.put("number", "13900000002");
			v.put("duration", 10 + k);
			// Both rows share one number and one timestamp, with durations 10 and 11.
			v.put("date", 1400000000000L);
			v.put("type", 2);
			app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
		}
		final java.util.List<Object> got = new java.util.ArrayList<Object>();
		com.brarelix.MobileAcceleration_V5.model.RecordManager rm = records(got);
		// Built directly with id 2, the second contact's _id, without going through AddressHelper.
		AdrItem ls = new AdrItem(2, "Li Si", "li si");
		rm.getRec(ls); // nothing stored yet: taken from the call log
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return got.size() == 1;
			}
		});
		// A fixed real-time pause lets the background call-log deletion finish after the answer
		// has arrived.
		Thread.sleep(300);
		assertEquals(3, count(CallLog.Calls.CONTENT_URI)); // Zhang San's two calls, and the one not stored
		got.clear();
		// The second request reads the store, which holds one record although two calls were
		// taken.
		rm.getRec(ls);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return got.size() == 1;
			}
		});
		assertEquals(1, ((java.util.List<?>) got.get(0)).size()); // the day is unique in the store
	}

	@Test
	public void hidingAContactLeavesOtherNumbersAndAddingAgainKeepsOneEntry() throws Exception {
		call("8000", 5); // a service number inside Zhang San's
		call("+4413800000001", 5); // the same digits in another country
		final java.util.List<Object> got = new java.util.ArrayList<Object>();
		com.brarelix.MobileAcceleration_V5.model.RecordManager rm = records(got);
		AdrItem zs = new AdrItem(1, "Zhang San", "zhang san");
		// hidePerson works on the call log for this contact, and one answer arrives when it is
		// done.
		rm.hidePerson(Collections.singletonList(zs));
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return got.size() == 1;
			}
		});
		Thread.sleep(300);
		// Only the two look-alike numbers remain: 8000 and the +44 form are not taken as the first
		// contact's.
		assertEquals(2, count(CallLog.Calls.CONTENT_URI));

		// both stored, then Zhang San added again after a restart (nothing loaded yet): both stay
		AddressHelper.getInstance(app).addSelectAdrs(java.util.Arrays.asList(zs, new AdrItem(2, "Li Si", "li si")));
		// The add is finished once the second contact's number resolves.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return AddressHelper.getInstance(app).getAdr("13900000002") != null;
			}
		});
		// Clearing the singletons acts as a restart, so the helper holds nothing loaded when the
		// first contact is added again.
		resetSingletons();
		AddressHelper.getInstance(app).addSelectAdrs(Collections.singletonList(new AdrItem(1, "Zhang San", "zhang san")));
		shadowOf(Looper.getMainLooper()).idle();
		// Real time for any background reload and write to finish before checking that the second
		// contact is still stored.
		Thread.sleep(300);
		assertNotNull(AddressHelper.getInstance(app).getAdr("13900000002"));
	}

	@Test
	public void textRules() {
		android.content.res.Resources r = app.getResources();
		// Durations are in seconds: 45 stays in seconds, 65 is 1 min 5 s, 3661 is 1 h 1 min 1 s,
		// and 0 gives the no-record string.
		assertEquals("45秒", TextFormatHelper.getRecordDua(45, r));
		assertEquals("1分5秒", TextFormatHelper.getRecordDua(65, r));
		assertEquals("1小时1分1秒", TextFormatHelper.getRecordDua(3661, r));
		assertEquals(r.getString(R.string.person_record_not), TextFormatHelper.getRecordDua(0, r));
		long yesterday = System.currentTimeMillis() - 24L * 3600 * 1000;
		// A time exactly 24 hours back is expected to read as yesterday.
		assertEquals(r.getString(R.string.person_record_yestarday), TextFormatHelper.getRecordTime(yesterday, r));
		// A three-digit number matches no contact, although a longer part of a number did match
		// earlier.
		assertNull(AddressHelper.getInstance(app).getAdr("999"));
	}
}
