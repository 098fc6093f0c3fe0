/*
 * Stand-in for the Sina weibo SDK (com.weibo.net), a sign-in and posting service that is not
 * rebuilt here. It reaches no server: requests end with an error, never with a canned success.
 */
package com.weibo.net;

public class AccessToken {
	private final String token;
	private final String secret;
	private long expiresIn;

	public AccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public void setExpiresIn(String seconds) {
		expiresIn = seconds == null ? 0 : Long.parseLong(seconds);
	}

	public String getToken() {
		return token;
	}

	public long getExpiresIn() {
		return expiresIn;
	}
}
