/*
 * Keeps a list of folders for each media type, and each folder mixes MediaStore files with files
 * hidden in the app's private hide directory. load rebuilds one type's list from a MediaStore
 * query plus the hide table, then swaps it in whole. refresh runs load on a new thread and then
 * sends MSG_REFRESHED to every registered Handler. transFiles and deleteFiles act on the files
 * whose Selected flag was set, then reload and notify on the calling thread. load, transFiles and
 * deleteFiles share the instance lock, so a reload cannot interleave with a move or a delete.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pictures (type 0) and videos (type 1) of the MediaStore, grouped by folder, and the ones the
 * privacy space hides. Hiding moves a file into the app's own files and takes it out of the
 * MediaStore, so the gallery no longer lists it; showing moves it back and lists it again. A
 * hidden file's Path is such that "." + Path opens it from the process's working directory.
 */
public class MediaHelper {
	public static final int MSG_REFRESHED = 10101;

	/**
	 * One listed file. For a shown file, Id is its MediaStore _id; for a hidden file, it is the
	 * hide table's _id. mOrgPath is where the file lives when shown, and mFile is where it is now.
	 */
	public static class MeDetail {
		public long Id;
		public String Path;
		public String Display;
		public long Date; // seconds
		public long Size;
		public boolean Hide;
		public boolean Selected;
		String mOrgPath;
		String mBucket;
		File mFile;
	}

	/**
	 * The files of one folder name, in the order load added them, with shown and hidden files
	 * mixed.
	 */
	public static class DirDetail {
		public String mName;
		final List<MeDetail> mFiles = new ArrayList<MeDetail>();

		/**
		 * Builds a new list on each call. shown true keeps files whose Hide is false, and shown
		 * false keeps those whose Hide is true.
		 */
		public List<MeDetail> getSubList(boolean shown) {
			List<MeDetail> list = new ArrayList<MeDetail>();
			for (MeDetail m : mFiles)
				if (m.Hide != shown)
					list.add(m);
			return list;
		}
	}

	private static volatile MediaHelper singleton;
	private final Context mContext;
	private final HideDb mDb;
	private final List<Handler> mObs = new CopyOnWriteArrayList<Handler>();
	/**
	 * Indexed by type, 0 for pictures and 1 for videos. Both slots are filled in the constructor,
	 * so get and set by type always stay in range.
	 */
	private final List<List<DirDetail>> mLists = new ArrayList<List<DirDetail>>();

	private MediaHelper(Context context) {
		mContext = context.getApplicationContext();
		mDb = new HideDb(mContext);
		mLists.add(new ArrayList<DirDetail>());
		mLists.add(new ArrayList<DirDetail>());
	}

	/**
	 * Double-checked locking on the volatile field creates one instance, and later calls ignore
	 * their context. A null context returns null even when an instance already exists.
	 */
	public static MediaHelper getInstance(Context context) {
		if (context == null)
			return null;
		if (singleton == null) {
			synchronized (MediaHelper.class) {
				if (singleton == null)
					singleton = new MediaHelper(context);
			}
		}
		return singleton;
	}

	/** Every registered handler is told of each refresh (MSG_REFRESHED). */
	public void registOb(Handler ob) {
		// A handler that is already registered is not added again. The copy-on-write list lets
		// tellObs iterate while other threads register or unregister.
		if (ob != null && !mObs.contains(ob))
			mObs.add(ob);
	}

	public void unregistOb(Handler ob) {
		mObs.remove(ob);
	}

	private static Uri uri(int type) {
		return type == 0 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	}

	/** Reloads both types on a background thread, then tells the observers (MSG_REFRESHED). */
	public void refreshData() {
		refresh(0, 1);
	}

	public void refreshData(int type) {
		refresh(type);
	}

	/**
	 * Every call starts a fresh thread. Overlapping refreshes are serialised by load's lock, not
	 * skipped.
	 */
	private void refresh(final int... types) {
		new Thread() {
			public void run() {
				for (int t : types)
					load(t);
				tellObs();
			}
		}.start();
	}

	private void tellObs() {
		// sendEmptyMessage delivers on each handler's own looper, so observers act on their thread
		// even though refresh runs on a worker.
		for (Handler h : mObs)
			h.sendEmptyMessage(MSG_REFRESHED);
	}

	synchronized void load(int type) {
		// The LinkedHashMap keeps folders in the order their first file appeared. MediaStore
		// folders come newest-first, followed by folders that hold only hidden files.
		Map<String, DirDetail> dirs = new LinkedHashMap<String, DirDetail>();
		Cursor c = mContext.getContentResolver().query(uri(type), new String[] { MediaStore.MediaColumns._ID,
				MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE,
				MediaStore.MediaColumns.BUCKET_DISPLAY_NAME }, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
		// A null cursor leaves only the hidden files for this type.
		if (c != null) {
			while (c.moveToNext()) {
				MeDetail m = new MeDetail();
				m.Id = c.getLong(0);
				m.Path = c.getString(1);
				m.mOrgPath = m.Path;
				m.Display = c.getString(2);
				m.Date = c.getLong(3);
				m.Size = c.getLong(4);
				m.mBucket = c.getString(5);
				m.mFile = new File(m.Path);
				add(dirs, m);
			}
			c.close();
		}
		Cursor h = mDb.getReadableDatabase().query("hide", new String[] { "_id", "path", "org", "display",
				"date", "size", "bucket" }, "type = ?", new String[] { "" + type }, null, null, "date DESC");
		while (h.moveToNext()) {
			MeDetail m = new MeDetail();
			m.Id = h.getLong(0);
			m.mFile = new File(h.getString(1));
			// Path is built by openPath, while mFile keeps the absolute location in the hide
			// directory that moves and deletes use.
			m.Path = openPath(m.mFile);
			m.mOrgPath = h.getString(2);
			m.Display = h.getString(3);
			m.Date = h.getLong(4);
			m.Size = h.getLong(5);
			m.mBucket = h.getString(6);
			m.Hide = true;
			add(dirs, m);
		}
		h.close();
		// The rebuilt list replaces the old one in a single set, so readers see either the whole
		// old list or the whole new one.
		mLists.set(type, new ArrayList<DirDetail>(dirs.values()));
	}

	private static void add(Map<String, DirDetail> dirs, MeDetail m) {
		// The folder key is the bucket name, or else the name of the original path's parent
		// directory; /sdcard/DCIM/Camera/a.jpg gives Camera. Same-named folders in different
		// places merge into one entry.
		String name = m.mBucket != null ? m.mBucket : new File(m.mOrgPath).getParentFile().getName();
		DirDetail d = dirs.get(name);
		if (d == null) {
			d = new DirDetail();
			d.mName = name;
			dirs.put(name, d);
		}
		d.mFiles.add(m);
	}

	/** "." + the result names f relative to the working directory. */
	static String openPath(File f) {
		// relativize yields a path without a leading slash, so one is added. With working
		// directory /data and file /data/x/hide/a.jpg, the result is /x/hide/a.jpg, and "." plus
		// it gives ./x/hide/a.jpg.
		return "/" + Paths.get("").toAbsolutePath().relativize(f.toPath().toAbsolutePath());
	}

	public List<DirDetail> getPicList() {
		return mLists.get(0);
	}

	public List<DirDetail> getAudList() {
		return mLists.get(1);
	}

	/** Picture and video counts of the lists, shown and hidden files together. */
	public List<Integer> getAllNum() {
		// Gives [pictures, videos]. Each count is shown plus hidden files, which is every file of
		// that type in the current lists.
		List<Integer> num = new ArrayList<Integer>();
		for (int t = 0; t < 2; t++)
			num.add(getSubList(t, true).size() + getSubList(t, false).size());
		return num;
	}

	public List<MeDetail> getSubList(int type, boolean shown) {
		List<MeDetail> list = new ArrayList<MeDetail>();
		for (DirDetail d : mLists.get(type))
			list.addAll(d.getSubList(shown));
		return list;
	}

	public Bitmap getCover(MeDetail file, int type) {
		// Only pictures get a cover. Videos, files without an mFile, and missing files give null.
		if (type != 0 || file.mFile == null || !file.mFile.isFile())
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A sample size of 8 decodes at one eighth of the width and height, about 1/64 of the
		// pixels, which keeps covers small in memory.
		o.inSampleSize = 8;
		return BitmapFactory.decodeFile(file.mFile.getAbsolutePath(), o);
	}

	public void clearSelectedData(int type) {
		for (MeDetail m : getSubList(type, true))
			m.Selected = false;
		for (MeDetail m : getSubList(type, false))
			m.Selected = false;
	}

	/** Hides the selected shown files (show false) or shows the selected hidden ones (show true). */
	public synchronized void transFiles(int type, boolean show) {
		// Hidden files go into files/hide in the app's private storage. mkdirs does nothing when
		// the directory already exists.
		File dir = new File(mContext.getFilesDir(), "hide");
		dir.mkdirs();
		// With show false this walks the shown files in order to hide them. With show true it
		// walks the hidden files in order to restore them.
		for (MeDetail m : getSubList(type, !show)) {
			if (!m.Selected)
				continue;
			if (!show) {
				// The nanoTime prefix keeps two files with the same display name apart in the flat
				// hide directory, for example 123456789_a.jpg.
				File to = new File(dir, System.nanoTime() + "_" + m.Display);
				// When the move fails, no hide row is written and the MediaStore row stays, so the
				// file remains listed as shown.
				if (!move(m.mFile, to))
					continue;
				ContentValues v = new ContentValues();
				v.put("type", type);
				v.put("path", to.getAbsolutePath());
				v.put("org", m.mOrgPath);
				v.put("display", m.Display);
				v.put("date", m.Date);
				v.put("size", m.Size);
				v.put("bucket", m.mBucket);
				// The hide row saves the original path and metadata, which showing needs in order
				// to restore the file.
				mDb.getWritableDatabase().insert("hide", null, v);
				mContext.getContentResolver().delete(uri(type), MediaStore.MediaColumns._ID + " = ?",
						new String[] { "" + m.Id });
			} else {
				// A hidden file returns to its original path, and its hide row is removed only
				// after the move has succeeded.
				File to = new File(m.mOrgPath);
				if (!move(m.mFile, to))
					continue;
				mDb.getWritableDatabase().delete("hide", "_id = ?", new String[] { "" + m.Id });
				ContentValues v = new ContentValues();
				v.put(MediaStore.MediaColumns.DATA, m.mOrgPath);
				v.put(MediaStore.MediaColumns.DISPLAY_NAME, m.Display);
				v.put(MediaStore.MediaColumns.DATE_ADDED, m.Date);
				v.put(MediaStore.MediaColumns.SIZE, m.Size);
				v.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, m.mBucket);
				// The file gets a new MediaStore row built from the saved metadata, so its Id will
				// differ from the one it had before hiding.
				mContext.getContentResolver().insert(uri(type), v);
			}
		}
		// Reload and notify run on the caller's thread while the lock is still held.
		load(type);
		tellObs();
	}

	/** Deletes the selected files of the shown (true) or hidden (false) page. */
	public synchronized void deleteFiles(int type, boolean shown) {
		// For a shown file the MediaStore row is removed; for a hidden file, its hide row.
		for (MeDetail m : getSubList(type, shown)) {
			if (!m.Selected)
				continue;
			m.mFile.delete();
			if (shown)
				mContext.getContentResolver().delete(uri(type), MediaStore.MediaColumns._ID + " = ?",
						new String[] { "" + m.Id });
			else
				mDb.getWritableDatabase().delete("hide", "_id = ?", new String[] { "" + m.Id });
		}
		load(type);
		tellObs();
	}

	/**
	 * Tries a rename first. A rename fails across filesystems, such as from shared storage into
	 * app storage, so the fallback copies in 8 KB chunks and then deletes the source. mkdirs
	 * recreates the target's folder if it has gone.
	 */
	private static boolean move(File from, File to) {
		if (from == null || !from.isFile())
			return false;
		to.getParentFile().mkdirs();
		if (from.renameTo(to))
			return true;
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			in.close();
			out.close();
			// The move counts as done only if the source can be removed after copying.
			return from.delete();
		} catch (Exception e) {
			// Removes any partial copy, so a failed copy leaves only the source.
			to.delete();
			return false;
		}
	}

	/** Table hide: where each hidden file is and where it came from. */
	private static class HideDb extends SQLiteOpenHelper {
		HideDb(Context context) {
			super(context, "mediahide.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// type matches the list index, path is the file's current location, and org is its
			// original location.
			db.execSQL("CREATE TABLE IF NOT EXISTS hide(_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, path TEXT, org TEXT, display TEXT, date INTEGER, size INTEGER, bucket TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
