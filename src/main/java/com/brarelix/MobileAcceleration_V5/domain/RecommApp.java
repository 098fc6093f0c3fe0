/*
 * A bean for one catalogue entry. The private fields go through getters and setters, while the
 * public fields are read and written directly. Size and download count are kept as text, not
 * numbers.
 */
package com.brarelix.MobileAcceleration_V5.domain;

import java.util.List;

/**
 * One recommended app from the catalogue server.
 */
public class RecommApp {
	private String appName;
	private String appSize;
	private String desc;
	private String apkUrl;
	private String iconUrl;
	private String appVersion;
	/**
	 * Holds screenshot image URLs. Both the getter and the setter pass this same list reference,
	 * not a copy, so changes to it are seen by every holder.
	 */
	private List<String> tumbImgs;

	public String downTimes;
	public long id;
	public String topUrl;
	public boolean suggested;
	public int grade;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public List<String> getTumbImgs() {
		return tumbImgs;
	}

	public void setTumbImgs(List<String> tumbImgs) {
		this.tumbImgs = tumbImgs;
	}
}
