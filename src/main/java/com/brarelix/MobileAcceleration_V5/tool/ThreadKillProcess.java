package com.brarelix.MobileAcceleration_V5.tool;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;

import com.brarelix.MobileAcceleration_V5.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ThreadKillProcess extends Thread {

	private int totalCleanAppMemory = 0;
	private Context context;
	private Handler handler;
	private boolean hasRoot = false;
	private List<String> pkgNames;

	public ThreadKillProcess(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;
		this.totalCleanAppMemory = 0;
		this.pkgNames = new ArrayList<String>();
	}

	@Override
	public void run() {
		if (context != null) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			HashSet<String> killablePkgs = new HashSet<String>();
			String pkgName = null;
			int appCount = 0;
			PackageManager pm = context.getPackageManager();
			String selfProcessName = context.getApplicationInfo().processName;

			// 加入指定的需要清理的组件
			List<PackageInfo> paklist = pm.getInstalledPackages(0);
			if (paklist != null) {
				for (PackageInfo pi : paklist) {
					String pName = pi.applicationInfo.processName;
					String result = Tools.getSprStr(context, pi.packageName,
							"0");
					if (result.equals("1")) {
						continue;
					}
					if (pName.equals(selfProcessName)) {
						continue;
					}
					// phone
					if (pName.equals("com.android.phone")) {
						continue;
					}

					if (pName.equals("android.process.acore")) {
						continue;
					}

					if (pName.equals("com.android.systemui")) {
						continue;
					}

					if (pName.equals("com.android.launcher")) {
						continue;
					}

					if (pName.equals("com.android.wallpaper")) {
						continue;
					}

					if (pName.equals("com.android.wallpaper.livepicker")) {
						continue;
					}

					if (pName.equals("com.android.inputmethod")) {
						continue;
					}

					if (pName.equals("com.android.bluetooth")) {
						continue;
					}

					if (pName.equals("com.android.alarmclock")) {
						continue;
					}

					if (pName.startsWith("com.htc")) {
						continue;
					}

					if (pName.startsWith("com.android")) {
						continue;
					}

					if (pName.startsWith("com.google.process")) {
						continue;
					}

					if (pName.contains("clock")) {
						continue;
					}

					if (pName.contains("launcher")) {
						continue;
					}

					killablePkgs.add(pName);
				}
			}

			List<RunningAppProcessInfo> processes = activityManager
					.getRunningAppProcesses();
			if (processes != null) {
				hasRoot = Tools.hasRootAccess(context);
				for (RunningAppProcessInfo process : processes) {
					if (process == null) {
						continue;
					}
					pkgName = process.processName;
					if (!killablePkgs.contains(pkgName)) {
						continue;
					}
					if (process.importance > RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						Debug.MemoryInfo[] memoryInfo = activityManager
								.getProcessMemoryInfo(new int[] { process.pid });
						totalCleanAppMemory += memoryInfo[0].getTotalPss();
						appCount++;
						for (String pkg : process.pkgList) {
							if (hasRoot) {
								if (pkgNames != null) {
									pkgNames.add(pkg);
								}
								Tools.LogD("root kill process name : " + pkg);
							} else {
								activityManager.restartPackage(pkg);
							}
						}
					}
				}
				if (hasRoot) {
					doRootKillProcess(pkgNames, "-fs ");
				}
			}
			if (this.handler != null) {
				Message message = new Message();
				message.what = 100;
				message.arg1 = this.totalCleanAppMemory / 1024; // M
				message.arg2 = appCount;
				this.handler.sendMessage(message);
			}
		} else {
			if (this.handler != null) {
				this.handler.sendEmptyMessage(100);
			}
		}

	}

	boolean doRootKillProcess(List<String> pkgNames, String flag) {
		if (pkgNames != null) {
			StringBuffer shbuffer = new StringBuffer();
			shbuffer.append(exportForceStopJar() + "\n");
			for (String pkgName : pkgNames) {
				shbuffer.append(appProssBat(pkgName, flag) + "\n");
			}
			String str = shbuffer.toString();
			Tools.LogD("root kill bat str :  " + str);
			try {
				if (Tools.runScript(context, str, new StringBuilder(), true) == 0) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	String appProssBat(String pkgName, String flag) {
		return String.format("%s/%s %s %s %s\n", "/system/bin",
				"app_process", "/system/bin", "com.brarelix.mobile.LFS",
				flag + " " + pkgName);
	}

	String exportForceStopJar() {
		File nbFile = context.getFileStreamPath("op2.jar");
		String nb_path = null;
		String nb_bat_path = null;
		if (nbFile != null && nbFile.exists()) {
			nb_path = nbFile.getAbsolutePath();
			nb_bat_path = String.format("export CLASSPATH=%s\n", nb_path);
		} else {
			// copy the bundled jar out of the raw resources first
			InputStream is = null;
			FileOutputStream out = null;
			try {
				nbFile.createNewFile();
				out = new FileOutputStream(nbFile);
				is = context.getResources().openRawResource(R.raw.op2);
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				// a partial copy is not kept for later runs
				try {
					if (out != null)
						out.close();
					if (is != null)
						is.close();
				} catch (Exception e1) {
				}
				nbFile.delete();
			}
			nb_path = nbFile.getAbsolutePath();
			nb_bat_path = String.format("export CLASSPATH=%s\n", nb_path);
		}
		return nb_bat_path;
	}

}
