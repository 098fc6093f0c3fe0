/*
 * A bean with only getters and setters. The byte count and its text form are set separately, so
 * nothing here keeps them in step. akpFileSize holds the text form.
 */
package com.brarelix.MobileAcceleration_V5.domain;

/**
 * An .apk file found on storage: its path, its size in bytes and as text.
 */
public class ApkMessage {
	private String akpFileSize;
	private long fileSize;
	private String apkPath;

	public String getAkpFileSize() {
		return akpFileSize;
	}

	public void setAkpFileSize(String akpFileSize) {
		this.akpFileSize = akpFileSize;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}
}
