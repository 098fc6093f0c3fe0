/*
 * Stand-in for the Tencent weibo SDK's OAuth bean (com.tencent.weibo.beans.OAuth), a sign-in
 * service that is not rebuilt here: it only carries the stored token and secret.
 */
package com.tencent.weibo.beans;

public class OAuth {
	private String oauth_token = "";
	private String oauth_token_secret = "";

	public void setOauth_token(String token) {
		oauth_token = token;
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public void setOauth_token_secret(String secret) {
		oauth_token_secret = secret;
	}

	public String getOauth_token_secret() {
		return oauth_token_secret;
	}
}
