package com.brarelix.MobileAcceleration_V5.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Pictures from the network, each kept as a local copy in the app's files (images/) so that it is
 * fetched once.
 */
public class BitmapUtil {

	private static File localFile(String url, Context context) {
		File dir = new File(context.getFilesDir(), "images");
		dir.mkdirs();
		return new File(dir, Integer.toHexString(url.hashCode()));
	}

	/** The local copy of url, or null when there is none. */
	public static Bitmap getLocalBitmap(String url, Context context) {
		if (TextUtils.isEmpty(url) || context == null)
			return null;
		File f = localFile(url, context);
		return f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
	}

	/** The local copy of url, else downloads and keeps it; null when neither works. */
	public static Bitmap getBitmap(String url, Context context) {
		Bitmap bmp = getLocalBitmap(url, context);
		if (bmp != null || TextUtils.isEmpty(url) || context == null)
			return bmp;
		File f = localFile(url, context);
		File part = new File(f.getPath() + ".part");
		try {
			HttpResponse response = HttpHelper.processHttpRequest(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200)
				return null;
			InputStream in = response.getEntity().getContent();
			FileOutputStream out = new FileOutputStream(part);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			out.close();
			in.close();
			bmp = BitmapFactory.decodeFile(part.getAbsolutePath());
			if (bmp != null)
				part.renameTo(f);
			else
				part.delete();
			return bmp;
		} catch (Exception e) {
			part.delete();
			return null;
		}
	}
}
