/*
 * Stores one row per package in the apps table, through DBHelper, with days counting how many
 * daily updates in a row the app went unused. updateAll applies one day: listed packages go to 0,
 * -1 becomes 1, any other count goes up by 1, and listed packages with no row are inserted at 0.
 * Writes take DbLock; query and queryDays do not.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBManager {

	private DBHelper helper;
	private SQLiteDatabase db;

	public DBManager(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * One transaction for the whole list. The first column is null so the database assigns the row
	 * id.
	 */
	public void add(List<String> apps, int initDays) {
		if (apps != null) {
			synchronized (DbLock) {
				db.beginTransaction(); // 手动设置开始事务
				try {
					for (String s : apps) {
						db.execSQL(
								"INSERT INTO apps VALUES(null, ?, ?)",
								new Object[] { s, initDays });
					}
					db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
				} finally {
					db.endTransaction(); // 处理完成
				}
			}
		}
	}

	/**
	 * 更新用过的app信息
	 * 
	 * @param packageName
	 */
	public void updateUsedInfo(String packageName, int days) {
		// Sets days on each row with this package name. An unknown name changes nothing.
		synchronized (DbLock) {
			ContentValues cv = new ContentValues();
			cv.put("days", days);
			db.update("apps", cv, "packagename = ?",
					new String[] { packageName });
		}

	}

	/**
	 * 更新所有app信息
	 * 
	 * @param apps
	 */
	public void updateAll(List<String> apps) {
		synchronized (DbLock) {

			Cursor c = queryTheCursor();
			if (c != null) {
				if (c.moveToFirst()) {
					try {
						do {
							String name = c.getString(c
									.getColumnIndex("packagename"));
							int days = c.getInt(c.getColumnIndex("days"));

							if (apps.contains(name)) {
								apps.remove(name);
								days = 0;
							} else {
								if (days < 0) {
									days = 1;
								} else {
									days = days + 1;
								}
							}

							ContentValues cv = new ContentValues();
							cv.put("days", days);
							db.update("apps", cv, "packagename = ?",
									new String[] { name });
						} while (c.moveToNext());

						if (apps.size() > 0) {
							// add takes DbLock again. Java monitors are reentrant, so this does
							// not block. They are added once, not again below.
							add(apps, 0);
							apps.clear();
						}

					} catch (Exception e) {
						// 数据为空
					} finally {
						c.close();
					}
				} else {
					c.close();
				}
			}
		}

		// Reached with names left when the table had no rows or the loop threw. Those names are
		// inserted with days 0.
		if (apps.size() > 0) {
			add(apps, 0);
		}
	}

	public void deleteApp(String packageName) {
		synchronized (DbLock) {
			db
					.delete("apps", "packagename = ?", new String[] { packageName });
		}
	}

	/**
	 * Maps package name to days and skips empty names. A read error ends the loop, returning the
	 * rows read so far.
	 */
	public Map<String, Integer> query() {
		Map<String, Integer> list = new HashMap<String, Integer>();
		Cursor c = queryTheCursor();
		if (c != null) {
			if (c.moveToFirst()) {
				try {
					do {
						String name = c.getString(c
								.getColumnIndex("packagename"));
						int days = c.getInt(c.getColumnIndex("days"));

						if (!TextUtils.isEmpty(name)) {
							list.put(name, days);
						}
					} while (c.moveToNext());
				} catch (Exception e) {
					// 数据为空
				} finally {
					c.close();
				}
			} else {
				c.close();
			}
		}

		return list;
	}

	/**
	 * The caller must close the returned cursor.
	 */
	public Cursor queryTheCursor() {
		return db.rawQuery("SELECT * FROM apps", null);
	}

	/**
	 * Rows with days at or above day. With day 30, only apps unused for 30 or more updates are
	 * returned, so rows still at -1 never appear.
	 */
	public Map<String, Integer> queryDays(int day) {
		Map<String, Integer> list = new HashMap<String, Integer>();
		Cursor c = db.rawQuery("SELECT * FROM apps where days >= " + day, null);
		if (c != null) {
			if (c.moveToFirst()) {
				try {
					do {
						String name = c.getString(c
								.getColumnIndex("packagename"));
						int days = c.getInt(c.getColumnIndex("days"));

						if (!TextUtils.isEmpty(name)) {
							list.put(name, days);
						}
					} while (c.moveToNext());
				} catch (Exception e) {
					// 数据为空
				} finally {
					c.close();
				}
			} else {
				c.close();
			}
		}

		return list;
	}

	public void closeDB() {
		db.close();
	}

	/**
	 * Guards add, updateUsedInfo, updateAll and deleteApp, so writes from different threads do not
	 * interleave.
	 */
	private Object DbLock = new Object();

}
