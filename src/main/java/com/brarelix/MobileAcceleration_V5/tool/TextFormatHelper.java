package com.brarelix.MobileAcceleration_V5.tool;

import android.content.res.Resources;

import com.brarelix.MobileAcceleration_V5.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextFormatHelper {

	public static String getRecordTime(long time, Resources res) {
		Date today = new Date();

		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);

		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		long todayms = (today.getTime() / 1000) * 1000;

		Date yestarday = new Date(todayms - 24L * 3600 * 1000);
		Date beforeday = new Date(todayms - 2L * 24 * 3600 * 1000);

		String result;

		if (time < beforeday.getTime()) {
			result = dateFormat.format(new Date(time));
		} else if (time < yestarday.getTime() && res != null) {
			result = res.getString(R.string.person_record_before);
		} else if (time < today.getTime() && res != null) {
			result = res.getString(R.string.person_record_yestarday);
		} else {
			if (res != null) {
				result = timeFormat.format(new Date(time));
			} else {
				result = dateFormat.format(new Date(time));
			}
		}
		return result;
	}

	public static String getRecordDua(long duration, Resources res) {
		String value = "";

		if (duration > 0) {
			if (duration < 60) {
				value = duration + "秒";
			} else if (duration < 3600) {
				long min = duration / 60;
				long lastSec = duration % 60;
				value = min + "分" + lastSec + "秒";
			} else {
				long hour = duration / 3600;
				long lastSec = duration % 3600;
				long min = lastSec / 60;
				long min_sec = lastSec % 60;
				value = hour + "小时" + min + "分" + min_sec + "秒";
			}
		} else {
			value = res.getString(R.string.person_record_not);
		}
		return value;
	}

}
