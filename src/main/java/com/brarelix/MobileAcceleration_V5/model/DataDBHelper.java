/*
 * Opens flowdata.db and creates the per-day data table on first open. No queries are defined here.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Table data: one row per day (local midnight in ms) with the mobile bytes sent and received.
 */
public class DataDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "flowdata.db";
	private static final int DATABASE_VERSION = 1;

	public DataDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// day has no unique constraint, so keeping a single row per day depends on the code that
		// writes it.
		db.execSQL("CREATE TABLE IF NOT EXISTS data(id INTEGER PRIMARY KEY AUTOINCREMENT, day INTEGER, tx INTEGER, rx INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
