/*
 * Finds installed apps whose package names appear in one of three string-array resources
 * (browsers, social, tools) and collects them as HisDetail entries tagged with a type. The
 * constructor loads the three arrays, and registOb sets the Handler to notify. refreshHisList
 * scans installed applications on a new thread, appends matches to mApps, and then posts
 * GET_APP_MESSAGE. Callers should read getHisList after that message arrives. clearData drops all
 * four references.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.brarelix.MobileAcceleration_V5.R;

import java.util.ArrayList;
import java.util.List;

public class WebSearchModel {
	/**
	 * Message `what` value posted to the registered Handler once a scan in refreshHisList
	 * finishes.
	 */
	public static final int GET_APP_MESSAGE = 10104;

	private Context mContext = null;
	private Handler mOb = null;

	private String[] mSocList;
	private String[] mBroList;
	private String[] mToolList;

	/**
	 * Shared between the scanning thread, which appends to it, and callers of getHisList, which
	 * receive this same list object.
	 */
	private ArrayList<HisDetail> mApps;

	public WebSearchModel(Context c) {
		this.mContext = c;
		mApps = new ArrayList<HisDetail>();

		mSocList = c.getResources().getStringArray(R.array.social_package);
		mBroList = c.getResources().getStringArray(R.array.browsers_package);
		mToolList = c.getResources().getStringArray(R.array.tools_package);
	}

	public void registOb(Handler o) {
		this.mOb = o;
	}

	public void clearData() {
		mApps = null;
		mBroList = null;
		mSocList = null;
		mToolList = null;
	}

	public List<HisDetail> getHisList() {
		return this.mApps;
	}

	/**
	 * Each call appends to mApps without emptying it first, so two calls list every matching app
	 * twice.
	 */
	public void refreshHisList() {
		new Thread() {
			@Override
			public void run() {
				PackageManager pm = mContext.getPackageManager();
				List<ApplicationInfo> packages = pm.getInstalledApplications(0);
				for (ApplicationInfo p : packages) {
					String pName = p.packageName;
					boolean isAdd = false;
					// 类型：0 浏览器，1 社交，2 工具
					for (String s : mBroList) {
						if (s.equals(pName)) {
							mApps.add(new HisDetail(p, 0));
							isAdd = true;
							break;
						}
					}
					if (isAdd) {
						continue;
					}

					for (String s : mSocList) {
						if (s.equals(pName)) {
							mApps.add(new HisDetail(p, 1));
							isAdd = true;
							break;
						}
					}
					if (isAdd) {
						continue;
					}

					for (String s : mToolList) {
						if (s.equals(pName)) {
							mApps.add(new HisDetail(p, 2));
							isAdd = true;
							break;
						}
					}
				}
				// Posted once per scan, even when no package matched.
				if (mOb != null) {
					mOb.sendEmptyMessage(GET_APP_MESSAGE);
				}
			}
		}.start();
	}

	public class HisDetail {
		public String mName;
		public String mPkgName;
		public int mType;
		public Drawable mIcon;

		/**
		 * Label and icon are loaded through the outer model's Context, so each entry costs a
		 * PackageManager lookup on the scanning thread.
		 */
		public HisDetail(ApplicationInfo info, int type) {
			PackageManager pm = mContext.getPackageManager();
			mName = info.loadLabel(pm).toString();
			mPkgName = info.packageName;
			mType = type;
			mIcon = info.loadIcon(pm);
		}
	}
}
