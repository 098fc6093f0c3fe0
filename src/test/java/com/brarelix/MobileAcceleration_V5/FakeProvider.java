/*
 * An in-memory SQLite ContentProvider. onCreate builds the images, video, contacts, phones, sms
 * and calls tables. Every query, insert, update and delete first maps its Uri to a table name. It
 * then passes the caller's selection, arguments and values straight to SQLiteDatabase. Inserts
 * notify observers registered on the Uri, which is how observers in the app learn of new rows.
 */
package com.brarelix.MobileAcceleration_V5;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The tests' stand-in for the phone's own stores (media, contacts, sms, call_log): tables in
 * memory, queried with plain SQL. Register it under each authority a test needs.
 */
public class FakeProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// create(null) opens a database with no file, so rows last only as long as this provider
		// instance.
		db = SQLiteDatabase.create(null);
		for (String t : new String[] { "images", "video" })
			db.execSQL("CREATE TABLE " + t + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
					+ " date_added INTEGER, _size INTEGER, bucket_display_name TEXT)");
		db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT)");
		db.execSQL("CREATE TABLE phones(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
		db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER,"
				+ " type INTEGER, read INTEGER)");
		db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, duration INTEGER,"
				+ " date INTEGER, type INTEGER)");
		return true;
	}

	/** content://media/external/images/media, /contacts, /data/phones, content://sms[/inbox], /calls */
	private static String table(Uri uri) {
		String auth = uri.getAuthority();
		if (auth.equals("media"))
			return uri.getPathSegments().get(1);
		if (auth.equals("sms"))
			return "sms";
		// Otherwise the last segment names it: /data/phones gives phones, and the call-log Uri
		// ends in calls.
		return uri.getLastPathSegment();
	}

	private static String where(Uri uri, String selection) {
		if (uri.getAuthority().equals("sms") && "inbox".equals(uri.getLastPathSegment()))
			return selection == null ? "type = 1" : "(" + selection + ") AND type = 1";
		return selection;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		if (sort != null && sort.contains("LOCALIZED"))
			sort = null;
		return db.query(table(uri), projection, where(uri, selection), args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		// Without this, a ContentObserver on the Uri would never hear about the new row.
		getContext().getContentResolver().notifyChange(uri, null);
		// The returned Uri ends in the new row id, or in -1 when SQLiteDatabase.insert fails.
		return Uri.withAppendedPath(uri, "" + id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), where(uri, selection), args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, where(uri, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
