/*
 * Keeps two contact lists and pushes them to registered Handlers: the contacts read from the
 * device's contact provider, and the chosen contacts stored in a local SQLite table with
 * per-contact new-message counts. getAllList replays any cached contacts, then getAdrs reads the
 * provider on a worker thread and posts GET_ADDRESS_END back to mHandler, which forwards the list
 * to each observer. addSelectAdrs goes through mHandler (GET_DB) to addLocalAdr, which writes on a
 * worker thread and then sends GET_SELECTED_LIST. notiNewMsg stores counts and posts a
 * notification, and getSelectAdr resets the counts and cancels it. Table writes in AdrDB (add,
 * update, deleteAdr) all hold DbLock.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brarelix.MobileAcceleration_V5.PasswordActivity;
import com.brarelix.MobileAcceleration_V5.WorkService;
import com.brarelix.MobileAcceleration_V5.R;
import com.brarelix.MobileAcceleration_V5.dao.ListItem;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton holding two lists: mAdrs, the contacts read from the device, and mSelectList, the
 * contacts saved in the local table. Observers are Handlers. They receive GET_ADDRESS_END with
 * mAdrs, or GET_SELECTED_LIST with mSelectList.
 */
public class AddressHelper {
	/**
	 * Set to the application context in the constructor, so the singleton never keeps a passed-in
	 * Activity.
	 */
	private Context mContext;
	private NotificationManager mNotiManager;
	private static volatile AddressHelper singleton;
	private AdrDB mHelper;

	/**
	 * Stays null until query() fills it from getSelectedList, getAdr or AdrDB.add. It is read and
	 * replaced from worker threads.
	 */
	private List<AdrItem> mSelectList;
	private ArrayList<AdrItem> mAdrs;
	/**
	 * Created by the first registOb, so every broadcast first checks it for null.
	 */
	private ArrayList<Handler> mObs;
	/**
	 * Static: the contact set by setSmsNoti. notiNewMsg compares its mAId with the sender's.
	 */
	private static AdrItem mCurAdr = null;

	private final static String DATABASE_NAME = "mobileadr1.db";
	private final static String TABLE_NAME = "adr1";
	/**
	 * The one id used to post and cancel, so a new message notification replaces the previous one.
	 */
	private final static int MSG_NOTI_ID = 6553;

	public final static int GET_ADDRESS_END = 21001;
	public final static int GET_SELECTED_LIST = 21002;

	/**
	 * Internal to mHandler; observers only ever receive the two public codes above.
	 */
	private final static int GET_DB = 101;

	/**
	 * Built with no Looper argument, so it runs on the Looper of the thread that first calls
	 * getInstance. Worker threads post here to get back onto that thread.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Selection flags are cleared before sending, so each observer starts with nothing
			// selected. All observers receive the same mAdrs object, not copies.
			case GET_ADDRESS_END:
				if (mObs != null) {
					Iterator<AdrItem> iter = mAdrs.iterator();
					while (iter.hasNext()) {
						iter.next().mIsSelected = false;
					}

					Iterator<Handler> obIter = mObs.iterator();
					Handler h;
					Message m;
					while (obIter.hasNext()) {
						h = obIter.next();
						m = h.obtainMessage();
						m.what = GET_ADDRESS_END;
						m.obj = mAdrs;
						h.sendMessage(m);
					}
				}
				break;

			case GET_DB:
				// arg1 0 is the only case handled, and addSelectAdrs always sends 0.
				if (msg.arg1 == 0) {
					if (msg.obj != null) {
						addLocalAdr((List<AdrItem>) msg.obj);
					}
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Set by getAdrs and reset by its worker thread just before posting GET_ADDRESS_END, so a
	 * second call while a read runs does nothing.
	 */
	private boolean mIsGetList = false;

	/**
	 * 构造函数
	 */
	private AddressHelper(Context context) {
		mContext = context.getApplicationContext();
		mHelper = new AdrDB(context);
		mAdrs = new ArrayList<AdrItem>();
		mNotiManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Replaces mSelectList with a fresh list from the table on a new thread. The messages are sent
	 * from that thread but handled on each observer's own Looper.
	 */
	public void getSelectedList() {
		new Thread() {
			public void run() {
				mSelectList = mHelper.query();

				Handler h;
				Message m;
				if (mObs != null) {
					Iterator<Handler> iter = mObs.iterator();
					while (iter.hasNext()) {
						h = iter.next();
						m = h.obtainMessage();
						m.what = GET_SELECTED_LIST;
						m.obj = mSelectList;
						h.sendMessage(m);
					}
				}
			};
		}.start();
	}

	/**
	 * Phone numbers are loaded once per item and cached in mPhones. The numbers are joined with
	 * commas and searched as a substring, so a part of one number matches, as "8001" does in
	 * ["138001", "555"], but "1555" across two of them does not.
	 */
	public AdrItem getAdr(String phone) {
		// An empty table leaves mSelectList empty, so the loop is skipped and null is returned.
		if (mSelectList == null || mSelectList.size() == 0) {
			mSelectList = mHelper.query();
		}

		AdrItem item;
		if (mSelectList.size() > 0) {
			Iterator<AdrItem> iterator = mSelectList.iterator();
			while (iterator.hasNext()) {
				item = iterator.next();
				if (item.mPhones == null) {
					item.mPhones = getPhone(item.mAId, mContext);
				}

				StringBuilder phones = new StringBuilder();
				for (String p : item.mPhones) {
					phones.append(p).append(',');
				}

				if (phones.indexOf(phone) > -1) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * The same Handler is kept once however often it registers.
	 */
	public void registOb(Handler ob) {
		if (mObs == null) {
			mObs = new ArrayList<Handler>();
		}

		if (!mObs.contains(ob)) {
			mObs.add(ob);
		}
	}

	public void unregistOb(Handler ob) {
		if (mObs != null) {
			if (mObs.contains(ob)) {
				mObs.remove(ob);
			}
		}
	}

	/**
	 * With a cache, observers get the old list at once and then the new one when getAdrs finishes.
	 */
	public void getAllList() {
		if (mAdrs != null && mAdrs.size() > 0) {
			mHandler.sendEmptyMessage(GET_ADDRESS_END);
		}

		getAdrs();
	}

	/**
	 * On a match, the item's sms and rec counts are zeroed in memory and in the table and the
	 * notification is cancelled. Returns null when no saved contact has that id.
	 */
	public AdrItem getSelectAdr(long id) {

		synchronized (mSelectList) {
			if (mSelectList != null && mSelectList.size() > 0) {
				AdrItem item;
				Iterator<AdrItem> iter = mSelectList.iterator();
				while (iter.hasNext()) {
					item = iter.next();
					if (item.mAId == id) {
						item.mNewRec = 0;
						item.mNewSms = 0;
						mHelper.update(item);

						notiHideMsg();
						return item;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Passing null clears it, so notiNewMsg then always stores and notifies.
	 */
	public void setSmsNoti(AdrItem adr) {
		mCurAdr = adr;
	}

	/**
	 * Zeroes the counts like getSelectAdr does, but leaves the notification in place.
	 */
	public void clearData(AdrItem adr) {
		if (adr != null) {
			adr.mNewSms = 0;
			adr.mNewRec = 0;
			mHelper.update(adr);
		}
	}

	/**
	 * contains and remove use AdrItem.equals, which compares mAId, so any item with the same id is
	 * removed. The table row is deleted by id even when the item is not in memory.
	 */
	public void deleteAdr(List<AdrItem> l) {
		if (l != null) {
			synchronized (mSelectList) {
				for (AdrItem a : l) {
					if (mSelectList != null) {
						if (mSelectList.contains(a)) {
							mSelectList.remove(a);
						}
					}
					mHelper.deleteAdr(a.mAId);
				}
			}
		}
	}

	/**
	 * Goes through mHandler instead of calling addLocalAdr directly, but the table write still
	 * happens on a new thread.
	 */
	public void addSelectAdrs(List<AdrItem> l) {
		if (l != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = GET_DB;
			msg.arg1 = 0;
			msg.obj = l;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 取消短信
	 */
	private void notiHideMsg() {
		mNotiManager.cancel(MSG_NOTI_ID);
	}

	/**
	 * 收到短信
	 * 
	 * @param adr
	 * @param isSms
	 */
	public void notiNewMsg(AdrItem adr, boolean isSms) {
		// When the sender is the contact in mCurAdr, nothing is stored or notified. Otherwise the
		// counts carried by adr are written, the "receive message" flag is saved, and the previous
		// notification is replaced by one that opens PasswordActivity for this contact.
		if (adr != null) {
			if (isSms) {
				if (mCurAdr != null) {
					if (mCurAdr.mAId == adr.mAId) {
						// Its PersonalActivity is open: the observers reload instead.
						if (mObs != null)
							for (Handler h : mObs)
								h.obtainMessage(GET_SELECTED_LIST, mSelectList).sendToTarget();
						return;
					}
				}
			}

			mHelper.update(adr);
			Tools.saveSprBoolean(mContext, "receive message", true);
			mNotiManager.cancel(MSG_NOTI_ID);

			Intent i = new Intent(mContext, PasswordActivity.class);
			i.putExtra("show id", adr.mAId);
			i.putExtra("from noti", isSms);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			WorkService.channel(mContext);
			Notification noti = new Notification.Builder(mContext, WorkService.CHANNEL_ID)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(mContext, 110, i,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.setSmallIcon(R.drawable.ic_launcher)
					.setTicker(mContext.getString(R.string.person_new_message))
					.setContentTitle(mContext.getString(R.string.app_name))
					.setContentText(mContext.getString(R.string.person_new_message)).build();
			mNotiManager.notify(MSG_NOTI_ID, noti);

		}
	}

	/**
	 * 将选中的联系人写入本地数据库并通知观察者
	 */
	private void addLocalAdr(final List<AdrItem> l) {
		// Sends mSelectList after AdrDB.add has extended it in place, or created it when it was
		// null.
		new Thread() {
			public void run() {
				mHelper.add(l);

				Handler h;
				Message m;
				if (mObs != null) {
					Iterator<Handler> iter = mObs.iterator();
					while (iter.hasNext()) {
						h = iter.next();
						m = h.obtainMessage();
						m.what = GET_SELECTED_LIST;
						m.obj = mSelectList;
						h.sendMessage(m);
					}
				}
			};
		}.start();
	}

	/**
	 * Reads every contact sorted by display name, skips empty names and drops repeats of the same
	 * id. GET_ADDRESS_END is posted even when nothing was read.
	 */
	private void getAdrs() {
		if (!mIsGetList) {
			mIsGetList = true;

			new Thread() {
				@Override
				public void run() {
					Cursor cur = mContext.getContentResolver().query(
							ContactsContract.Contacts.CONTENT_URI, null, null,
							null, "display_name COLLATE LOCALIZED ASC");
					if (cur != null) {
						if (cur.moveToFirst()) {
							int idC = cur
									.getColumnIndex(ContactsContract.Contacts._ID);
							int nC = cur
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
							int sC = cur
									.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY);

							ArrayList<AdrItem> list = new ArrayList<AdrItem>();

							String sortKey;
							long id;
							String name;
							AdrItem aI;

							do {
								id = cur.getLong(idC);

								name = cur.getString(nC);
								if (!TextUtils.isEmpty(name)) {
									sortKey = cur.getString(sC);

									aI = new AdrItem(id, name, sortKey);
									// AdrItem.equals compares mAId here, so a contact id listed
									// twice by the cursor is kept once.
									if (!list.contains(aI)) {
										list.add(aI);
									}
								}

							} while (cur.moveToNext());

							// An empty read keeps the old contacts. clear plus addAll keeps the
							// same list object that observers already hold.
							if (list != null && list.size() > 0) {
								mAdrs.clear();
								mAdrs.addAll(list);
							}

						}
					}

					if (cur != null) {
						cur.close();
					}
					mIsGetList = false;

					mHandler.sendEmptyMessage(GET_ADDRESS_END);
				}
			}.start();
		}
	}

	/**
	 * 单例模式
	 * 
	 * @param context
	 * @return
	 */
	public static AddressHelper getInstance(Context context) {
		// A null context returns null. Only the first non-null context builds the instance; later
		// ones are ignored.
		if (context == null) {
			return null;
		}
		if (singleton == null) {
			synchronized (AddressHelper.class) {
				if (singleton == null) {
					singleton = new AddressHelper(context);
				}
			}
		}
		return singleton;
	}

	/**
	 * 根据id获取人的电话号码
	 * 
	 * 
	 * @param id
	 *            需要查询的人的id
	 * @param c
	 *            上下文对象
	 * @return 对应id的人的电话号码信息
	 */
	public static List<String> getPhone(long id, Context c) {
		// Returns an empty list when the cursor is null or has no rows. Empty numbers are skipped
		// and spaces are removed, so "138 0013" becomes "1380013".
		List<String> phoneList = new ArrayList<String>();
		Cursor phones = c.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = " + id, null, null);
		if (phones != null) {
			if (phones.moveToFirst()) {
				String phone;
				do {
					phone = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (!TextUtils.isEmpty(phone)) {
						phoneList.add(phone.replace(" ", ""));
					}

				} while (phones.moveToNext());

			}

			phones.close();
		}

		return phoneList;
	}

	/**
	 * mPhones stays null until getAdr fills it from getPhone. mNewSms and mNewRec are the counts
	 * stored in the sms and rec columns.
	 */
	public static class AdrItem extends ListItem {
		public long mAId;
		public String mName;
		public String mSort;
		public long mThreadId;
		public List<String> mPhones;
		public int mNewSms;
		public int mNewRec;

		/**
		 * A null or empty name or sort is stored as "", so equals can lower-case them without a
		 * null check.
		 */
		public AdrItem(long id, String name, String sort) {
			mName = name;
			if (TextUtils.isEmpty(name)) {
				mName = "";
			}

			mSort = sort;
			if (TextUtils.isEmpty(sort)) {
				mSort = "";
			}

			mAId = id;
			mThreadId = 0;
			mPhones = null;
			mNewSms = 0;
			mNewRec = 0;
		}

		/**
		 * A ListItem is matched by mAId. A String is a search: first a case-insensitive substring
		 * of the name, otherwise each query character must occur in the sort key in order. With
		 * sort "zhang san", "zs" finds 'z' at 0 and 's' at 6, so it matches.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o != null) {
				if (o instanceof ListItem) {
					result = (mAId == ((AdrItem) o).mAId);
				} else if (o instanceof String) {
					final String s = String.valueOf(o).toLowerCase();
					final String n = mName.toLowerCase();
					final String t = mSort.toLowerCase();

					result = n.contains(s);
					if (!result) {
						int h = 0;
						for (int i = 0; i < s.length(); i++) {
							// A repeated character starts searching one past the previous hit, so
							// one letter can't match twice. For "aa" against sort "ab", the second
							// 'a' searches from 1, gets -1, and the result is false.
							if (i > 0) {
								if (s.charAt(i) == s.charAt(i - 1))
									h++;
							}

							h = t.indexOf(s.charAt(i), h);
							if (h == -1) {
								return false;
							}
						}

						result = true;
					}
				}
			}

			return result;
		}
	}

	private class AdrHelper extends SQLiteOpenHelper {

		private final static int DATABASE_VERSION = 1;

		public AdrHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// pid holds the contact id and is UNIQUE. sms and rec hold the new-message counts.
			db
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ TABLE_NAME
							+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, pid INTEGER NOT NULL UNIQUE, name TEXT, sort TEXT, sms INTEGER, rec INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("ALTER TABLE data ADD COLUMN other STRING");
		}

	}

	private class AdrDB {
		private AdrHelper helper;
		private SQLiteDatabase db;

		public AdrDB(Context context) {
			helper = new AdrHelper(context);
			// Opens the database as soon as AddressHelper is constructed, on whichever thread
			// calls getInstance first.
			db = helper.getWritableDatabase();
		}

		/**
		 * All inserts run in one transaction, so they commit together or are rolled back together.
		 * An empty list returns before anything is locked. Items whose mAId is already in
		 * mSelectList are skipped, and the rest are added to the list and the table.
		 */
		public void add(List<AdrItem> list) {
			if (list != null) {
				if (list.size() == 0) {
					return;
				}

				synchronized (DbLock) {
					// the stored ones first, so one already stored is not added again
					if (mSelectList == null || mSelectList.size() == 0) {
						mSelectList = query();
					}
					db.beginTransaction(); // 手动设置开始事务
					try {
						for (AdrItem s : list) {
							if (mSelectList != null && mSelectList.size() > 0) {
								if (!mSelectList.contains(s)) {
									mSelectList.add(s);
									// The null first value lets AUTOINCREMENT assign _id. The rest
									// go to pid, name, sort, sms and rec in that order.
									db.execSQL(
											"INSERT INTO "
													+ TABLE_NAME
													+ " VALUES(null, ?, ?, ?, ?, ?)",
											new Object[] { s.mAId,
													s.mName, s.mSort,
													s.mNewSms, s.mNewRec });
								}
							} else {
								// Only the first item goes this way. After it, the list is
								// non-empty, so later duplicates in the same call are filtered by
								// the branch above.
								if (mSelectList == null) {
									mSelectList = new ArrayList<AdrItem>();
								}

								mSelectList.add(s);
								db
										.execSQL(
												"INSERT INTO "
														+ TABLE_NAME
														+ " VALUES(null, ?, ?, ?,?,?)",
												new Object[] { s.mAId,
														s.mName, s.mSort,
														s.mNewSms, s.mNewRec });
							}
						}

						db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
					} finally {
						db.endTransaction(); // 处理完成
					}
				}
			}
		}

		/**
		 * Writes only sms and rec for the row with this pid. With no such row, nothing changes.
		 */
		public void update(AdrItem adr) {
			if (adr != null) {
				synchronized (DbLock) {
					db.beginTransaction();
					try {
						String updatestr = "update " + TABLE_NAME
								+ " set sms=?, rec=? where pid=?";
						db.execSQL(updatestr, new Object[] {
								adr.mNewSms, adr.mNewRec, adr.mAId });
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			}
		}

		private void deleteAdr(long id) {
			synchronized (DbLock) {
				db.delete(TABLE_NAME, "pid = " + id, null);
			}
		}

		/**
		 * Returns a new list on each call and does not take DbLock.
		 */
		public List<AdrItem> query() {
			List<AdrItem> list = new ArrayList<AdrItem>();
			Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
			while (c.moveToNext()) {
				// _id INTEGER PRIMARY KEY AUTOINCREMENT, pid INTEGER NOT NULL
				// UNIQUE, name TEXT, sort TEXT, sms INTEGER, rec INTEGER
				long id = c.getLong(c.getColumnIndex("pid"));
				String name = c.getString(c.getColumnIndex("name"));
				String sort = c.getString(c.getColumnIndex("sort"));
				AdrItem i = new AdrItem(id, name, sort);
				i.mNewSms = c.getInt(c.getColumnIndex("sms"));
				i.mNewRec = c.getInt(c.getColumnIndex("rec"));

				list.add(i);
			}
			c.close();
			return list;
		}

		public void closeDB() {
			db.close();
		}
	}

	/**
	 * Taken by add, update and deleteAdr so their writes on different threads do not interleave.
	 */
	private Object DbLock = new Object();

}
