/*
 * Stores and looks up leftover folder paths per package in a local SQLite table. The open helper
 * creates the table on first open. insert appends a row exactly as given. get reads the msg column
 * of the package's highest-_id row, so a later insert for the same package shadows earlier rows
 * without deleting them.
 */
package com.brarelix.MobileAcceleration_V5.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Table msg: the folders an app leaves behind after it is removed, one row per package with its
 * paths joined by commas (DeleteHelper.trans2Paths splits them). The newest row for a package wins.
 */
public class MsgDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "deletemsg.db";
	/**
	 * onUpgrade is empty, so raising this number would leave the existing table as it is.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "msg";

	/** The seed table, in DeleteHelper.jsonStore's format. */
	public static final String SourceData = "{\"items\":["
			+ "{\"packageName\":\"com.tencent.mm\",\"msg\":\"/sdcard/tencent/MicroMsg\"},"
			+ "{\"packageName\":\"com.tencent.mobileqq\",\"msg\":\"/sdcard/tencent/MobileQQ,/sdcard/tencent/QQfile_recv\"},"
			+ "{\"packageName\":\"com.sina.weibo\",\"msg\":\"/sdcard/sina/weibo\"},"
			+ "{\"packageName\":\"com.UCMobile\",\"msg\":\"/sdcard/UCDownloads,/sdcard/UCMobile\"},"
			+ "{\"packageName\":\"com.baidu.BaiduMap\",\"msg\":\"/sdcard/BaiduMap\"}"
			+ "]}";

	public MsgDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes onCreate harmless when the table is already present.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT, msg TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insert(ContentValues values) {
		// Returns the new row id, or -1 when SQLite rejects the row. The keys in values must be
		// the column names package and msg.
		return getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	public String get(String pkgName) {
		// Descending _id with limit 1 picks the newest row for the package. A package with no row
		// yields null.
		Cursor c = getReadableDatabase().query(TABLE_NAME, new String[] { "msg" },
				"package = ?", new String[] { pkgName }, null, null, "_id DESC", "1");
		// The finally closes the cursor on both the found and the not-found path.
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
