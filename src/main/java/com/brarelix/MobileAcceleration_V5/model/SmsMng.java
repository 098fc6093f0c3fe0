/*
 * Moves messages between the system SMS provider and a private SQLite table keyed by contact id.
 * Hiding copies provider rows into the table and deletes them from the provider; showing inserts
 * them back and clears the contact's table rows. startWatch registers observers on the SMS and
 * call-log providers, and their main-thread callbacks rescan for numbers that AddressHelper
 * recognises. The move and rescan methods share the instance lock, so observer callbacks and user
 * actions do not interleave.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;

import com.brarelix.MobileAcceleration_V5.dao.ListItem;
import com.brarelix.MobileAcceleration_V5.model.AddressHelper.AdrItem;
import com.brarelix.MobileAcceleration_V5.model.RecordManager.RecItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The private SMS store. hidePerson moves the contacts' messages out of the system SMS store into
 * the app's own table, showPerson puts them back. While watching (WorkService), a new inbox message
 * or call from a private contact is moved at once and announced by AddressHelper.notiNewMsg.
 */
public class SmsMng {
	public static final Uri SMS_URI = Uri.parse("content://sms");
	public static final Uri INBOX_URI = Uri.parse("content://sms/inbox");

	/**
	 * mId is the private table's _id and mPId is the contact id. The inherited mIsSelected marks
	 * the rows deleteSms removes.
	 */
	public static class SmsItem extends ListItem {
		public long mId;
		public long mPId;
		public String mAddress;
		public String mBody;
		public long mDate;
		public int mType;
	}

	private static volatile SmsMng singleton;
	private final Context mContext;
	private final ContentResolver mCr;
	private final SmsDb mDb;
	private ContentObserver mSmsOb;
	private ContentObserver mCallOb;

	private SmsMng(Context context) {
		mContext = context.getApplicationContext();
		mCr = mContext.getContentResolver();
		mDb = new SmsDb(mContext);
	}

	/**
	 * Double-checked locking creates one instance, and later calls ignore their context. A null
	 * context returns null.
	 */
	public static SmsMng getInstance(Context context) {
		if (context == null)
			return null;
		if (singleton == null) {
			synchronized (SmsMng.class) {
				if (singleton == null)
					singleton = new SmsMng(context);
			}
		}
		return singleton;
	}

	/** Both forms of each number: as given and with "+86" toggled. */
	static List<String> numbers(List<String> phones) {
		// For example, [12345, +8667890] becomes [12345, +8612345, +8667890, 67890], so messages
		// stored under either form match. A null list gives an empty one.
		List<String> all = new ArrayList<String>();
		if (phones != null)
			for (String p : phones) {
				all.add(p);
				all.add(p.startsWith("+86") ? p.substring(3) : "+86" + p);
			}
		return all;
	}

	public synchronized void hidePerson(List<AdrItem> list) {
		if (list == null)
			return;
		for (AdrItem adr : list) {
			// A contact without numbers has them looked up by id and stored on the item for later
			// calls.
			if (adr.mPhones == null)
				adr.mPhones = AddressHelper.getPhone(adr.mAId, mContext);
			for (String number : numbers(adr.mPhones))
				moveIn(adr, "address = ?", new String[] { number });
		}
	}

	/**
	 * Copies each provider row that matches where into the table under the contact's id, then
	 * deletes it from the provider by _id. Returns the number moved, or 0 when the provider gives
	 * no cursor.
	 */
	private int moveIn(AdrItem adr, String where, String[] args) {
		int moved = 0;
		Cursor c = mCr.query(SMS_URI, new String[] { "_id", "address", "body", "date", "type" }, where, args, null);
		if (c == null)
			return 0;
		while (c.moveToNext()) {
			ContentValues v = new ContentValues();
			v.put("pid", adr.mAId);
			v.put("address", c.getString(1));
			v.put("body", c.getString(2));
			v.put("date", c.getLong(3));
			v.put("type", c.getInt(4));
			mDb.getWritableDatabase().insert("sms", null, v);
			// Each message is inserted into the table before its provider row is deleted.
			mCr.delete(SMS_URI, "_id = ?", new String[] { "" + c.getLong(0) });
			moved++;
		}
		c.close();
		return moved;
	}

	public synchronized void showPerson(List<AdrItem> list) {
		if (list == null)
			return;
		for (AdrItem adr : list) {
			// Restored messages become new provider rows, so the provider assigns them fresh ids.
			for (SmsItem s : getSms(adr)) {
				ContentValues v = new ContentValues();
				v.put("address", s.mAddress);
				v.put("body", s.mBody);
				v.put("date", s.mDate);
				v.put("type", s.mType);
				// read=1 keeps restored messages from showing as unread.
				v.put("read", 1);
				mCr.insert(SMS_URI, v);
			}
			// The contact's table rows are removed only after all of its messages have been
			// reinserted.
			mDb.getWritableDatabase().delete("sms", "pid = ?", new String[] { "" + adr.mAId });
		}
	}

	/** The contact's private messages, newest first. */
	public List<SmsItem> getSms(AdrItem adr) {
		return query("pid = ?", "" + adr.mAId);
	}

	/** The private messages exchanged with one number, newest first. */
	public List<SmsItem> getSms(String address) {
		return query("address = ?", address);
	}

	/**
	 * Matches one column exactly and returns the newest date first.
	 */
	private List<SmsItem> query(String where, String arg) {
		List<SmsItem> list = new ArrayList<SmsItem>();
		Cursor c = mDb.getReadableDatabase().query("sms", new String[] { "_id", "pid", "address", "body",
				"date", "type" }, where, new String[] { arg }, null, null, "date DESC");
		while (c.moveToNext()) {
			SmsItem s = new SmsItem();
			s.mId = c.getLong(0);
			s.mPId = c.getLong(1);
			s.mAddress = c.getString(2);
			s.mBody = c.getString(3);
			s.mDate = c.getLong(4);
			s.mType = c.getInt(5);
			list.add(s);
		}
		c.close();
		return list;
	}

	/** Deletes the selected messages from the store and from the list. */
	public void deleteSms(List<SmsItem> list) {
		List<SmsItem> gone = new ArrayList<SmsItem>();
		for (SmsItem s : list)
			if (s.mIsSelected)
				gone.add(s);
		// Selected items are collected first, so the list is not changed while it is being
		// iterated.
		for (SmsItem s : gone) {
			list.remove(s);
			mDb.getWritableDatabase().delete("sms", "_id = ?", new String[] { "" + s.mId });
		}
	}

	/** Starts moving new messages and calls of private contacts as they arrive. */
	public void startWatch() {
		// mSmsOb doubles as the watching flag, since both observers are created and registered
		// together.
		if (mSmsOb != null)
			return;
		// Observers bound to a main-looper Handler run onChange, including the rescans and their
		// provider queries, on the main thread.
		Handler h = new Handler(Looper.getMainLooper());
		mSmsOb = new ContentObserver(h) {
			@Override
			public void onChange(boolean selfChange) {
				checkNewSms();
			}
		};
		mCallOb = new ContentObserver(h) {
			@Override
			public void onChange(boolean selfChange) {
				checkNewCall();
			}
		};
		// notifyForDescendants true lets a change under any sub-URI, such as a single message,
		// trigger the rescan.
		mCr.registerContentObserver(SMS_URI, true, mSmsOb);
		mCr.registerContentObserver(CallLog.Calls.CONTENT_URI, true, mCallOb);
	}

	public void stopWatch() {
		if (mSmsOb != null) {
			mCr.unregisterContentObserver(mSmsOb);
			mCr.unregisterContentObserver(mCallOb);
			mSmsOb = null;
			mCallOb = null;
		}
	}

	/** Moves inbox messages from private contacts and tells AddressHelper. */
	public synchronized void checkNewSms() {
		// Rows are copied out and the cursor is closed before any move, because moveIn deletes
		// from this same provider.
		Cursor c = mCr.query(INBOX_URI, new String[] { "_id", "address" }, null, null, "date DESC");
		if (c == null)
			return;
		List<String[]> rows = new ArrayList<String[]>();
		while (c.moveToNext())
			rows.add(new String[] { "" + c.getLong(0), c.getString(1) });
		c.close();
		AddressHelper adrs = AddressHelper.getInstance(mContext);
		for (String[] row : rows) {
			AdrItem adr = row[1] == null ? null : adrs.getAdr(strip(row[1]));
			// Moving by _id returns 0 if the row is already gone, so the counter and the
			// notification fire once per message actually moved. The deletion fires the observer
			// again, and that rescan finds no private rows left.
			if (adr != null && moveIn(adr, "_id = ?", new String[] { row[0] }) > 0) {
				adr.mNewSms++;
				adrs.notiNewMsg(adr, true);
			}
		}
	}

	/** Moves calls from private contacts into RecordManager's store and tells AddressHelper. */
	public synchronized void checkNewCall() {
		Cursor c = mCr.query(CallLog.Calls.CONTENT_URI, new String[] { "_id", "number", "duration", "date", "type" },
				null, null, "date DESC");
		if (c == null)
			return;
		List<Object[]> rows = new ArrayList<Object[]>();
		while (c.moveToNext())
			rows.add(new Object[] { c.getLong(0), c.getString(1), c.getLong(2), c.getLong(3), c.getInt(4) });
		c.close();
		AddressHelper adrs = AddressHelper.getInstance(mContext);
		for (Object[] row : rows) {
			AdrItem adr = row[1] == null ? null : adrs.getAdr(strip((String) row[1]));
			if (adr != null) {
				// The call-log columns are passed in this order: contact id, call _id, date,
				// duration, type, number.
				RecordManager.getInstance(mContext).hideRec(new RecItem(adr.mAId, (Long) row[0], (Long) row[3],
						(Long) row[2], (Integer) row[4], (String) row[1]));
				adr.mNewRec++;
				adrs.notiNewMsg(adr, false);
			}
		}
	}

	/** The number without "+86", which AddressHelper.getAdr finds inside a contact's numbers. */
	static String strip(String number) {
		// For example, +8612345 becomes 12345, and other numbers come back unchanged. Callers
		// check for null first, because a null number would throw here.
		return number.startsWith("+86") ? number.substring(3) : number;
	}

	private static class SmsDb extends SQLiteOpenHelper {
		SmsDb(Context context) {
			super(context, "mobilesms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// pid is the contact id a message was moved under. date and type are copied unchanged
			// from the provider row.
			db.execSQL("CREATE TABLE IF NOT EXISTS sms(_id INTEGER PRIMARY KEY AUTOINCREMENT, pid INTEGER, address TEXT, body TEXT, date INTEGER, type INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
