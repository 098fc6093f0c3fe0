/*
 * Finds .apk files on external storage on a background thread and formats byte counts as K/M/G
 * text. getSoftwareInstall fills mApks through the recursive readFile. When the scan ends, it
 * raises finishScan and notifies the Handler registered with registOb. finishScan() then reports
 * that completion once.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.brarelix.MobileAcceleration_V5.domain.ApkMessage;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FilesManager {

	private static volatile FilesManager singleton;
	private Handler mOb;

	private boolean finishScan = false;
	private boolean isScaning = false;

	private ArrayList<ApkMessage> mApks = new ArrayList<ApkMessage>();

	public static final int SEARCH_SD_APKS = 2400;

	private FilesManager(Context context) {
	}

	public String getAvilableSd(long mem) {
		return getAppSize(Tools.getAvailaleSize() + mem);
	}

	/**
	 * Returns null for a null context; otherwise every caller gets the one shared instance, which
	 * does not use the context.
	 */
	public static FilesManager getInstance(Context context) {
		if (context == null)
			return null;
		if (singleton == null) {
			synchronized (FilesManager.class) {
				if (singleton == null) {
					singleton = new FilesManager(context);
				}
			}
		}
		return singleton;
	}

	public void registOb(Handler observer) {
		if (observer != null) {
			this.mOb = observer;
		}
	}

	/**
	 * Clears the flag as it reads it, so each completed scan is reported true only once.
	 */
	public boolean finishScan() {
		if (finishScan) {
			finishScan = false;
			return true;
		} else {
			return false;
		}
	}

	public String getApksSize() {
		return mApks != null ? (mApks.size() + "") : "0";
	}

	public void getSoftwareInstall() {
		// isScaning prevents a second scan while one is running; the list is cleared inside the
		// thread, so getApksSize can show partial counts while the scan runs.
		if (!isScaning) {
			isScaning = true;
			finishScan = false;
			new Thread() {
				public void run() {
					mApks.clear();
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						File sdCardDir = Environment.getExternalStorageDirectory();
						if (sdCardDir != null) {
							readFile(sdCardDir);
						}
					}
					finishScan = true;
					isScaning = false;
					if (mOb != null) {
						mOb.sendEmptyMessage(SEARCH_SD_APKS);
					}
				}
			}.start();
		}
	}

	private void readFile(File file) {
		if (file != null) {
			String filePath;
			ApkMessage apk;
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					try {
						// Directories are entered whether or not they are hidden; only files must
						// be readable and not hidden. An exception on one entry is printed and the
						// loop moves on.
						if (f.isDirectory()) {
							readFile(f);
						} else if (f.canRead() && f.isFile() && !f.isHidden()) {
							filePath = f.getAbsolutePath();
							if (isApkFile(filePath)) {
								apk = new ApkMessage();
								apk.setAkpFileSize(getAppSize(f.length()));
								apk.setFileSize(f.length());
								apk.setApkPath(filePath);
								mApks.add(apk);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private boolean isApkFile(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			// Only the ".apk" extension counts.
			if (!filePath.endsWith(".apk")) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Divides by 1024 until the value is at most 1024 or the unit reaches G, for example 1536
	 * bytes gives "1.50K" and 5242880 bytes gives 5120 K, which becomes "5.00M".
	 */
	private String getAppSize(long totalSize) {
		String appSize = "";
		float tem = (float) totalSize / 1024.0f;
		DecimalFormat fnum = new DecimalFormat("##0.00");
		if (tem > 1024) {
			tem = tem / 1024.0f;
			if (tem > 1024) {
				tem = tem / 1024.0f;
				appSize += fnum.format(tem) + "G";
			} else {
				appSize += fnum.format(tem) + "M";
			}
		} else {
			appSize += fnum.format(tem) + "K";
		}

		return appSize;
	}

}
