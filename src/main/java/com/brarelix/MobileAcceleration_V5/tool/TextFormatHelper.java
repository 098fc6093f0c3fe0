package com.brarelix.MobileAcceleration_V5.tool;

import android.content.res.Resources;

import com.brarelix.MobileAcceleration_V5.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextFormatHelper {

	public static String getRecordTime(long rt, Resources res) {
		Date today = new Date();

		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);

		SimpleDateFormat sm1 = new SimpleDateFormat("MM-dd HH:mm");
		SimpleDateFormat sm2 = new SimpleDateFormat("HH:mm");

		long todayms = (today.getTime() / 1000) * 1000;

		Date yestarday = new Date(todayms - 24L * 3600 * 1000);
		Date beforeday = new Date(todayms - 2L * 24 * 3600 * 1000);

		String result;

		if (rt < beforeday.getTime()) {
			result = sm1.format(new Date(rt));
		} else if (rt < yestarday.getTime() && res != null) {
			result = res.getString(R.string.person_record_before);
		} else if (rt < today.getTime() && res != null) {
			result = res.getString(R.string.person_record_yestarday);
		} else {
			if (res != null) {
				result = sm2.format(new Date(rt));
			} else {
				result = sm1.format(new Date(rt));
			}
		}
		return result;
	}

	public static String getRecordDua(long rd, Resources res) {
		String value = "";

		if (rd > 0) {
			if (rd < 60) {
				value = rd + "秒";
			} else if (rd < 3600) {
				long min = rd / 60;
				long lastSec = rd % 60;
				value = min + "分" + lastSec + "秒";
			} else {
				long hour = rd / 3600;
				long lastSec = rd % 3600;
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
