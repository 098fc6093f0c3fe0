/*
 * Stand-in for the Umeng update SDK's listener (com.umeng.update.UmengUpdateListener).
 * Status codes: 0 has update, 1 no update, 2 only on Wi-Fi, 3 timeout.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
