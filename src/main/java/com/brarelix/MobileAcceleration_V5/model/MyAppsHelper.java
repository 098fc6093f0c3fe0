/*
 * Fetches lists of recommended apps or games from a server as JSON and turns each entry into a
 * RecommApp, with relative image paths made absolute and a grade set by the entry's position in
 * the list. It also keeps a process-wide record of download ids, each mapped to the downloaded APK
 * path and the package name read from that file. getInstance must have been called with a non-null
 * Context for the instance to exist; the static SumDownTimes adds the app version only if that
 * instance exists. getApps does its network I/O on the calling thread.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.brarelix.MobileAcceleration_V5.domain.RecommApp;
import com.brarelix.MobileAcceleration_V5.tool.HttpHelper;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAppsHelper {
	/**
	 * volatile so that the double-checked locking in getInstance never hands another thread a
	 * half-built instance.
	 */
	private static volatile MyAppsHelper singleton;

	private Context mContext;
	private ArrayList<DownInfo> mList;
	private PackageManager mPm;
	private String mVersion;

	private MyAppsHelper(Context context) {
		this.mContext = context;
		this.mList = new ArrayList<DownInfo>();
		this.mPm = context.getPackageManager();

		if (context != null) {
			mVersion = Tools.getAppVersionName(mContext);
		}
	}

	/**
	 * Returns null for a null context; otherwise the context from the first successful call is
	 * kept, and contexts passed later are ignored.
	 */
	public static MyAppsHelper getInstance(Context context) {
		if (context == null)
			return null;

		if (singleton == null) {
			synchronized (MyAppsHelper.class) {
				if (singleton == null) {
					singleton = new MyAppsHelper(context);
				}
			}
		}
		return singleton;
	}

	public enum AppSelect {
		APP, GAME
	};

	private String mMainServer = "http://api.recommend.example/android/v1/androidsms/getrecommend/?sname=";
	private String mMainWeb = "http://www.recommend.example/";

	/**
	 * "/app\app_xxx silder\game_xxx slider ["xtgj_application", "app_lunbo",
	 * "xtgj_games","games_lunbo"]
	 * */
	public String[] mAppUrl = { "xtgj_application", "app_lunbo", "xtgj_games",
			"games_lunbo" };

	/**
	 * APP appends mAppUrl[0] and GAME appends mAppUrl[2] after the trailing sname= parameter of
	 * mMainServer.
	 */
	private String getServerUrl(AppSelect type) {
		String s = mMainServer;
		switch (type) {
		case APP:
			s = s + mAppUrl[0];
			break;
		case GAME:
			s = s + mAppUrl[2];
			break;
		default:
			break;
		}
		return s;
	}

	private class DownInfo {
		public long ID;
		public String Path;
		public String Package;

		public DownInfo(long id, String path, String packageName) {
			this.ID = id;
			this.Path = path;
			this.Package = packageName;
		}
	}

	/**
	 * Linear scan of the recorded downloads; gives null when no entry has this id.
	 */
	public String getDownloadPath(long id) {
		for (DownInfo d : mList) {
			if (d.ID == id) {
				return d.Path;
			}
		}

		return null;
	}

	/**
	 * Skips non-positive ids, empty paths and ids already recorded, and keeps an entry only when
	 * PackageManager can read the file as an APK, so every stored entry has a package name.
	 */
	public void setDownloadPath(long id, String path) {
		if (id <= 0 || TextUtils.isEmpty(path))
			return;

		for (DownInfo d : mList) {
			if (d.ID == id) {
				return;
			}
		}

		PackageInfo p = mPm.getPackageArchiveInfo(path,
				PackageManager.GET_ACTIVITIES);
		if (p != null) {
			mList.add(new DownInfo(id, path, p.packageName));
		}
	}

	public void setApkInstalled(String packageName) {
		if (TextUtils.isEmpty(packageName))
			return;

		for (DownInfo d : mList) {
			if (packageName.equals(d.Package)) {
			}
		}
	}

	/**
	 * return apps from server
	 * */
	public List<RecommApp> getApps(AppSelect type) {
		// Gives null when offline or when the body is empty, but an empty list when the body
		// parses with a non-zero error, so callers must handle both.
		if (HttpHelper.isNetworkAvailable(mContext)) {
			String url = getServerUrl(type);
			String result = HttpHelper.parserHttpResponseToString(url);
			if (!TextUtils.isEmpty(result)) {
				return getListFromJSON(result);
			}
		}
		return null;
	}

	/**
	 * parser json to List
	 * */
	private List<RecommApp> getListFromJSON(String sJson) {
		// Expects {"error":0,"data":{"data":[...]}}; a missing key or wrong type throws, is caught
		// below, and the entries parsed before it are still returned.
		List<RecommApp> topApps = new ArrayList<RecommApp>();
		try {
			JSONObject retobj = new JSONObject(sJson);
			int error = retobj.getInt("error");
			if (error == 0) {
				JSONObject data = retobj.getJSONObject("data");
				JSONArray ja = data.getJSONArray("data");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject temp = ja.getJSONObject(i);
					if (temp != null) {
						String iconUrl = temp.getString("app_icon");
						String appName = temp.getString("app_name");
						String desc = temp.getString("app_intro");
						String apkUrl = temp.getString("app_url");
						String appSize = temp.getString("app_size");
						String tumb1Url = temp.getString("app_pic_1");
						String tumb2Url = temp.getString("app_pic_2");
						String tumb3Url = temp.getString("app_pic_3");
						String tumb4Url = temp.getString("app_pic_4");
						String tumb5Url = temp.getString("app_pic_5");
						String version = temp.getString("app_ver");
						String topPic = temp.getString("other_pic");
						String dltimes = temp.getString("app_dcount");
						long appId = temp.getLong("id");
						int suggestType = temp.getInt("sign");

						RecommApp topApp = new RecommApp();
						topApp.setAppName(appName);
						topApp.setAppSize(appSize);
						topApp.setDesc(desc);
						topApp.setApkUrl(apkUrl);
						// Icon, banner and thumbnail paths arrive relative and are joined onto
						// mMainWeb.
						topApp.setIconUrl(mMainWeb + iconUrl);
						topApp.setAppVersion(version);
						topApp.downTimes = dltimes;
						topApp.id = appId;
						topApp.topUrl = mMainWeb + topPic;
						topApp.suggested = suggestType > 0;
						List<String> tumbImgs = new ArrayList<String>();
						// getString gives the text "null" for a JSON null, so both that and an
						// empty value are left out of the thumbnails.
						if (!TextUtils.isEmpty(tumb1Url)
								&& !tumb1Url.equals("null")) {
							tumbImgs.add(mMainWeb + tumb1Url);
						}
						if (!TextUtils.isEmpty(tumb2Url)
								&& !tumb2Url.equals("null")) {
							tumbImgs.add(mMainWeb + tumb2Url);
						}
						if (!TextUtils.isEmpty(tumb3Url)
								&& !tumb3Url.equals("null")) {
							tumbImgs.add(mMainWeb + tumb3Url);
						}
						if (!TextUtils.isEmpty(tumb4Url)
								&& !tumb4Url.equals("null")) {
							tumbImgs.add(mMainWeb + tumb4Url);
						}
						if (!TextUtils.isEmpty(tumb5Url)
								&& !tumb5Url.equals("null")) {
							tumbImgs.add(mMainWeb + tumb5Url);
						}
						topApp.setTumbImgs(tumbImgs);
						// Grade by position: entries at indices 0–5 get 0, indices 6–13 get 1 and
						// the rest 2; for example, the tenth entry is added when size is 9, so its
						// grade is 1.
						if (topApps.size() < 6) {
							topApp.grade = 0;
						} else if (topApps.size() < 14) {
							topApp.grade = 1;
						} else {
							topApp.grade = 2;
						}
						topApps.add(topApp);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return topApps;
	}

	// query: id=appid&clsid=appclass&iscom=downtag
	private static String SumUrl = "http://tj.recommend.example/apptj/?";

	/**
	 * Sends a counting request on a new thread and discards both the response and any exception;
	 * for example, id 5, appType 1, downType 0 add "id=5&clsid=1&iscom=0" to SumUrl, followed by
	 * "&version=..." once the singleton exists.
	 */
	public static void SumDownTimes(final long id, final int appType,
			final int downType) {
		String temp = SumUrl;
		temp += "id=" + id;
		temp += "&clsid=" + appType;
		temp += "&iscom=" + downType;
		if (null != singleton) {
			temp += "&version=" + singleton.mVersion;
		}

		final String url = temp;

		Thread check = new Thread() {
			@Override
			public void run() {
				try {
					HttpHelper.parserHttpResponseToString(url);
				} catch (Exception e) {
				}
			}
		};
		check.start();
	}
}
