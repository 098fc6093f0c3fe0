package com.brarelix.MobileAcceleration_V5.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpResponse;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Network checks and plain HTTP GETs. The JVM's standard proxy properties (http.proxyHost) are
 * honoured, so runs and tests can point the code's host names at this machine.
 */
public class HttpHelper {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Plain http only: the platform carries its own copies of httpclient's SSL classes, which
	 * httpclient 4.5's SSL set-up cannot use.
	 */
	public static HttpResponse processHttpRequest(HttpGet get) throws Exception {
		Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		return HttpClientBuilder.create().useSystemProperties()
				.setConnectionManager(new BasicHttpClientConnectionManager(schemes)).build().execute(get);
	}

	/** The body of a GET, or null when the request fails or does not answer 200. */
	public static String parserHttpResponseToString(String url) {
		try {
			HttpResponse response = processHttpRequest(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200)
				return null;
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
