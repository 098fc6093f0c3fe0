/*
 * Stand-in for the Sina weibo SDK (com.weibo.net), a sign-in and posting service that is not
 * rebuilt here. It reaches no server: requests end with an error, never with a canned success.
 */
package com.weibo.net;

import android.content.Context;

import java.io.IOException;

public class AsyncWeiboRunner {
	private final Weibo weibo;

	public AsyncWeiboRunner(Weibo weibo) {
		this.weibo = weibo;
	}

	public void request(Context context, final String url, WeiboParameters params,
			String method, final RequestListener listener) {
		new Thread() {
			public void run() {
				if (weibo == null || weibo.getAccessToken() == null)
					listener.onError(new WeiboException("not signed in"));
				else
					listener.onIOException(new IOException("weibo service not available: " + url));
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onError(WeiboException e);
	}
}
