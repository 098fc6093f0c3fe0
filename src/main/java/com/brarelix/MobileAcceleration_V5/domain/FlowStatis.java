/*
 * A bean for one bar of a daily chart. It does no arithmetic itself, so the caller must give
 * maxFlow the same value for every day of one list.
 */
package com.brarelix.MobileAcceleration_V5.domain;

/**
 * One day of mobile data: the day ("MM.dd"), the bytes used and the largest day's bytes in the
 * same list, which scales the day's bar.
 */
public class FlowStatis {
	private String date;
	private long usedFlow;
	private long maxFlow;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getUsedFlow() {
		return usedFlow;
	}

	public void setUsedFlow(long usedFlow) {
		this.usedFlow = usedFlow;
	}

	public long getMaxFlow() {
		return maxFlow;
	}

	public void setMaxFlow(long maxFlow) {
		this.maxFlow = maxFlow;
	}
}
