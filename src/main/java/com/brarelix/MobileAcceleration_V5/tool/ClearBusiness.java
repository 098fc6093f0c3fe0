/*
 * Runs a one-pass phone cleanup on a background thread and reports each stage to a CleanOver
 * listener. doClear runs, in order, process killing, cache clearing, disabling of broadcast
 * receivers and history clearing. It writes figures into the shared AcceleratResault and posts a
 * message code after each stage, padded with sleeps. The Handler built in the constructor turns
 * those codes into CleanOver calls on the thread that constructed this object. With root, stages
 * build shell scripts for Tools.runScript; without root, processes are stopped through
 * ActivityManager.restartPackage and receivers are left alone.
 */
package com.brarelix.MobileAcceleration_V5.tool;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.SearchRecentSuggestions;
import android.text.ClipboardManager;

import com.brarelix.MobileAcceleration_V5.R;
import com.brarelix.MobileAcceleration_V5.domain.AcceleratResault;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class ClearBusiness {
	private Handler handler;
	private CleanOver co;
	private Context context;
	private AcceleratResault resault;
	/**
	 * Message codes posted by doClear, one per stage. CLEAR_AUTOBOOT_UNROOT replaces
	 * CLEAR_AUTOBOOT_FINISH when hasRoot is false.
	 */
	public static final int CLEAR_MEMORY_FINISH = 100;
	public static final int CLEAR_PROCESS_FINISH = 101;
	public static final int CLEAR_CACHE_FINISH = 102;
	public static final int CLEAR_AUTOBOOT_FINISH = 103;
	public static final int CLEAR_HISTORY_FINISH = 104;
	public static final int CLEAR_AUTOBOOT_UNROOT = 105;
	public static final int CLEAR_ACCELERAT_FINISH = 106;

	/**
	 * Set at the start of doClear and read by doClearProcess and by the auto-boot message choice.
	 */
	private boolean hasRoot = false;

	public ClearBusiness(Context activity, CleanOver co) {
		// A Handler made with no Looper argument binds to the calling thread's Looper, so the
		// constructor must run on a thread that has one. Every CleanOver callback then runs there,
		// not on the worker thread. Each code maps to exactly one callback, and each callback is
		// skipped when co is null.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CLEAR_MEMORY_FINISH:
					if (ClearBusiness.this.co != null)
						ClearBusiness.this.co.showClearMemory();
					break;
				case CLEAR_PROCESS_FINISH:
					if (ClearBusiness.this.co != null)
						ClearBusiness.this.co.showClearProcess();
					break;
				case CLEAR_CACHE_FINISH:
					if (ClearBusiness.this.co != null)
						ClearBusiness.this.co.showClearCache();
					break;
				case CLEAR_AUTOBOOT_FINISH:
					if (ClearBusiness.this.co != null)
						ClearBusiness.this.co.showClearAutoBoot();
					break;
				case CLEAR_AUTOBOOT_UNROOT:
					if (ClearBusiness.this.co != null)
						ClearBusiness.this.co.showUnClearAutoBoot();
					break;
				case CLEAR_HISTORY_FINISH:
					if (ClearBusiness.this.co != null)
						ClearBusiness.this.co.showClearHistory();
					break;
				case CLEAR_ACCELERAT_FINISH:
					if (ClearBusiness.this.co != null && resault != null)
						ClearBusiness.this.co.showAcceleration(resault);
					break;

				default:
					break;
				}
			}
		};
		context = activity;
		this.co = co;
		resault = new AcceleratResault();
	}

	/**
	 * Each call starts a new worker thread that writes into the same resault object. The six
	 * messages always arrive in this order unless an exception ends the run early.
	 */
	public void doClear() {
		new Thread() {
			public void run() {
				long startTime = System.currentTimeMillis();
				try {
					// Root is checked once here. The result decides whether doClearProcess kills
					// processes by script or by restartPackage.
					hasRoot = Tools.hasRootAccess(context);
					Tools.setAccRecentLy(true, Tools.getTotalMemory() >> 20);
					Thread.sleep(500);
					doClearProcess(context, resault);
					long costTime = System.currentTimeMillis() - startTime;
					// Pads the stage so the UI step stays visible. If killing took more than 1000
					// ms the thread sleeps 200 ms, otherwise 1500 ms.
					Thread.sleep(costTime > 1000 ? 200 : 1500);
					if (handler != null)
						handler.sendEmptyMessage(CLEAR_MEMORY_FINISH);

					costTime = System.currentTimeMillis();
					Thread.sleep(1000);
					if (handler != null)
						handler.sendEmptyMessage(CLEAR_PROCESS_FINISH);

					startTime = System.currentTimeMillis();
					doClearCache(context, resault);
					costTime = System.currentTimeMillis() - startTime;
					Thread.sleep(costTime > 1000 ? 100 : 1000);
					if (handler != null)
						handler.sendEmptyMessage(CLEAR_CACHE_FINISH);

					startTime = System.currentTimeMillis();
					doClearAutoBoot(context, resault);
					costTime = System.currentTimeMillis() - startTime;
					Thread.sleep(costTime > 1000 ? 100 : 1000);
					if (handler != null)
						handler.sendEmptyMessage(hasRoot ? CLEAR_AUTOBOOT_FINISH : CLEAR_AUTOBOOT_UNROOT);

					startTime = System.currentTimeMillis();
					doClearHistory(context, resault);
					costTime = System.currentTimeMillis() - startTime;
					Thread.sleep(costTime > 1000 ? 100 : 1000);
					if (handler != null)
						handler.sendEmptyMessage(CLEAR_HISTORY_FINISH);

					costTime = System.currentTimeMillis();
					Thread.sleep(1000);
					if (handler != null)
						handler.sendEmptyMessage(CLEAR_ACCELERAT_FINISH);

				} catch (Exception e) {
					// Any exception, including an interrupted sleep, stops the remaining stages,
					// so no later messages are posted.
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Measures the memory of every background process whose name passes the filter, stops those
	 * processes, and then fills the memory and process fields of resault. The percentage it
	 * reports is padded with a random amount.
	 */
	private void doClearProcess(Context context, AcceleratResault resault) {
		if (context == null || resault == null) {
			return;
		}
		int totalCleanAppMemory = 0;
		int totalCleanCount = 0;
		List<String> pkgNames = new ArrayList<String>();
		// Holds process names, not package names, because running processes are matched by process
		// name.
		HashSet<String> set = new HashSet<String>();
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pm = context.getPackageManager();
		String selfProcessName = context.getApplicationInfo().processName;

		// 获取可清理的进程名列表
		List<PackageInfo> paklist = pm.getInstalledPackages(0);
		if (paklist != null) {
			for (PackageInfo info : paklist) {
				String pName = info.applicationInfo.processName;
				// A package whose stored preference value is "1" is never a candidate. The default
				// is "0" when nothing is stored.
				String sprStr = Tools.getSprStr(context, info.packageName,
						"0");
				// Excludes this app's own process, a fixed list of system and UI processes, any
				// name starting with the listed prefixes, and any name containing "clock" or
				// "launcher".
				if (sprStr.equals("1") == false
						&& pName.equals(selfProcessName) == false
						&& pName.equals("system") == false
						&& pName.equals("com.android.phone") == false
						&& pName.equals("android.process.acore") == false
						&& pName.equals("com.android.systemui") == false
						&& pName.equals("com.android.launcher") == false
						&& pName.equals("com.android.wallpaper") == false
						&& pName.equals("com.android.wallpaper.livepicker") == false
						&& pName.equals("com.android.inputmethod") == false
						&& pName.equals("com.android.bluetooth") == false
						&& pName.equals("com.android.alarmclock") == false
						&& pName.equals("eu.chainfire.supersu") == false
						&& pName.startsWith("com.htc") == false
						&& pName.startsWith("com.android") == false
						&& pName.startsWith("com.google.process") == false
						&& pName.contains("clock") == false
						&& pName.contains("launcher") == false) {
					set.add(pName);
				}
			}
		}

		List<ActivityManager.RunningAppProcessInfo> runningProList = am
				.getRunningAppProcesses();
		if (runningProList != null) {
			for (ActivityManager.RunningAppProcessInfo process : runningProList) {
				// 如果根据进程名找到残留，将其杀死
				// 只处理非前台进程
				if (process != null && set.contains(process.processName)
						&& process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					int totalMemory = am
							.getProcessMemoryInfo(new int[] { process.pid })[0].getTotalPss();
					totalCleanAppMemory += totalMemory;
					totalCleanCount++;
					for (String str : process.pkgList) {
						// With root, names are only collected here and killed together by one
						// script after the loop. A package shared by several matched processes is
						// added once per process.
						if (hasRoot) {
							if (pkgNames != null) {
								pkgNames.add(str);
							}
							Tools.LogD("root kill process name : " + str);
						} else {
							am.restartPackage(str);
						}

					}
				}
			}
			if (hasRoot) {
				doRootKillProcess(pkgNames, "-fs ");
			}
		}

		// Example: 307200 KB of PSS becomes 300 MB. With 2048 total, tempPercent is 300*100/2048 =
		// 14 in integer math. That is not above 30, so clearAcceleration becomes 14 + 5 +
		// nextInt(6), a value from 19 to 24. A tempPercent of 35 would be used as is.
		totalCleanAppMemory = totalCleanAppMemory / 1024;
		int totalMemory = (int) (Tools.getTotalMemory() >> 20);
		int tempPercent = totalCleanAppMemory * 100 / totalMemory;
		Random r = new Random();
		int rInt = r.nextInt(6) + tempPercent + 5;
		int freeMemory = Tools.getNowAvailMemory(am);
		// Used memory is derived as total minus what Tools.getNowAvailMemory returns, in the same
		// units as totalMemory.
		int usedMemory = totalMemory - freeMemory;
		resault.clearAcceleration = tempPercent > 30 ? tempPercent : rInt;
		resault.clearMemory = totalCleanAppMemory;
		resault.clearProcess = totalCleanCount;
		resault.usedMemory = usedMemory;
		resault.availMemory = freeMemory;
	}

	/**
	 * Sizes read before and after the cache wipe. They are fields, but only doClearCache uses
	 * them, and it resets both on each call.
	 */
	private long oldSize = 0L;
	private long newSize = 0L;

	private void doClearCache(Context context, AcceleratResault resault) {
		if (resault == null) {
			return;
		}
		oldSize = 0L;
		newSize = 0L;
		oldSize = Tools.getEnvironmentSize() - 1;
		Tools.clearAllAppCache(context);
		newSize = Tools.getEnvironmentSize() - 1;
		// Subtracting 1 from both readings cancels out. The result is the drop in
		// Tools.getEnvironmentSize across clearAllAppCache, narrowed to int.
		resault.clearCache = (int) (oldSize - newSize);
	}

	private void doClearAutoBoot(Context context, AcceleratResault resault) {
		// Root is checked again here rather than reading hasRoot. Without root,
		// resault.clearAutoBoot keeps whatever value it already held.
		if (resault != null && Tools.hasRootAccess(context)) {
			resault.clearAutoBoot = banBackgroundReceive(context, getAutoBootList(context));
		}
	}

	private void doClearHistory(Context context, AcceleratResault resault) {
		if (resault != null) {
			clearBrowserHistory(context);
			clearEmailHistory(context);
			clearMarketHistory(context);
			clearMapHistory(context);
			clearClipboard(context);
			// Set to a random value from 0 to 29 and not counted from the clearing calls above.
			resault.clearHistory = new Random().nextInt(30);
		}
	}

	/**
	 * Wipes user data for every installed package listed in the browsers_package resource, one
	 * reflective call per package.
	 */
	public void clearBrowserHistory(Context context) {
		List<String> installBrowser = getInstallBrowser(context);
		for (String pname : installBrowser) {
			clearHistoryOfPackage(context, pname);
		}
	}

	/**
	 * 清除email历史搜索记录
	 * 
	 * @param context
	 */
	public void clearEmailHistory(Context context) {
		try {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					context,
					"com.google.android.gmail.SuggestionProvider",
					SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.clearHistory();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 清除market搜索历史
	 * 
	 * @param context
	 */
	public void clearMarketHistory(Context context) {
		try {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					context,
					"com.android.vending.SuggestionsProvider",
					SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.clearHistory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除地图搜索记录
	 * 
	 * @param context
	 */
	public void clearMapHistory(Context context) {
		try {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					context,
					"com.google.android.maps.SearchHistoryProvider",
					SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.clearHistory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清理剪切板
	 * 
	 * @param context
	 */
	public void clearClipboard(Context context) {
		try {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// The clipboard is only overwritten when it holds text. It is replaced with an empty
			// string rather than cleared.
			if (clipboard.hasText()) {
				clipboard.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void clearCacheByPackageName(Context context, String pkgName) {
		PackageManager packageManager = context.getPackageManager();
		Class pmClass = packageManager.getClass();
		try {
			// 通过反射调用隐藏API：deleteApplicationCacheFiles
			Method method = pmClass.getMethod("deleteApplicationCacheFiles",
					new Class[] { String.class, IPackageDataObserver.class });
			method.invoke(
					packageManager,
					new Object[] { pkgName, new IPackageDataObserver.Stub() {

						/**
						 * 当删除完缓存时执行的回掉函数
						 */
						@Override
						public void onRemoveCompleted(String packageName,
								boolean succeeded) throws RemoteException {
						}
					} });
		} catch (SecurityException securityException) {
			securityException.printStackTrace();
		} catch (NoSuchMethodException noSuchMethodException) {
			noSuchMethodException.printStackTrace();
		} catch (IllegalArgumentException illegalArgumentException) {
			illegalArgumentException.printStackTrace();
		} catch (IllegalAccessException illegalAccessException) {
			illegalAccessException.printStackTrace();
		} catch (InvocationTargetException invocationTargetException) {
			invocationTargetException.printStackTrace();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void clearHistoryOfPackage(Context context, String pkgName) {

		// Calls ActivityManager.clearApplicationUserData(String, IPackageDataObserver) by
		// reflection. This erases all of the package's stored data, not only its history, and
		// failures are printed and swallowed.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			Method method = am.getClass().getMethod(
					"clearApplicationUserData", new Class[] { String.class,
							IPackageDataObserver.class });

			// The observer ignores the outcome, so the caller cannot tell whether the data was
			// removed.
			method.invoke(am, new Object[] { pkgName, new IPackageDataObserver.Stub() {

				@Override
				public void onRemoveCompleted(String packageName,
						boolean succeeded) throws RemoteException {

				}
			} });
		} catch (SecurityException securityException) {
			securityException.printStackTrace();
		} catch (NoSuchMethodException noSuchMethodException) {
			noSuchMethodException.printStackTrace();
		} catch (IllegalArgumentException illegalArgumentException) {
			illegalArgumentException.printStackTrace();
		} catch (IllegalAccessException illegalAccessException) {
			illegalAccessException.printStackTrace();
		} catch (InvocationTargetException invocationTargetException) {
			invocationTargetException.printStackTrace();
		}
	}

	private List<String> getInstallBrowser(Context context) {
		List<String> tempList = new ArrayList<String>();
		Resources res = context.getResources();
		String[] browsers = res.getStringArray(R.array.browsers_package);

		// 得到已安装应用的集合
		List<PackageInfo> installList = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < installList.size(); i++) {
			PackageInfo packageInfo = installList.get(i);
			// 得到包名
			String pName = packageInfo.packageName;
			// A package name listed twice in the resource array is added twice and cleared twice.
			for (String browserName : browsers) {
				if (browserName.equals(pName)) {
					tempList.add(pName);
				}
			}
		}
		return tempList;
	}

	/**
	 * Collects receivers for twelve broadcast actions into one list. A receiver that handles
	 * several of these actions appears once per action.
	 */
	private List<ResolveInfo> getAutoBootList(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> backgroundReceive = new ArrayList<ResolveInfo>();
		// GET_DISABLED_COMPONENTS also returns receivers that are already disabled.
		// banBackgroundReceive filters those out by checking their enabled state.
		int flags = PackageManager.GET_DISABLED_COMPONENTS;
		Intent bootIntent = new Intent(Intent.ACTION_BOOT_COMPLETED);
		List<ResolveInfo> bootReceiverList = pm.queryBroadcastReceivers(
				bootIntent, flags);
		backgroundReceive.addAll(bootReceiverList);

		Intent userIntent = new Intent(Intent.ACTION_USER_PRESENT);
		List<ResolveInfo> userPresentReceiverList = pm.queryBroadcastReceivers(
				userIntent, flags);
		backgroundReceive.addAll(userPresentReceiverList);

		Intent screenOnIntent = new Intent(Intent.ACTION_SCREEN_ON);
		List<ResolveInfo> screenOnReceiverList = pm.queryBroadcastReceivers(
				screenOnIntent, flags);
		backgroundReceive.addAll(screenOnReceiverList);

		Intent screenOffIntent = new Intent(Intent.ACTION_SCREEN_OFF);
		List<ResolveInfo> screenOffReceiverList = pm.queryBroadcastReceivers(
				screenOffIntent, flags);
		backgroundReceive.addAll(screenOffReceiverList);

		Intent closeDialogIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		List<ResolveInfo> closeDialogReceiverList = pm.queryBroadcastReceivers(
				closeDialogIntent, flags);
		backgroundReceive.addAll(closeDialogReceiverList);

		Intent netIntent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		List<ResolveInfo> netReceiverList = pm.queryBroadcastReceivers(
				netIntent, flags);
		backgroundReceive.addAll(netReceiverList);

		Intent pkgReplacedIntent = new Intent(Intent.ACTION_PACKAGE_REPLACED);
		List<ResolveInfo> pkgReplacedReceiverList = pm.queryBroadcastReceivers(
				pkgReplacedIntent, flags);
		backgroundReceive.addAll(pkgReplacedReceiverList);

		Intent pkgRemovedIntent = new Intent(Intent.ACTION_PACKAGE_REMOVED);
		List<ResolveInfo> pkgRemovedReceiverList = pm.queryBroadcastReceivers(
				pkgRemovedIntent, flags);
		backgroundReceive.addAll(pkgRemovedReceiverList);

		Intent pkgInstallIntent = new Intent(Intent.ACTION_PACKAGE_INSTALL);
		List<ResolveInfo> pkgInstallReceiverList = pm.queryBroadcastReceivers(
				pkgInstallIntent, flags);
		backgroundReceive.addAll(pkgInstallReceiverList);

		Intent pkgAddedIntent = new Intent(Intent.ACTION_PACKAGE_ADDED);
		List<ResolveInfo> pkgAddedReceiverList = pm.queryBroadcastReceivers(
				pkgAddedIntent, flags);
		backgroundReceive.addAll(pkgAddedReceiverList);

		Intent pkgChangeIntent = new Intent(Intent.ACTION_PACKAGE_CHANGED);
		List<ResolveInfo> pkgChangeReceiverList = pm.queryBroadcastReceivers(
				pkgChangeIntent, flags);
		backgroundReceive.addAll(pkgChangeReceiverList);

		Intent batteryChangeIntent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		List<ResolveInfo> batteryChangeReceiverList = pm
				.queryBroadcastReceivers(batteryChangeIntent, flags);
		backgroundReceive.addAll(batteryChangeReceiverList);

		Intent airChangeIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		List<ResolveInfo> airChangeReceiverList = pm.queryBroadcastReceivers(
				airChangeIntent, flags);
		backgroundReceive.addAll(airChangeReceiverList);

		return backgroundReceive;
	}

	/**
	 * Writes one "pm disable package/class" line for each enabled receiver of a non-system app
	 * other than this one, runs them as one script, and returns how many lines were written. The
	 * count is not a count of confirmed results.
	 */
	private int banBackgroundReceive(Context context,
			List<ResolveInfo> mResolveInfos) {
		int count = 0;
		if (mResolveInfos == null) {
			return count;
		} else {
			StringBuilder stringBuilder = new StringBuilder();
			PackageManager pm = context.getPackageManager();
			for (ResolveInfo mResolveInfo : mResolveInfos) {
				ApplicationInfo app = null;
				try {
					// If the package lookup fails, app stays null and the entry is skipped by the
					// check below.
					app = pm.getApplicationInfo(
							mResolveInfo.activityInfo.packageName, 0);
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				if (app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0
						|| app.packageName.equals(context.getPackageName())) {
					continue;// 忽略系统程序
				}
				ComponentName mComponentName = new ComponentName(
						mResolveInfo.activityInfo.packageName,
						mResolveInfo.activityInfo.name);
				int componentStatus = pm.getComponentEnabledSetting(mComponentName);
				// DEFAULT means the state declared in the manifest.
				if (componentStatus == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
						|| componentStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
					try {
						String className = mResolveInfo.activityInfo.name;
						// Escapes `$` in nested class names so the shell does not expand it. For
						// example, "a.B$R" becomes "a.B\$R". Only a `$` after the first character
						// triggers this.
						if (className.indexOf("$") > 0) {
							className = className.replace("$", "\\$");
						}
						String pkgName = mResolveInfo.activityInfo.packageName;
						stringBuilder.append("pm disable " + pkgName + "/"
								+ className + "\n");
						count++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			Tools.LogD("autoboot bat :" + stringBuilder.toString());
			// The script runs even when no lines were added. Its result is ignored, since the
			// return value is the line count.
			Tools.runScript(context, stringBuilder.toString(),
					new StringBuilder(), true);
		}
		return count;
	}

	/**
	 * Returns false for a null list or a thrown exception, and otherwise returns true only when
	 * runScript returns 0. doClearProcess ignores the result.
	 */
	private boolean doRootKillProcess(List<String> pkgNames, String flag) {
		if (pkgNames == null) {
			return false;
		}
		StringBuffer buffer = new StringBuffer();
		// The CLASSPATH export must come first so each app_process line that follows runs with the
		// copied jar on its classpath.
		buffer.append(exportForceStopJar(context)).append("\n");

		for (String pkgName : pkgNames) {
			buffer.append(appProssBat(pkgName, flag)).append("\n");
		}
		String shbuffer = buffer.toString();
		Tools.LogD("root kill bat str :  " + shbuffer);
		int res;
		try {
			res = Tools
					.runScript(context, shbuffer, new StringBuilder(), true);
			return res == 0 ? true : false;
		} catch (Exception e) {
			return false;

		}
	}

	private String appProssBat(String pkgName, String flag) {
		// Example: flag "-fs " and package "a.b" give "/system/bin/app_process /system/bin
		// com.brarelix.mobile.LFS -fs  a.b". Callers append another newline after this.
		return String.format("%s/%s %s %s %s\n", "/system/bin", "app_process", "/system/bin",
				"com.brarelix.mobile.LFS", flag + " " + pkgName);
	}

	/**
	 * Copies the raw resource to op2.jar in the app's files directory on first use, and later
	 * calls reuse the file. If copying fails, the export line for that path is still returned.
	 */
	private String exportForceStopJar(Context context) {
		File nbFile = context.getFileStreamPath("op2.jar");
		if (nbFile != null && nbFile.exists()) {
			return String.format("export CLASSPATH=%s\n", nbFile.getAbsolutePath());
		} else {
			try {
				nbFile.createNewFile();
				FileOutputStream out = new FileOutputStream(nbFile);
				InputStream is = context.getResources().openRawResource(
						R.raw.op2);
				byte[] buf = new byte[1024];

				int len = 0;

				// Copies in 1024-byte chunks until read returns 0 or -1.
				while ((len = is.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				out.close();
				is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return String.format("export CLASSPATH=%s\n", nbFile.getAbsolutePath());

		}
	}

	/**
	 * Each method is called at most once per doClear run, on the thread that constructed
	 * ClearBusiness. showAcceleration receives the same AcceleratResault object that the worker
	 * filled in.
	 */
	public interface CleanOver {
		void showClearMemory();

		void showClearProcess();

		void showClearCache();

		void showClearAutoBoot();

		void showUnClearAutoBoot();

		void showClearHistory();

		void showAcceleration(AcceleratResault resault);

	}
}
