package com.brarelix.MobileAcceleration_V5.tool;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.R;
import com.brarelix.MobileAcceleration_V5.WorkService;
import com.brarelix.MobileAcceleration_V5.model.MyAppsHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AppDownload extends AsyncTask<String, Integer, Object> {

	public static final int DOWNLOAD_PROGRESS = 10801;
	public static final int DOWNLOAD_START = 10802;
	public static final int DOWNLOAD_FINISH = 10803;
	public static final int DOWNLOAD_FAILED = 10804;

	private Context mContext;
	private File mFile;
	private String fileName;
	private NotificationManager nm = null;
	private Notification n = null;
	private long appDownId = 0;
	private boolean isAppDown = true;
	private boolean isPush = false;
	private String pkgName;
	private String macAddress;
	private String imei;
	private String telNo;
	private Handler mDownloadOb;

	private static HashSet<Long> downloadList = new HashSet<Long>();
	private String key;
	private static HashMap<String, Integer> taskMap = new HashMap<String, Integer>();
	private static int taskIndex;
	private int notiId;
	private PendingIntent pendingIntent;
	private MyAppsHelper mHelper;

	public void registOb(Handler mH) {
		mDownloadOb = mH;
	}

	public AppDownload(Context c, String name, long appId, boolean isPush) {

		this(c, name);
		isAppDown = true;
		appDownId = appId;
		this.isPush = isPush;
		MyAppsHelper.SumDownTimes(appDownId, 1, 0);
	}

	public AppDownload(Context c, String name, long appId) {
		this(c, name);
		isAppDown = true;
		appDownId = appId;
		MyAppsHelper.SumDownTimes(appDownId, 1, 0);
	}

	public AppDownload(Context c, String name) {
		key = name;
		mContext = c;
		fileName = name + ".apk";
		mFile = createFile(fileName);
		pkgName = c.getPackageName();
		mHelper = MyAppsHelper.getInstance(mContext);
		try {
			TelephonyManager mTm = (TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE);
			WifiManager mWm = (WifiManager) c
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo mWi = mWm.getConnectionInfo();
			macAddress = mWi.getMacAddress();
			imei = mTm.getDeviceId();
			telNo = mTm.getLine1Number();
			if (TextUtils.isEmpty(imei)) {
				imei = Settings.System.getString(c.getContentResolver(),
						Settings.System.ANDROID_ID);
			}
		} catch (Exception e) {
			imei = "000000000000001";
		}
		// each distinct key gets its own notification id
		if (!taskMap.containsKey(key)) {
			taskIndex++;
			taskMap.put(key, taskIndex);
		}
		notiId = taskMap.get(key);
	}

	protected static boolean isDownLoading(String key) {
		return taskMap.containsKey(key);
	}

	private File createFile(String name) {
		// the app's private folder, which no other app can write; ApkProvider hands it to the installer
		File dir = ApkProvider.getDir(mContext);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, name);
	}

	@Override
	protected Object doInBackground(String... arg0) {

		InputStream in = null;
		FileOutputStream outs = null;
		int[] mArgs = new int[2];
		int retFlag = 0;
		mArgs[1] = notiId;
		String url = arg0[0];
		try {
			int fileSize = 0;
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			url += ",";
			url += telNo;
			url += ",";
			url += imei;
			url += ",";
			url += macAddress;
			url += ",";
			url += pkgName;
			HttpGet httpget = new HttpGet(url);
			HttpGet httpget2 = new HttpGet(arg0[0]);
			HttpResponse response = null;
			if (isAppDown) {
				response = HttpHelper.processHttpRequest(httpget2);
			} else {
				response = httpclient.execute(httpget);
			}
			HttpEntity entity = response.getEntity();
			long max = entity.getContentLength();
			in = entity.getContent();

			if (in != null) {
				if (mFile.exists()) {
					mFile.delete();
				}
				outs = new FileOutputStream(mFile);
				byte[] buff = new byte[1024];
				int len = -1;
				int step = 0;
				long usetime = System.currentTimeMillis();
				long tmpTime = 0;
				long speed;
				long tmpSp = fileSize;
				while ((len = in.read(buff)) != -1) {
					outs.write(buff, 0, len);
					fileSize += len;
					// only report progress after every further 5 percent
					// with no length given (max <= 0) there is no share to report
					if (max <= 0 || step != 0 && (fileSize * 100L / max) - 5 <= step) {
						continue;
					}
					step++;
					long tmpTime1 = System.currentTimeMillis();
					long d1 = tmpTime1 - usetime;
					usetime = tmpTime1;
					long d2 = fileSize - tmpSp;
					tmpSp = fileSize;
					if (d1 > 0) {
						speed = (1000 * d2) / (1024 * d1);
					}
					publishProgress((int) (((float) fileSize / max) * 100),
							mArgs[1]);
					if (mDownloadOb != null) {
						Message msg = mDownloadOb.obtainMessage();
						msg.what = DOWNLOAD_PROGRESS;
						msg.arg1 = (int) appDownId;
						msg.arg2 = (int) (((float) fileSize / max) * 100);
						mDownloadOb.sendMessage(msg);
					}
				}
			}
			retFlag = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			retFlag = -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}

				if (outs != null) {
					outs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		mArgs[0] = retFlag;
		return mArgs;
	}

	@Override
	protected void onPostExecute(Object result) {
		int[] mArgs = (int[]) result;
		if (mArgs[0] != -1) {
			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			mIntent.setDataAndType(ApkProvider.getUri(mContext, mFile),
					"application/vnd.android.package-archive");
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			ShowOverNotification(
					android.R.drawable.stat_sys_download_done,
					fileName,
					mContext.getString(R.string.app_down_finish),
					mIntent, mArgs[1]);
			MobclickAgent.onEvent(mContext, "easy2");
			installApk();
			mHelper.setDownloadPath(appDownId, mFile.getAbsolutePath());
			if (mDownloadOb != null) {
				Message msg = mDownloadOb.obtainMessage();
				msg.what = DOWNLOAD_FINISH;
				msg.arg1 = (int) appDownId;
				mDownloadOb.sendMessage(msg);
			}
		} else {

			if (mDownloadOb != null) {
				Message msg = mDownloadOb.obtainMessage();
				msg.what = DOWNLOAD_FAILED;
				msg.arg1 = (int) appDownId;
				mDownloadOb.sendMessage(msg);
			}
			Intent mIntent = new Intent();
			ShowOverNotification(
					android.R.drawable.stat_sys_download_done,
					fileName,
					mContext.getString(R.string.app_down_failed),
					mIntent, mArgs[1]);
		}
		taskMap.remove(key);
		downloadList.remove(appDownId);
	}

	@Override
	protected void onPreExecute() {
		if (!downloadList.contains(appDownId)) {
			downloadList.add(appDownId);
			String cardStatus = Environment.getExternalStorageState();
			boolean cardFlag = cardStatus.equals(Environment.MEDIA_MOUNTED);
			if (cardFlag) {
				Toast.makeText(mContext, R.string.app_down_start, Toast.LENGTH_SHORT).show();
				if (mDownloadOb != null) {
					Message msg = mDownloadOb.obtainMessage();
					msg.what = DOWNLOAD_START;
					msg.arg1 = (int) appDownId;
					mDownloadOb.sendMessage(msg);
				}
			} else {
				cancel(this.isCancelled());
				downloadList.remove(appDownId);
				Toast.makeText(mContext, R.string.app_down_no_card, Toast.LENGTH_LONG).show();
			}
			super.onPreExecute();
		} else {
			// this app is already downloading into the same file
			cancel(false);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		Intent mIntent = new Intent();
		ShowNotification(
				android.R.drawable.stat_sys_download,
				fileName,
				mContext.getString(R.string.app_down_progress)
						+ values[0] + "%", mIntent, values[1]);
		super.onProgressUpdate(values);
	}

	protected void ShowNotification(int resId, String text1, String text2,
			Intent intent, int action) {
		nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		pendingIntent = PendingIntent.getActivity(mContext, 2, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		WorkService.channel(mContext);
		n = new Notification.Builder(mContext, WorkService.CHANNEL_ID).setSmallIcon(resId)
				.setTicker(text1).setWhen(System.currentTimeMillis()).setOngoing(true)
				.setContentTitle(text1).setContentText(text2).setContentIntent(pendingIntent).build();
		nm.notify(action, n);
	}

	protected void ShowOverNotification(int resId, String text1, String text2,
			Intent intent, int action) {
		nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		pendingIntent = PendingIntent.getActivity(mContext, 2, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		WorkService.channel(mContext);
		n = new Notification.Builder(mContext, WorkService.CHANNEL_ID).setSmallIcon(resId)
				.setTicker(text1).setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(text1).setContentText(text2).setContentIntent(pendingIntent).build();
		nm.notify(action, n);
	}

	protected void installApk() {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(ApkProvider.getUri(mContext, mFile),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mContext.startActivity(intent);
	}
}
