/*
 * Stand-in for the Tencent weibo SDK's posting API (com.tencent.weibo.api.T_API), a service that
 * is not rebuilt here. It reaches no server: posting always fails.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;

public class T_API {
	public String add_pic(OAuth oauth, String format, String content, String clientip,
			String picpath) throws Exception {
		if (oauth == null || oauth.getOauth_token().length() == 0)
			throw new Exception("not signed in");
		throw new Exception("tencent weibo service not available");
	}
}
