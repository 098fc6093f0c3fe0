/*
 * Opens apps.db and creates the apps table on first open. It offers no queries, so callers read
 * and write through getReadableDatabase or getWritableDatabase themselves.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Table apps: one row per package with the days since it was last seen in use.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "apps.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Nothing in the schema makes packagename unique, so keeping one row per package is up to
		// the writers.
		db.execSQL("CREATE TABLE IF NOT EXISTS apps(_id INTEGER PRIMARY KEY AUTOINCREMENT, packagename TEXT, days INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
