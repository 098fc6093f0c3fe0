/*
 * Stand-in for the Sina weibo SDK (com.weibo.net), a sign-in and posting service that is not
 * rebuilt here. It reaches no server: requests end with an error, never with a canned success.
 */
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(DialogError e);

	void onCancel();
}
