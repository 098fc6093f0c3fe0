/*
 * Keeps a per-package text value loaded from a JSON list in the database behind MsgDBHelper, and
 * caches installed app labels in preferences. jsonStore feeds each JSON item through updatePkgMsg,
 * which records the version number in preferences and inserts the package and message as a row.
 * beUpdated reads that stored version: on the first run it seeds the table from
 * MsgDBHelper.SourceData, and later it compares against it. getPaths reads a stored value back,
 * and trans2Paths and trans2String convert between a comma-joined string and an array.
 */
package com.brarelix.MobileAcceleration_V5.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteHelper {

	public static String UMENG_DATA_VERSION = "delete version";
	public static String UMENG_DATA = "delete data";

	private static String UPDATE_VERSION = "MSG UPDATE";

	/**
	 * Any parse failure stops the loop, such as a missing "items" array or an item without
	 * "packageName" or "msg". Items already handled stay stored.
	 */
	public static void jsonStore(int version, String json, Context context) {
		if (TextUtils.isEmpty(json)) {
			return;
		}
		try {
			JSONObject mJsonObject = new JSONObject(json);
			JSONArray ja = mJsonObject.getJSONArray("items");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject temp = ja.getJSONObject(i);
				if (temp == null) {
					continue;
				}
				String pkgName = temp.getString("packageName");
				String msg = temp.getString("msg");
				updatePkgMsg(version, pkgName, msg, context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A stored version of 0 means nothing has been stored yet, so the built-in data is loaded as
	 * version 1 and true is returned. Otherwise the result is false only when the given version is
	 * newer. With a stored 3, version 4 gives false and versions 3 or 2 give true.
	 */
	public static boolean beUpdated(int version, Context context) {
		boolean result = true;
		int curV = Tools.getSprInt(context, UPDATE_VERSION, 0);
		if (curV == 0) {
			jsonStore(1, MsgDBHelper.SourceData, context);
		} else if (version > curV) {
			result = false;
		}
		return result;
	}

	// Always reports false, whether or not the row was inserted.
	private static boolean updatePkgMsg(int version, String pkgName, String paths, Context context) {
		// The version is saved before the arguments are checked, so it is recorded even when the
		// row is skipped.
		Tools.saveSprInt(context, UPDATE_VERSION, version);
		MsgDBHelper db = null;
		try {
			if (context == null || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(paths)) {
				return false;
			}
			db = new MsgDBHelper(context);
			ContentValues values = new ContentValues();
			values.put("package", pkgName);
			values.put("msg", paths);
			db.insert(values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return false;
	}

	public static String getPaths(String pkgName, Context context) {
		String result = null;
		if (context == null || TextUtils.isEmpty(pkgName)) {
			return result;
		}
		MsgDBHelper db = new MsgDBHelper(context);
		result = db.get(pkgName);
		return result;
	}

	public static String[] trans2Paths(String paths) {
		String[] l = null;
		try {
			// The split happens only when a comma appears after the first character. "a,b" gives
			// ["a","b"], while ",a" stays a single element ",a".
			if (paths.indexOf(",") > 0) {
				l = paths.split(",");
			} else {
				l = new String[] { paths };
			}
		} catch (Exception e) {
			// a null input yields null
		}
		return l;
	}

	public static String trans2String(String[] paths) {
		String r = "";
		if (paths != null && paths.length > 0) {
			for (String s : paths) {
				// A comma goes before every element, and substring(1) then drops the leading one.
				// ["a","b"] becomes ",a,b" and then "a,b". A null or empty array gives "".
				r += ("," + s);
			}
			r = r.substring(1);
		}
		return r;
	}

	/**
	 * Runs on its own thread and stores each app label in preferences, keyed by "label " and the
	 * package name (the package name alone holds the white list's mark).
	 */
	public static void refreshAppdata(final Context context) {
		new Thread() {
			@Override
			public void run() {
				boolean hasRoot = Tools.hasRootAccess(context);
				PackageManager packageManager = context.getPackageManager();
				List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
				if (list != null) {
					for (ApplicationInfo info : list) {
						if (hasRoot && !info.packageName.equals(context.getPackageName())) {
							String packageName = info.packageName;
							String label = (String) info.loadLabel(packageManager);
							Tools.saveSprStr(context, "label " + packageName, label);
						} else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0 || info.packageName.equals(context.getPackageName())) {
							// without root, system apps and this app are skipped
						} else {
							String packageName = info.packageName;
							String label = (String) info.loadLabel(packageManager);
							Tools.saveSprStr(context, "label " + packageName, label);
						}
					}
				}
			}
		}.start();
	}
}
