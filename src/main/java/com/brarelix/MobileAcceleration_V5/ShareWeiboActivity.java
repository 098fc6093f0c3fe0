/*
 * Shares to Sina Weibo and Tencent (QQ) Weibo, posting the screenshot at
 * MainActivity.SCREENSHOT_PATH and, in one mode, a fixed message. onCreate calls initValues, which
 * reads Sina availability and a saved Sina token into a Weibo instance and loads the QQ OAuth
 * object from Tools. ShareSinaThread and QQShareThread do the network posts off the UI thread,
 * picking their behaviour from the mode constants at the end of the class. Sina results come back
 * through the AsyncWeiboRunner listener in upload, and QQ results come back as handler messages 1
 * and 3. AuthDialogListener saves a newly authorized Sina token and its absolute expiry time,
 * which initSinaWeiBo later reads back.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.tencent.weibo.api.T_API;
import com.tencent.weibo.beans.OAuth;
import com.weibo.net.AccessToken;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.DialogError;
import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

public class ShareWeiboActivity extends Activity {

    // sina
    public final static String SINA_APPKEY = "YOUR_SINA_APPKEY";
    public final static String SINA_APPSECRET = "YOUR_SINA_APPSECRET";
    public static String sinaCallBackUrl = "founderapp://ShareWeiboActivity";

    // qq
    public final static String QQ_APPKEY = "YOUR_QQ_APPKEY";
    public final static String QQ_APPSECRET = "YOUR_QQ_APPSECRET";

    // renren
    public final static String renren_APPID = "YOUR_RENREN_APPID";
    public final static String renren_APPKEY = "YOUR_RENREN_APPKEY";
    public final static String renren_APPSECRET = "YOUR_RENREN_APPSECRET";

    // sina
    protected Weibo sinaWeibo;
    protected String sinaAccessToken;
    protected String sinaAccessSecret;
    protected Boolean sinaAvailable;

    // qq
    public static final int GET_QQTOKEN = 0;
    protected OAuth qqSendOauth;
    /**
     * Built on the main thread, so QQShareThread can post 1 (success) or 3 (failure) from its
     * background thread and the toast is still shown on the UI thread; other codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // QQ发送成功
                Toast.makeText(ShareWeiboActivity.this, getString(R.string.share_sns_qq_ok), Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // QQ发送失败
               Toast.makeText(ShareWeiboActivity.this,
               getString(R.string.share_sns_qq_error), Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
            }
        };
    };

	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is attached to the window, so this
		// runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		super.onCreate(savedInstanceState);

		initValues();

	}

	private void initValues() {

		System.setProperty("weibo4j.oauth.consumerKey", SINA_APPKEY);
		System.setProperty("weibo4j.oauth.consumerSecret", SINA_APPSECRET);
		// Must be assigned before initSinaWeiBo runs, because that method unboxes this Boolean and
		// a null value would throw.
		sinaAvailable = Tools.isSinaAvailable(this);
		sinaWeibo = initSinaWeiBo();

		qqSendOauth = Tools.getQQOauth1(this);

	}

	/**
	 * Queues an asynchronous POST to statuses/upload.json and returns the still-empty rlt at once;
	 * the outcome is reported only through the listener, which shows a toast and may finish the
	 * activity depending on mode.
	 */
	private String upload(Weibo weibo, String source, String file,
			String status, String lon, String lat, int mode) throws WeiboException {

		WeiboParameters bundle = new WeiboParameters();
		Utility.setAuthorization(new Oauth2AccessTokenHeader());

		bundle.add("source", source);
		// Empty optional values are left out entirely, so a no-picture share sends only source and
		// status.
		if (!TextUtils.isEmpty(file))
			bundle.add("pic", file);
		bundle.add("status", status);
		if (!TextUtils.isEmpty(lon))
			bundle.add("lon", lon);
		if (!TextUtils.isEmpty(lat))
			bundle.add("lat", lat);

		String rlt = "";
		String url = Weibo.SERVER + "statuses/upload.json";
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
		weiboRunner.request(ShareWeiboActivity.this, url, bundle,
				"POST", new AsyncWeiboRunner.RequestListener() {
					@Override
					public void onComplete(String response) {
						// The listener callbacks are not assumed to run on the UI thread, so every
						// toast is posted through runOnUiThread.
						ShareWeiboActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ShareWeiboActivity.this,
										getString(R.string.share_sns_sina_ok),
										Toast.LENGTH_SHORT).show();
							}
						});
                        // Only the two SHAREMODE values close the activity after a successful Sina
                        // post; with BLOWSHAREMODE_WITH_PIC it stays open.
                        if(mode != BLOWSHAREMODE_WITH_PIC)
                            ShareWeiboActivity.this.finish();
					}

					@Override
					public void onIOException(IOException e) {
						ShareWeiboActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ShareWeiboActivity.this,
										getString(R.string.share_sns_sina_error),
										Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void onError(final WeiboException e) {
						ShareWeiboActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ShareWeiboActivity.this,
										getString(R.string.share_sns_sina_error),
										Toast.LENGTH_SHORT).show();
							}
						});
					}

				});
		return rlt;
	}

	/**
	 * Configures the shared Weibo instance and, if Sina is available and a token was saved,
	 * restores that token with the lifetime it has left.
	 */
	public Weibo initSinaWeiBo() {
		Weibo sinaWeibo = Weibo.getInstance();
		sinaWeibo.setupConsumerConfig(SINA_APPKEY, SINA_APPSECRET);
		
		sinaWeibo.setRedirectUrl("http://open.weibo.com/apps/" + SINA_APPKEY);
		
		// 设置 Access Token
		if (sinaAvailable) {
			sinaAccessToken = Tools.getSinaAccessToken(ShareWeiboActivity.this);
			if (!sinaAccessToken.equals("")) {
				AccessToken accessToken = new AccessToken(sinaAccessToken, SINA_APPSECRET);
				// The saved value is an absolute end time in milliseconds. For example, if it is
				// 7,200,000 ms ahead of now, tmp is 7200 seconds; with the default "0", tmp comes
				// out negative.
				String tmpNum = Tools.getSprStr(ShareWeiboActivity.this, "ShareWeibo_SINA_EXPIRES", "0");
				long endTimeInMillis = Long.valueOf(tmpNum);
				long now = new Date().getTime();
                int tmp = (int) ((endTimeInMillis - now) / 1000);
				accessToken.setExpiresIn("" + tmp);
				sinaWeibo.setAccessToken(accessToken);
			}
		}
		return sinaWeibo;
	}

	/**
	 * Creates its own Weibo reference through initSinaWeiBo on the thread that constructs it, so
	 * the token is re-read from storage for each share.
	 */
	class ShareSinaThread extends Thread {
		int mode;
		Weibo sinaWeibo;

		public ShareSinaThread(int mode) {
			this.mode = mode;
			sinaWeibo = initSinaWeiBo();
		}

		@Override
		public void run() {
			try {
				String msg = "";
                // Only BLOWSHAREMODE_WITH_PIC carries text; the other modes post an empty status.
                if(mode == BLOWSHAREMODE_WITH_PIC)
                    msg = getString(R.string.share_weibo_msg);
				// A byte count that differs from the character count means the text has non-ASCII
				// characters under the default charset; only then is it URL-encoded as UTF-8.
				if (msg.getBytes().length != msg.length())
					msg = URLEncoder.encode(msg, "UTF-8");

				File file = new File(MainActivity.SCREENSHOT_PATH);

				// A mode other than 0, 1 or 3 posts nothing.
				if (mode == SHAREMODE_NO_PIC) {
					upload(sinaWeibo, SINA_APPKEY, "", msg, "", "",mode);
				} else if (mode == SHAREMODE_WITH_PIC || mode == BLOWSHAREMODE_WITH_PIC) {
					upload(sinaWeibo, SINA_APPKEY, file.getAbsolutePath(),
							msg, "", "", mode);
				}
			} catch (Exception ex) {
				// Failures here are only printed; the user sees no toast for exceptions thrown
				// before the request is queued.
				ex.printStackTrace();
			}
		}

	}

	class QQShareThread extends Thread {
		int mode;

		public QQShareThread(int mode) {
			this.mode = mode;
		}

		@Override
		public void run() {

			// QQ posting only happens in BLOWSHAREMODE_WITH_PIC; the other two modes return
			// without contacting QQ.
			if (mode == SHAREMODE_NO_PIC || mode == SHAREMODE_WITH_PIC) {
				return;
			} else if (mode == BLOWSHAREMODE_WITH_PIC) {
				T_API qqApi = new T_API();
				try {
					String msg = getString(R.string.share_weibo_msg);
					// Runs synchronously on this thread; it reaches handler message 1 only if
					// add_pic returns without throwing.
					qqApi.add_pic(qqSendOauth, "json", msg,
							Tools.GetHostIp(), MainActivity.SCREENSHOT_PATH);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					handler.sendEmptyMessage(3);
					e.printStackTrace();
				}
			}
			super.run();
		}

	}

	/**
	 * Receives the Sina authorization dialog result, installs the token on sinaWeibo and saves the
	 * token plus its expiry for initSinaWeiBo to read later.
	 */
	class AuthDialogListener implements WeiboDialogListener {

		Handler handler;

		public AuthDialogListener(Handler handler) {
			this.handler = handler;
		}

		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");

			AccessToken accessToken = new AccessToken(token, SINA_APPSECRET);
			accessToken.setExpiresIn(expires_in);
			sinaWeibo.setAccessToken(accessToken);

			long now = new Date().getTime();
			// Turns the relative expires_in (in seconds) into an absolute millisecond timestamp.
			// For example, expires_in "3600" is stored as now + 3,600,000.
			String strtmp = "" + (Long.valueOf(expires_in) * 1000 + now);

			Tools.saveSprStr(ShareWeiboActivity.this,
					"ShareWeibo_SINA_EXPIRES", strtmp);
			Tools.saveSinaAccessToken(token, ShareWeiboActivity.this);
			// Signals the Handler passed to the constructor, not the activity's own QQ handler.
			handler.sendEmptyMessage(GET_QQTOKEN);
		}

		public void onCancel() {

		}

		/**
		 * Shown with the application context and the raw exception message.
		 */
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		@Override
		public void onError(DialogError e) {
			Toast.makeText(getApplicationContext(), getString(R.string.sns_oauth_error) + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}
    /**
     * Share modes read by both share threads and by upload; value 3 is the only one that both
     * posts a message and uses QQ.
     */
    public final static int SHAREMODE_NO_PIC = 0;
    public final static int SHAREMODE_WITH_PIC = 1;
    public final static int BLOWSHAREMODE_WITH_PIC = 3;

}
