/*
 * Moves the call-log entries of chosen contacts into a private SQLite table and puts them back,
 * reporting the results to one registered Handler. hidePerson, showPerson and getRec post GET_DB
 * messages with arg1 set to 0, 1 or 2 to mDbHandler, which starts worker threads. Those threads
 * read the system call log through the ContentResolver, store the matches with RecDB.add and then
 * delete those rows from the log, or reinsert stored rows into the log and drop them from the
 * table. Results reach mOb as GET_SEC_REC, carrying a list with the contact id in arg2, or as
 * ADD_SEC_REC, carrying one item.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.text.TextUtils;

import com.brarelix.MobileAcceleration_V5.dao.ListItem;
import com.brarelix.MobileAcceleration_V5.model.AddressHelper.AdrItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecordManager {

	/**
	 * volatile for the double-checked locking in getInstance.
	 */
	private static volatile RecordManager singleton;
	private final String REC_URI_ALL = "content://call_log/calls";

	private Context mContext;
	private ContentResolver mCr;
	private Handler mOb;

	/**
	 * Opens the database for writing here, so the first getInstance does disk I/O on its caller's
	 * thread.
	 */
	private RecordManager(Context c) {
		this.mContext = c;
		this.mDb = new RecDB(mContext);
		this.mCr = mContext.getContentResolver();
	}

	/**
	 * Holds a single observer, and a later call replaces it; while it is null, results are
	 * computed but not reported.
	 */
	public void registOb(Handler ob) {
		this.mOb = ob;
	}

	public static RecordManager getInstance(Context context) {
		if (context == null)
			return null;

		if (singleton == null) {
			synchronized (RecordManager.class) {
				if (singleton == null) {
					singleton = new RecordManager(context);
				}
			}
		}
		return singleton;
	}

	private static final String DATABASE_NAME = "mobilerec.db";
	private static final String TABLE_NAME = "rec";

	/**
	 * mPId is the owning contact's AdrItem.mAId, mRId is the row's _id in the system call log, and
	 * mAddr is the number exactly as the log stored it.
	 */
	public static class RecItem extends ListItem {
		public long mPId;
		public long mRId;
		public long mDate;
		public long mDuration;
		public int mType;
		public String mAddr;

		public RecItem(long cId, long id, long date, long du, int type,
				String phone) {
			this.mPId = cId;
			this.mRId = id;
			this.mDate = date;
			this.mDuration = du;
			this.mType = type;
			this.mAddr = phone;
		}
	}

	private static final int GET_DB = 22010;
	/**
	 * These type codes are numerically the same as CallLog.Calls INCOMING_TYPE, OUTGOING_TYPE and
	 * MISSED_TYPE, the values copied from the log's type column.
	 */
	public final static int REC_TYPE_IN = 1;
	public final static int REC_TYPE_OUT = 2;
	public final static int REC_TYPE_NOT = 3;

	/**
	 * On a new thread: a contact with no phones gets an empty list; stored rows go straight to
	 * mOb; otherwise a GET_DB message with arg1 2 makes mDbHandler query again and, still finding
	 * nothing, call searchRec to pull the contact's records out of the call log.
	 */
	public void getRec(final AdrItem ad) {
		Thread t = new Thread() {
			@Override
			public void run() {

				if (ad.mPhones == null)
					ad.mPhones = AddressHelper.getPhone(ad.mAId, mContext);

				if (ad.mPhones == null || ad.mPhones.size() == 0) {
					if (mOb != null) {
						Message m = mOb.obtainMessage();
						m.what = GET_SEC_REC;
						// The contact id is cast to int to fit arg2, so ids above the int range
						// are truncated.
						m.arg2 = (int) ad.mAId;
						m.obj = new ArrayList<RecItem>();
						mOb.sendMessage(m);
					}
					return;
				}

				List<RecItem> list = mDb.query(ad);
				// RecDB.query gives null, not an empty list, when nothing is stored for the
				// contact.
				if (null == list) {
					Message msg = mDbHandler.obtainMessage();
					msg.what = GET_DB;
					msg.arg1 = 2;
					msg.obj = ad;
					mDbHandler.sendMessage(msg);
				} else {
					if (mOb != null) {
						Message msg = mOb.obtainMessage();
						msg.what = GET_SEC_REC;
						msg.obj = list;
						msg.arg2 = (int) ad.mAId;
						mOb.sendMessage(msg);
					}
				}
			}
		};

		t.start();
	}

	public final static int GET_SEC_REC = 22020;
	public final static int ADD_SEC_REC = 22021;

	/**
	 * Looks up each phone twice, once as given and once with the +86 prefix toggled ("+86X" also
	 * tries "X", and "X" also tries "+86X"), stores the matches, removes them from the call log
	 * and reports the list, even an empty one.
	 */
	private void searchRec(final AdrItem ad) {

		Thread t = new Thread() {
			public void run() {
				List<RecItem> list = new ArrayList<RecItem>();
				if (ad != null && ad.mPhones != null && ad.mPhones.size() > 0) {
					Uri uri = Uri.parse(REC_URI_ALL);
					String[] projection = new String[] { "_id", "number",
							"duration", "date", "type" };

					Cursor cc = mCr.query(uri, projection, null, null,
							"date desc");
					for (String p : ad.mPhones) {
						String p1;
						if (p.startsWith("+86")) {
							p1 = p.substring(3);
						} else {
							p1 = "+86" + p;
						}

						Cursor cur0 = mCr.query(uri, projection, "number = ?",
								new String[] { p }, "date desc");
						if (cur0 != null) {
							list.addAll(searchCur(cur0, ad));
							cur0.close();
						}

						Cursor cur1 = mCr.query(uri, projection, "number = ?",
								new String[] { p1 }, "date desc");
						if (cur1 != null) {
							list.addAll(searchCur(cur1, ad));
							cur1.close();
						}
					}
					if (cc != null) {
						cc.close();
					}
				}

				// add takes out any row it failed to insert, so the loop below deletes from the
				// call log only the records now held in the table.
				mDb.add(list);

				for (RecItem s : list) {
					mCr.delete(CallLog.Calls.CONTENT_URI, "_id=?",
							new String[] { "" + s.mRId });
				}

				if (mOb != null) {
					Message msg = mOb.obtainMessage();
					msg.what = GET_SEC_REC;
					msg.obj = list;
					msg.arg2 = (int) ad.mAId;
					mOb.sendMessage(msg);
				}
			}
		};

		t.start();
	}

	/**
	 * Turns every row of the cursor into a RecItem owned by ad's contact; a null or empty cursor
	 * gives an empty list, and closing the cursor is left to the caller.
	 */
	private List<RecItem> searchCur(Cursor cur, AdrItem ad) {
		List<RecItem> list = new ArrayList<RecItem>();
		if (cur != null && cur.moveToFirst()) {

			int in_Id = cur.getColumnIndex("_id");
			int in_Address = cur.getColumnIndex("number");
			int in_Duration = cur.getColumnIndex("duration");
			int in_Date = cur.getColumnIndex("date");
			int in_Type = cur.getColumnIndex("type");

			do {
				list.add(new RecItem(ad.mAId, cur.getLong(in_Id), cur
						.getLong(in_Date), cur.getLong(in_Duration), cur
						.getInt(in_Type), cur.getString(in_Address)));
			} while (cur.moveToNext());
		}

		return list;
	}

	/**
	 * Runs on the caller's thread: stores the one record, removes it from the call log by its _id,
	 * and reports it as ADD_SEC_REC with the contact id in arg2.
	 */
	public void hideRec(RecItem r) {
		if (r != null) {
			ArrayList<RecItem> l = new ArrayList<RecItem>();
			l.add(r);

			mDb.add(l);

			mCr.delete(CallLog.Calls.CONTENT_URI, "_id=?",
					new String[] { "" + r.mRId });

			l.add(r);
			if (mOb != null) {
				Message msg = mOb.obtainMessage();
				msg.what = ADD_SEC_REC;
				msg.obj = r;
				msg.arg2 = (int) r.mPId;
				mOb.sendMessage(msg);
			}

		}
	}

	/**
	 * Selected items are gathered first and only then removed, so the caller's list is not changed
	 * while it is iterated; each removed item is deleted from the table by rid and is not put back
	 * into the call log.
	 */
	public void deleteRec(List<RecItem> list) {
		if (list != null) {
			ArrayList<RecItem> l = new ArrayList<RecItem>();
			for (RecItem s : list) {
				if (s.mIsSelected) {
					l.add(s);
				}
			}
			for (RecItem t : l) {
				list.remove(t);
				mDb.deleteRecItem(t.mRId);
			}
		}
	}

	public void showPerson(List<AdrItem> list) {
		if (list != null) {
			Message msg = mDbHandler.obtainMessage();
			msg.what = GET_DB;
			msg.arg1 = 1;
			// Copies the list so that changes the caller makes afterwards cannot affect the queued
			// work.
			msg.obj = new ArrayList<AdrItem>(list);
			mDbHandler.sendMessage(msg);
		}
	}

	public void hidePerson(List<AdrItem> list) {
		if (list != null) {
			Message msg = mDbHandler.obtainMessage();
			msg.what = GET_DB;
			msg.arg1 = 0;
			msg.obj = new ArrayList<AdrItem>(list);
			mDbHandler.sendMessage(msg);
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds RecordManager, so the
	 * first getInstance must run on a thread that has a Looper.
	 */
	private Handler mDbHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GET_DB) {
				if (msg.obj != null) {
					switch (msg.arg1) {
					case 0:
						// move the persons' call records into the private database
						SearchAllRec((List<AdrItem>) msg.obj);
						break;
					case 1:
						// put the persons' call records back into the call log
						recoverRec((List<AdrItem>) msg.obj);
						break;
					case 2:
						// get from database

						AdrItem ad = (AdrItem) msg.obj;
						List<RecItem> list = mDb.query(ad);

						// Entries may have been added since getRec checked, so an empty result
						// here is what sends the work on to searchRec.
						if (null == list || list.size() == 0) {
							// from the call log

							if (ad.mPhones == null || ad.mPhones.size() == 0) {
								ad.mPhones = AddressHelper.getPhone(ad.mAId,
										mContext);
							}

							if (ad.mPhones == null || ad.mPhones.size() == 0) {
								if (mOb != null) {
									Message m = mOb.obtainMessage();
									m.what = GET_SEC_REC;
									m.arg2 = (int) ad.mAId;
									m.obj = new ArrayList<RecItem>();
									mOb.sendMessage(m);
								}

								return;
							}

							// set database list
							searchRec(ad);
						} else {
							if (mOb != null) {
								Message m = mOb.obtainMessage();
								m.what = GET_SEC_REC;
								m.arg2 = (int) ad.mAId;
								m.obj = list;
								mOb.sendMessage(m);
							}
						}

						break;
					default:
						break;
					}
				}
			}
		}

	};

	/**
	 * Guards the table writes in add and deleteRecItem; query reads without taking it.
	 */
	private Object DbLock = new Object();

	private RecDB mDb;

	private class DataHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;

		public DataHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// day is NOT NULL UNIQUE, so a record whose date already exists in the table fails to
			// insert, and add then drops it from its list.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "pid INTEGER, rid INTEGER, "
					+ "day INTEGER NOT NULL UNIQUE, dur INTEGER, type INTEGER, "
					+ "adr TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("ALTER TABLE data ADD COLUMN other STRING");
		}
	}

	private class RecDB {
		private DataHelper helper;
		private SQLiteDatabase db;

		public RecDB(Context context) {
			this.helper = new DataHelper(context);
			this.db = helper.getWritableDatabase();
		}

		/**
		 * All rows go in one transaction under DbLock. A failing row is skipped without rolling
		 * back the others, and taken out of the list, so callers keep it in the call log. Empty
		 * or null input does nothing.
		 */
		public void add(List<RecItem> list) {
			synchronized (DbLock) {
				if (list == null || list.size() == 0)
					return;

				db.beginTransaction();
				try {
					for (Iterator<RecItem> it = list.iterator(); it.hasNext();) {
						RecItem s = it.next();
						try {
							db.execSQL(
									"INSERT INTO " + TABLE_NAME
											+ " VALUES(null, ?, ?, ?, ?, ?, ?)",
									new Object[] { s.mPId, s.mRId, s.mDate,
											s.mDuration, s.mType, s.mAddr });
						} catch (Exception e) {
							it.remove();
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}

		private void deleteRecItem(long id) {
			synchronized (DbLock) {
				db.delete(TABLE_NAME, "rid = " + id, null);
			}
		}

		public List<RecItem> query(AdrItem ad) {
			List<RecItem> list = new ArrayList<RecItem>();
			// Returns one contact's rows, newest first by day.
			Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME
					+ " where pid = " + ad.mAId + " ORDER by day desc", null);
			while (c.moveToNext()) {
				long date = c.getLong(c.getColumnIndex("day"));
				long rid = c.getLong(c.getColumnIndex("rid"));
				int type = c.getInt(c.getColumnIndex("type"));
				long duration = c.getLong(c.getColumnIndex("dur"));
				String adr = c.getString(c.getColumnIndex("adr"));
				list.add(new RecItem(ad.mAId, rid, date, duration, type, adr));
			}

			c.close();

			if (list.size() == 0) {
				return null;
			} else {
				return list;
			}
		}

		public void closeDB() {
			db.close();
		}
	}

	/**
	 * On a new thread and for each contact, reinserts each stored row into the call log with its
	 * original _id and new set to 0, then deletes that row from the table; nothing is reported to
	 * mOb.
	 */
	private void recoverRec(final List<AdrItem> ads) {
		Thread s = new Thread() {
			public void run() {
				if (ads == null)
					return;
				for (AdrItem a : ads) {
					List<RecItem> list = mDb.query(a);
					if (list != null) {
						for (RecItem s : list) {
							ContentValues values = new ContentValues();
							values.put("number", s.mAddr);
							values.put("duration", s.mDuration);
							values.put("date", s.mDate);
							values.put("type", s.mType);
							values.put("_id", s.mRId);
							values.put("new", 0);
							Uri uri = Uri.parse(REC_URI_ALL);
							mCr.insert(uri, values);
							
							mDb.deleteRecItem(s.mRId);
						}
					}
				}
			}
		};

		s.start();
	}

	/**
	 * Scans the whole call log once. Each number has its spaces and +86 removed and is matched
	 * against the contacts' whole numbers, so one pass serves every contact in ads.
	 */
	private void SearchAllRec(final List<AdrItem> ads) {
		Thread recall = new Thread() {
			@Override
			public void run() {
				try {
					Uri uri = Uri.parse(REC_URI_ALL);
					String[] projection = new String[] { "_id", "number",
							"duration", "date", "type" };
					Cursor cur = mCr.query(uri, projection, null, null,
							"date desc");

					if (cur != null && cur.moveToFirst()) {
						int in_Id = cur.getColumnIndex("_id");
						int in_Address = cur.getColumnIndex("number");
						int in_Duration = cur.getColumnIndex("duration");
						int in_Date = cur.getColumnIndex("date");
						int in_Type = cur.getColumnIndex("type");

						List<RecItem> list = new ArrayList<RecItem>();
						do {
							boolean add = false;
							long PId = 0;

							String phone = cur.getString(in_Address);
							if (!TextUtils.isEmpty(phone)) {
								phone = phone.replace(" ", "");
								if (phone.startsWith("+86")) {
									phone = phone.substring(3);
								}

								for (AdrItem a : ads) {
									List<String> phones = a.mPhones;

									// When a contact's phones are not loaded, they are looked up
									// again for every call-log row and are not saved into
									// a.mPhones.
									if (phones == null) {
										phones = AddressHelper.getPhone(a.mAId,
												mContext);
									}

									for (String s : phones) {
										// the whole number, with or without +86
										if (s.equals(phone) || s.equals("+86" + phone)) {
											add = true;
											PId = a.mAId;
											break;
										}
									}
								}

								if (add) {
									list.add(new RecItem(PId, cur
											.getLong(in_Id), cur
											.getLong(in_Date), cur
											.getLong(in_Duration), cur
											.getInt(in_Type), cur
											.getString(in_Address)));
								}
							}
						} while (cur.moveToNext());

						cur.close();

						mDb.add(list);

						for (RecItem s : list) {
							mCr.delete(CallLog.Calls.CONTENT_URI, "_id=?",
									new String[] { "" + s.mRId });
						}

						if (mOb != null) {
							Message msg = mOb.obtainMessage();
							msg.what = GET_SEC_REC;
							msg.obj = list;
							// arg2 is set only when exactly one record was moved, and then to the
							// first contact's id; otherwise it stays 0.
							if (list.size() == 1) {
								msg.arg2 = (int) ads.get(0).mAId;
							}
							mOb.sendMessage(msg);
						}
					} else if (cur != null) {
						cur.close();
					}
				} catch (Exception e) {
				}
			}
		};

		recall.start();
	}
}
