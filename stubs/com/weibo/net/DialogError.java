/*
 * Stand-in for the Sina weibo SDK (com.weibo.net), a sign-in and posting service that is not
 * rebuilt here. It reaches no server: requests end with an error, never with a canned success.
 */
package com.weibo.net;

public class DialogError extends Throwable {
	public DialogError(String msg) {
		super(msg);
	}
}
