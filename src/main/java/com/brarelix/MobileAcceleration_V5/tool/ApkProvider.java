package com.brarelix.MobileAcceleration_V5.tool;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets the package installer read, and only read, a package that AppDownload saved in the app's
 * private download folder.
 */
public class ApkProvider extends ContentProvider {

	public static File getDir(Context c) {
		return new File(c.getFilesDir(), "brarelix");
	}

	public static Uri getUri(Context c, File file) {
		return Uri.parse("content://" + c.getPackageName() + ".apk/" + Uri.encode(file.getName()));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getDir(getContext()), uri.getLastPathSegment());
		try {
			// only a file right inside the download folder
			if (!file.getCanonicalFile().getParentFile().equals(getDir(getContext()).getCanonicalFile()))
				throw new FileNotFoundException(uri.toString());
		} catch (IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/vnd.android.package-archive";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
