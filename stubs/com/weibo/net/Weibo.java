/*
 * Stand-in for the Sina weibo SDK (com.weibo.net), a sign-in and posting service that is not
 * rebuilt here. It reaches no server: requests end with an error, never with a canned success.
 */
package com.weibo.net;

public class Weibo {
	public static final String SERVER = "https://api.weibo.com/2/";
	private static Weibo instance;
	private String appKey;
	private String appSecret;
	private String redirectUrl;
	private AccessToken accessToken;

	public static synchronized Weibo getInstance() {
		if (instance == null)
			instance = new Weibo();
		return instance;
	}

	public void setupConsumerConfig(String key, String secret) {
		appKey = key;
		appSecret = secret;
	}

	public void setRedirectUrl(String url) {
		redirectUrl = url;
	}

	public void setAccessToken(AccessToken token) {
		accessToken = token;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
