package com.brarelix.MobileAcceleration_V5.tool;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brarelix.MobileAcceleration_V5.AutoAccelerateService;
import com.tencent.weibo.beans.OAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers shared by the screens and services: preferences, memory and storage figures,
 * system settings, the auto-acceleration alarm and root scripts.
 */
public class Tools {
	private static final String TAG = "MobileAcceleration";
	private static final String SPR_NAME = "MobileAcceleration";

	/** Set by MainActivity for the goapk/sumsung/amazon channels. */
	public static boolean SUMSUNG_VERSION = false;
	/** MainActivity refreshes the leftover-file data (DeleteHelper) when this is set. */
	public static boolean SHOW_DELETE_MSG = true;

	/** Last acceleration: whether one ran and the total memory (MB) at that time. */
	public static boolean sAccRecently = false;
	public static long sAccTotalMemory = 0;

	public static void LogD(String msg) {
		Log.d(TAG, msg);
	}

	public static String string(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object o : parts)
			sb.append(o);
		return sb.toString();
	}

	// ---- preferences

	private static SharedPreferences spr(Context context) {
		return context.getSharedPreferences(SPR_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getSprBoolean(Context context, String key, boolean def) {
		return spr(context).getBoolean(key, def);
	}

	public static void saveSprBoolean(Context context, String key, boolean value) {
		spr(context).edit().putBoolean(key, value).commit();
	}

	public static int getSprInt(Context context, String key, int def) {
		return spr(context).getInt(key, def);
	}

	public static void saveSprInt(Context context, String key, int value) {
		spr(context).edit().putInt(key, value).commit();
	}

	public static long getSprLong(Context context, String key, long def) {
		return spr(context).getLong(key, def);
	}

	public static void saveSprLong(Context context, String key, long value) {
		spr(context).edit().putLong(key, value).commit();
	}

	public static String getSprStr(Context context, String key, String def) {
		return spr(context).getString(key, def);
	}

	public static void saveSprStr(Context context, String key, String value) {
		spr(context).edit().putString(key, value).commit();
	}

	public static boolean isFirstLauncher(Context context) {
		return getSprBoolean(context, "first_launcher", true);
	}

	public static void hadFirstLauncher(Context context) {
		saveSprBoolean(context, "first_launcher", false);
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// ---- memory and storage

	/** Total memory in bytes, from MemTotal in /proc/meminfo (0 when it cannot be read). */
	public static long getTotalMemory() {
		return readMeminfo("MemTotal:");
	}

	private static long readMeminfo(String field) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"), 1024);
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(field)) {
					String kb = line.substring(field.length()).replace("kB", "").trim();
					return Long.parseLong(kb) * 1024;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/** Available memory in MB: ActivityManager's figure, else MemAvailable in /proc/meminfo. */
	public static int getNowAvailMemory(ActivityManager am) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		long avail = mi.availMem > 0 ? mi.availMem : readMeminfo("MemAvailable:");
		return (int) (avail >> 20);
	}

	private static long available(File dir) {
		try {
			StatFs sf = new StatFs(dir.getPath());
			return sf.getAvailableBytes();
		} catch (Exception e) {
			return 0;
		}
	}

	/** Free bytes on external storage, 0 when it is not mounted. */
	public static long getAvailaleSize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return 0;
		return available(Environment.getExternalStorageDirectory());
	}

	/** Free bytes on the internal data partition. */
	public static long getAvailaleRomSize() {
		return available(Environment.getDataDirectory());
	}

	/** Used kB on the internal data partition; a clean-up lowers it by what it freed. */
	public static long getEnvironmentSize() {
		try {
			StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
			return (sf.getTotalBytes() - sf.getAvailableBytes()) >> 10;
		} catch (Exception e) {
			return 0;
		}
	}

	public static void setAccRecentLy(boolean recently, long totalMemory) {
		sAccRecently = recently;
		sAccTotalMemory = totalMemory;
	}

	/** Frees cached files: this app's own cache, and every app's through the system call. */
	public static void clearAllAppCache(Context context) {
		deleteDir(context.getCacheDir(), false);
		try {
			PackageManager pm = context.getPackageManager();
			Method m = pm.getClass().getMethod("freeStorageAndNotify", long.class,
					Class.forName("android.content.pm.IPackageDataObserver"));
			m.invoke(pm, Long.MAX_VALUE, null);
		} catch (Throwable e) {
			LogD("freeStorageAndNotify: " + e);
		}
	}

	private static void deleteDir(File dir, boolean self) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null)
			for (File f : files)
				deleteDir(f, true);
		if (self && dir != null)
			dir.delete();
	}

	// ---- flow figures

	/** Bytes as megabytes with the given decimals, e.g. 1572864 and 2 give "1.50M". */
	public static String getFlow(long bytes, int decimals) {
		StringBuilder pattern = new StringBuilder("0");
		if (decimals > 0)
			pattern.append('.');
		for (int i = 0; i < decimals; i++)
			pattern.append('0');
		return new DecimalFormat(pattern.toString()).format(bytes / 1048576.0) + "M";
	}

	public static String getFlowString(long bytes) {
		return getFlow(bytes, 0);
	}

	// ---- system settings

	/** The screen brightness, or 1 while the screen is in automatic mode (as the callers read it). */
	public static int getBrightness(Context context) {
		if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
			return 1;
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 125);
	}

	public static void setBrightness(Context context, int brightness) {
		setScreenMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, brightness);
		setWindowBrightness(context, brightness / 255f);
	}

	/** Going back to automatic also drops the window's own brightness. */
	public static void setScreenMode(Context context, int mode) {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
			setWindowBrightness(context, android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
	}

	private static void setWindowBrightness(Context context, float brightness) {
		if (context instanceof android.app.Activity) {
			android.view.Window w = ((android.app.Activity) context).getWindow();
			android.view.WindowManager.LayoutParams lp = w.getAttributes();
			lp.screenBrightness = brightness;
			w.setAttributes(lp);
		}
	}

	public static boolean getMobileDataEnabled(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.isDataEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	public static void setMobileDataEnabled(Context context, boolean enabled) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			tm.setDataEnabled(enabled);
		} catch (Exception e) {
			LogD("setDataEnabled: " + e);
		}
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(100);
		if (list != null)
			for (ActivityManager.RunningServiceInfo info : list)
				if (info.service != null && className.equals(info.service.getClassName()))
					return true;
		return false;
	}

	// ---- auto acceleration

	private static PendingIntent autoIntent(Context context) {
		Intent intent = new Intent(context, AutoAccelerateService.class);
		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Runs AutoAccelerateService every hours:minutes, the first time one interval from now. */
	public static void startAutoAccelerate(Context context, int hours, int minutes) {
		long interval = hours * AlarmManager.INTERVAL_HOUR + minutes * 60 * 1000L;
		if (interval <= 0)
			return;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
				interval, autoIntent(context));
	}

	public static void stopAutoAccelerate(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(autoIntent(context));
	}

	// ---- root

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/su/bin/su", "/system/sbin/su", "/vendor/bin/su" };

	/** Looks for an su binary (it never runs su) and saves what it found as "has root". */
	public static boolean hasRootAccess(Context context) {
		boolean found = false;
		for (String p : SU_PATHS)
			if (new File(p).exists())
				found = true;
		if (context != null)
			saveSprBoolean(context, "has root", found);
		return found;
	}

	/**
	 * Writes the script to the app's files and runs it with su (asRoot) or sh; its output goes to
	 * res. Returns the exit code, or -1 when it could not be run.
	 */
	public static int runScript(Context context, String script, StringBuilder res, boolean asRoot) {
		try {
			File file = new File(context.getFilesDir(), "command.sh");
			FileOutputStream out = new FileOutputStream(file);
			out.write(script.getBytes());
			out.write("\nexit\n".getBytes());
			out.close();
			Process p = new ProcessBuilder(asRoot ? "su" : "sh", file.getAbsolutePath())
					.redirectErrorStream(true).start();
			InputStream in = p.getInputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
				res.append(new String(buf, 0, len));
			return p.waitFor();
		} catch (Exception e) {
			res.append(e.getMessage());
			return -1;
		}
	}

	// ---- sharing

	public static boolean isSinaAvailable(Context context) {
		long expires = Long.valueOf(getSprStr(context, "ShareWeibo_SINA_EXPIRES", "0"));
		return !TextUtils.isEmpty(getSinaAccessToken(context)) && expires > System.currentTimeMillis();
	}

	public static String getSinaAccessToken(Context context) {
		return getSprStr(context, "ShareWeibo_SINA_TOKEN", "");
	}

	public static void saveSinaAccessToken(String token, Context context) {
		saveSprStr(context, "ShareWeibo_SINA_TOKEN", token);
	}

	public static OAuth getQQOauth1(Context context) {
		OAuth oauth = new OAuth();
		oauth.setOauth_token(getSprStr(context, "ShareWeibo_QQ_TOKEN", ""));
		oauth.setOauth_token_secret(getSprStr(context, "ShareWeibo_QQ_SECRET", ""));
		return oauth;
	}

	/** This phone's first non-loopback IPv4 address, or "127.0.0.1". */
	public static String GetHostIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (!a.isLoopbackAddress() && a instanceof java.net.Inet4Address)
						return a.getHostAddress();
		} catch (Exception e) {
		}
		return "127.0.0.1";
	}
}
