/*
 * Holds an app's three sizes and sums them when setTotalsize is called.
 */
package com.brarelix.MobileAcceleration_V5.domain;

/**
 * An installed app's sizes in bytes, as the package manager reports them; totalsize stays -1
 * until they have been read.
 */
public class AppSize {
	private long cachesize;
	private long datasize;
	private long codesize;
	private long totalsize = -1;

	public void setCachesize(long cachesize) {
		this.cachesize = cachesize;
	}

	public void setDatasize(long datasize) {
		this.datasize = datasize;
	}

	public void setCodesize(long codesize) {
		this.codesize = codesize;
	}

	/**
	 * Sums the sizes as last set, so call it after all three setters. For example, cache 1000,
	 * data 2000 and code 5000 give 8000.
	 */
	public void setTotalsize() {
		this.totalsize = cachesize + datasize + codesize;
	}

	public long getTotalsize() {
		return totalsize;
	}
}
