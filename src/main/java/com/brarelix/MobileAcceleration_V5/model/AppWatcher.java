/*
 * Records which installed apps get used, so unused ones can be counted. updateDailyInfo is the
 * daily entry point: with no stored time it runs initDb, which lists installed apps on a worker
 * thread and stores every package with days -1. With a time from an earlier calendar day, it runs
 * keepAppInfo, which hands mUsedApp to DBManager.updateAll and starts it over. Between those runs,
 * checkRunningApp collects the packages of recent tasks into mUsedApp, and getRunInfo and
 * getOldApp combine the table with that list. getInstance refreshes the static mHasRoot from
 * preferences on every call.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.brarelix.MobileAcceleration_V5.R;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppWatcher {
	private Context mContext;
	private ActivityManager am;
	/**
	 * close() sets this to null, so each method that needs it creates a new one first.
	 */
	private DBManager mDm = null;

	private static volatile AppWatcher singleton;

	public static boolean mHasRoot = false;
	/**
	 * Packages seen by checkRunningApp since the last keepAppInfo. Each package is kept once.
	 */
	private ArrayList<String> mUsedApp;
	private ArrayList<ApplicationInfo> mAllApps;

	private final static String UPDATE_INFO_DATE = "running_info";

	private boolean mShowUninsatll = false;

	/**
	 * 构造函数
	 */
	private AppWatcher(Context context) {
		mContext = context.getApplicationContext();
		mUsedApp = new ArrayList<String>();
		am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		mDm = new DBManager(mContext);
	}

	/**
	 * mAllApps is only created by initDb's thread, so it may not exist yet.
	 * Clearing singleton makes the next getInstance build a new instance.
	 */
	public void close() {
		if (mDm != null) {
			mDm.closeDB();
			mDm = null;
		}

		mUsedApp.clear();
		if (mAllApps != null) {
			mAllApps.clear();
		}

		if (singleton != null) {
			singleton = null;
		}
	}

	/**
	 * The installed list is fetched on the calling thread, and the rest runs on a new thread.
	 * mAllApps leaves out this app and, unless mHasRoot is set, apps with FLAG_SYSTEM.
	 */
	private void initDb() {
		final List<ApplicationInfo> list = mContext.getPackageManager()
				.getInstalledApplications(0);
		if (list != null && list.size() > 0) {
			new Thread() {
				public void run() {
					if (mDm == null) {
						mDm = new DBManager(mContext);
					}

					try {
						ArrayList<String> newList = new ArrayList<String>();
						for (ApplicationInfo info : list) {
							if (!newList.contains(info.packageName)) {
								newList.add(info.packageName);
							}

							if (mAllApps == null) {
								mAllApps = new ArrayList<ApplicationInfo>();
							}

							if (!mAllApps.contains(info)
									&& !info.packageName.equals(mContext
											.getPackageName())) {
								if (mHasRoot) {
									mAllApps.add(info);
								} else {
									if ((info.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
										mAllApps.add(info);
									}
								}
							}
						}

						if (newList.size() > 0) {
							// -1 marks a package never counted. updateAll turns it into 1 on the
							// first later day the app goes unused.
							mDm.add(newList, -1);
							Date d = new Date();
							// The time is saved only after add returns. If add throws, no time is
							// stored here, and the next updateDailyInfo takes the initDb branch
							// again.
							Tools.saveSprLong(mContext, UPDATE_INFO_DATE,
									d.getTime());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	/**
	 * 单例模式
	 * 
	 * @param context
	 * @return
	 */
	public static AppWatcher getInstance(Context context) {
		if (context == null) {
			return null;
		}
		mHasRoot = Tools.getSprBoolean(context, "has root", false);

		if (singleton == null) {
			synchronized (AppWatcher.class) {
				if (singleton == null) {
					singleton = new AppWatcher(context);
				}
			}
		}
		return singleton;
	}

	/**
	 * Returns false only when asked to clear a flag that is already clear.
	 */
	public boolean setUninstallShow(boolean set) {
		boolean result = true;

		if (set) {
			mShowUninsatll = true;
		} else {
			if (mShowUninsatll) {
				mShowUninsatll = false;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 检查正在运行的App
	 */
	public void checkRunningApp() {
		// Asks for at most five recent tasks and records the package of each task's base activity.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(5);
		if (list != null) {
			String pkgname;
			for (ActivityManager.RunningTaskInfo r : list) {
				pkgname = r.baseActivity.getPackageName();
				if (!mUsedApp.contains(pkgname)) {
					mUsedApp.add(pkgname);
				}
			}

			list.clear();
		}
	}

	/**
	 * Sets days to 0 for that package. A package with no row is left out.
	 */
	public void addAppInfo(String pkgName) {
		if (mDm == null) {
			mDm = new DBManager(mContext);
		}

		mDm.updateUsedInfo(pkgName, 0);
	}

	/**
	 * Returns the table's package-to-days map, with each package in mUsedApp set to 0 and added if
	 * it was absent.
	 */
	public Map<String, Integer> getRunInfo() {
		if (mDm == null) {
			mDm = new DBManager(mContext);
		}

		Map<String, Integer> list = mDm.query();
		if (list == null) {
			list = new HashMap<String, Integer>();
		}

		if (mUsedApp != null && mUsedApp.size() > 0) {
			for (String s : mUsedApp) {
				list.put(s, 0);
			}
		}

		return list;
	}

	/**
	 * 较少使用的application
	 * 
	 * @return
	 */
	public String getOldApp(int days) {
		if (mDm == null) {
			mDm = new DBManager(mContext);
		}

		// Packages unused for at least the given number of daily updates. Those used since the
		// last update are then removed before counting.
		Map<String, Integer> list = mDm.queryDays(days);

		String text;
		if (list == null) {
			text = String.format(mContext.getString(R.string.result_main_count),
					"0");
		} else {
			if (mUsedApp != null && mUsedApp.size() > 0) {
				for (String app : mUsedApp) {
					if (list.containsKey(app)) {
						list.remove(app);
					}
				}
			}

			text = String.format(mContext.getString(R.string.result_main_count),
					list.size());
		}

		return text;
	}

	/**
	 * 存储定时操作日期
	 */
	public void updateDailyInfo() {
		long time = Tools.getSprLong(mContext, UPDATE_INFO_DATE, 0);
		if (time > 0) {
			Date today = new Date();
			Date mRecordDate = new Date(time);

			if (today.after(mRecordDate)) {
				// a later day, also in a later month or year
				if (today.getYear() != mRecordDate.getYear() || today.getMonth() != mRecordDate.getMonth()
						|| today.getDate() > mRecordDate.getDate()) {
					keepAppInfo();
				}
			}
		} else {
			initDb();
		}
	}

	/**
	 * updateAll removes the packages it matches from mUsedApp and adds the rest, and clear empties
	 * what is left. If it throws, the old time stays, so the next updateDailyInfo tries again.
	 */
	private void keepAppInfo() {
		if (mDm == null) {
			mDm = new DBManager(mContext);
		}
		try {
			mDm.updateAll(mUsedApp);

			mUsedApp.clear();

			Date today = new Date();
			Tools.saveSprLong(mContext, UPDATE_INFO_DATE, today.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
