package com.brarelix.MobileAcceleration_V5.tool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

public class RoateAdsHelper {

	public static final String Last_mark = "RoateAdsHelper";
	public static final String Flag_Act = "go install";

	private Activity mAct;
	private Context mContext;
	private boolean isPause;
	private float density;

	private String mMainServer = "";
	private String mMainWeb = "";
	private String fullViewStatus = null;
	
	private static FullAppPush mApp;

	private Handler mHandler = new Handler(Looper.myLooper()) {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:

				break;
			case 1:

				break;
			}
		}
	};

	public RoateAdsHelper(Context act) {

		mContext = act;
		MobclickAgent.updateOnlineConfig(mContext);
		WindowManager mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);
		density = dm.density;

	}

	public void setActivity(Activity act) {

		mAct = act;
	}

	public void setResume() {
		isPause = false;
		mHandler.sendEmptyMessage(0);
	}

	public void setPause() {
		isPause = true;
	}

	private static final String Mark_version = "pkg_version_control";
	private static final String Str_ctrl_pkg = "disapp";

	public static boolean checkControl(Context c) {
		PackageManager mPm = c.getPackageManager();
		PackageInfo mPi = null;
		try {
			mPi = mPm.getPackageInfo(c.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		String vName = mPi.versionName;
		String pkgMark = getPkgMark(c);
		String verString = MobclickAgent.getConfigParams(c, Mark_version);
		String appsString = MobclickAgent.getConfigParams(c, Str_ctrl_pkg);
		boolean ctrl = false;
		if (!TextUtils.isEmpty(verString) && !TextUtils.isEmpty(appsString)
				&& !TextUtils.isEmpty(pkgMark)) {
			if (verString.equals(vName) && appsString.contains(pkgMark)) {
				return ctrl;
			}
		} else {
			return ctrl;
		}
		return !ctrl;
	}

	public static final String Str_ads_icon = "ads_icon";
	public static final String Str_ads_name = "ads_name";
	public static final String Str_ads_book = "ads_book";

	public static final String Flag_install = "install pkg";

	public static void statBook(Activity mAct) {
	}

	private static String getPkgMark(Context c) {
		String umChannel = "pkg";
		ApplicationInfo appInfo;
		try {
			appInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(),
					PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				Object channelName = null;
				try {
					channelName = appInfo.metaData.get("UMENG_CHANNEL");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (channelName != null)
					umChannel = channelName.toString().toLowerCase();
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return umChannel;
	}

	private void getNetPic() {

		BitmapUtil.getBitmap(mApp.mIconUrl, mContext);
		BitmapUtil.getBitmap(mApp.mClose, mContext);
		BitmapUtil.getBitmap(mApp.mLabel, mContext);
		BitmapUtil.getBitmap(mApp.mCtUrl, mContext);
		BitmapUtil.getBitmap(mApp.mBgUrl, mContext);
		BitmapUtil.getBitmap(mApp.mEntry, mContext);
	}

	private class FullAppPush {
		int id;

		String mName;
		String mPkg;
		String mIconUrl;
		String mUrl;
		String mDownload;
		String mMark;
		String mClose;
		String mMessage;
		String mLabel;
		String mCtUrl;
		String mBgUrl;
		String mEntry;
	}
}
