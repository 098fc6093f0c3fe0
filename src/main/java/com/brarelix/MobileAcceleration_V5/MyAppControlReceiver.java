/*
 * Handles package install and removal broadcasts. On removal, if Tools.SHOW_DELETE_MSG is set, a
 * background thread removes the "package:" prefix, searches external storage for folders named
 * after the package, sums their sizes and merges in paths from DeleteHelper. It then posts a
 * dialog to the main looper offering to delete those leftovers. The dialog appears only if a label
 * stored under "label <package>" exists and the total is above zero. On install, the package is
 * recorded in AppWatcher. mContext is saved in onReceive and used later by the thread and the
 * dialog.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.dao.DeleteHelper;
import com.brarelix.MobileAcceleration_V5.model.AppWatcher;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MyAppControlReceiver extends BroadcastReceiver {
	/**
	 * Overwritten on every broadcast; the background thread and the dialog read this field rather
	 * than their own copy.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null)
			return;
		mContext = context;
		String packageName = intent.getDataString();
		// When SHOW_DELETE_MSG is false, a removal falls through to the added-package test and is
		// ignored.
		if (Tools.SHOW_DELETE_MSG && intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// the storage scan runs off the main thread, which a receiver must not hold up
			final String data = packageName;
			new Thread() {
				public void run() {
					String packageName = data;
					// The data string has the form "package:com.example.app"; substring(8) removes
					// the eight characters of "package:", leaving "com.example.app".
					if (packageName.startsWith("package")) {
						// 若是本应用自身
						if (packageName.equals("package:" + mContext.getPackageName())) {
							return;
						}
						// 删除的是其他应用程序
						packageName = packageName.substring(8);
						if (TextUtils.isEmpty(packageName)) {
							return;
						}
						// 刚删的这款应用程序的残留信息
						long totalSizes = 0;
						// 找到疑似文件夹或目标文件夹全路径,(不只一个)
						List<String> extraFiles = getExtraFiles(packageName);
						// getExtraFiles returns null when storage is not mounted or the root
						// cannot be listed; an empty list lets the preset paths still be added
						// below.
						if (extraFiles == null) {
							extraFiles = new ArrayList<String>();
						}
						if (extraFiles.size() > 0) {
							for (String extra : extraFiles) {
								totalSizes += getSize(new File(extra));
							}
						}
						// 若大小为0，则说明没有真实的残余文件
						if (totalSizes == 0) {
							extraFiles.clear();
						}
						// 从预置表单获取的残留文件(不只一个)
						String paths = DeleteHelper.getPaths(packageName, mContext);
						if (!TextUtils.isEmpty(paths)) {
							String[] temp = DeleteHelper.trans2Paths(paths);
							if (temp != null && temp.length > 0) {
								for (String item : temp) {
									totalSizes += getSize(new File(item));
									// The contains check keeps a path found both by the scan and
									// by the preset list from appearing twice.
									if (!extraFiles.contains(item)) {
										extraFiles.add(item);
									}
								}
							}
						}
						// 删除列表展示
						String appName = Tools.getSprStr(mContext, "label " + packageName, null);
						// The package is already gone when this runs, so its name can come only
						// from a value saved earlier; with no saved label, no dialog is shown.
						if (!TextUtils.isEmpty(appName) && totalSizes > 0) {
							final String name = appName;
							final long size = totalSizes;
							final List<String> files = extraFiles;
							// Dialogs must be created on the main thread, so the result is posted
							// to the main looper.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									showDeleteFiles(name, size, files);
								}
							});
						}
					}
				}
			}.start();
		}else if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
			//增加应用事件
			AppWatcher mWatcher = AppWatcher.getInstance(mContext);
			// Same prefix handling as the removal path; the app's own install is skipped.
			if(packageName.startsWith("package")) {
				// 若是本应用自身
				if(packageName.equals("package:" + context.getPackageName()))
					return;
				// 添加的是其他应用程序
				packageName = packageName.substring(8);
				mWatcher.addAppInfo(packageName);
			}
		}
	}

	/**
	 * 获取额外匹配的残余文件
	 */
	private List<String> getExtraFiles(String pkgName) {
		List<String> result = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			if (sdCardDir != null) {
				result = getMatchFile(sdCardDir, pkgName);
			}
		}
		return result;
	}

	/**
	 * 递归法获取文件路径
	 */
	private List<String> getMatchFile(File archiveDir, String pkgName) {
		// Returns null for a plain file, an unreadable or empty directory, or an empty name. A
		// folder named pkgName or "." + pkgName matches at any depth and is not searched further.
		List<String> result = null;
		if (archiveDir == null || archiveDir.isFile() || TextUtils.isEmpty(pkgName)) {
			return null;
		}
		result = new ArrayList<String>();
		File[] list = archiveDir.listFiles();
		if (list == null || list.length == 0)
			return null;
		for (File file : list) {
			String name = file.getName();
			if (!name.equals(pkgName) && !name.equals("." + pkgName)) {
				List<String> temp = getMatchFile(file, pkgName);
				if (temp != null && temp.size() > 0) {
					result.addAll(temp);
				}
			} else {
				result.add(file.getAbsolutePath());
			}
		}
		return result;
	}

	/**
	 * 递归法计算文件夹大小，文件为null或不是目录时返回0，出错时也返回0
	 */
	private long getSize(File file) {
		if (file == null)
			return 0;
		long size = 0;
		try {
			// 只统计目录下的文件大小
			if (file.isDirectory()) {
				// On an unreadable directory listFiles returns null, and the loop then throws; the
				// catch makes that directory count as 0, while the caller keeps its sum for the
				// sibling entries.
				File[] fileList = file.listFiles();
				for (int i = 0; i < fileList.length; i++) {
					// 如果下面还有目录
					if (fileList[i].isDirectory()) {
						size = size + getSize(fileList[i]);
					} else {
						size = size + fileList[i].length();
					}
				}
			}
		} catch (Exception e) {
			size = 0;
		}
		return size;
	}

	/**
	 * 展示删除多余文件的对话框
	 */
	private void showDeleteFiles(String appName, long totalSize,
			final List<String> filesPath) {
		final Dialog dialog = new Dialog(mContext);
		// a receiver has no window of its own, so the dialog stands over other apps
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
			}
		});
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getDecorView().setBackgroundDrawable(null);
		dialog.setContentView(R.layout.delete_extra_dialog);
		final Button btn_delete_cancel = (Button) dialog
				.findViewById(R.id.btn_delete_cancel);
		final Button btn_delete_clear = (Button) dialog
				.findViewById(R.id.btn_delete_clear);
		TextView delete_msg = (TextView) dialog
				.findViewById(R.id.show_delete_msg);
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_delete_cancel:
					dialog.dismiss();
					break;
				case R.id.btn_delete_clear:
					// Each path is deleted on its own and its IOException is ignored, so one
					// failure does not stop the rest; the dialog closes either way.
					if (filesPath != null) {
						for (String file : filesPath) {
							try {
								deleteFolderFile(file, true);
							} catch (IOException e) {
							}
						}
					}
					dialog.dismiss();
					break;
				}
			}
		};
		btn_delete_cancel.setOnClickListener(listener);
		btn_delete_clear.setOnClickListener(listener);
		DecimalFormat df = new DecimalFormat("#.#");
		// Bytes become kilobytes, and totals over 1024 K become megabytes, shown with one decimal:
		// 1536000 bytes is 1500 K, then about 1.46 M, displayed as "1.5M"; 512000 bytes gives
		// "500K".
		float f = ((float) totalSize) / 1024;
		String sized = "K";
		if (f > 1024) {
			f = f / 1024;
			sized = "M";
		}
		sized = df.format(f) + sized;
		String msgFormat = mContext.getResources().getString(
				R.string.uninstall_delete_msg);
		// The format string takes two arguments, the app name first and then the size text.
		delete_msg.setText(String.format(msgFormat, appName, sized));
		dialog.show();
	}

	/**
	 * 删除文件及其目录下所有的文件
	 * 
	 * @param filePath
	 *            要删除的文件或文件夹
	 * @param deleteThisPath
	 *            为false，只删除文件夹下所有的文件；否则，删除文件名为filePath的文件
	 * @throws IOException
	 */
	private void deleteFolderFile(String filePath, boolean deleteThisPath)
			throws IOException {
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {// 判断文件是否存在
				if (file.isDirectory()) {// 如果是目录
					File files[] = file.listFiles();// 声明目录下所有的文件 files[];
					// A directory that cannot be listed is left in place, and so is everything
					// inside it.
					if (files == null) {// 无法列出时跳过
						return;
					}
					for (int i = 0; i < files.length; i++) {// 遍历目录下所有的文件
						// Children are deleted depth-first, so the directory is empty by the time
						// the check below runs.
						deleteFolderFile(files[i].getAbsolutePath(), true);// 把每个文件用这个方法进行迭代
					}
				}
				if (deleteThisPath) {
					if (!file.isDirectory()) {// 如果是文件
						file.delete();// 删除
					} else {// 如果是目录
						// File.delete cannot remove a non-empty directory, so a directory is
						// removed only if all of its children were deleted.
						if (file.listFiles().length == 0) {// 若该目下没有文件
							file.delete();// 删除
						}
					}
				}
			}
		}
	}
}
