/*
 * Stores daily sent and received traffic totals in the SQLite table "data", with one row per
 * local-midnight timestamp. Every method first passes its time through getMonthDate, so any moment
 * of a day maps to that day's row. update and deleteDay write under DbLock. All methods share the
 * single connection that the constructor opens and closeDB closes.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brarelix.MobileAcceleration_V5.domain.FlowStatis;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataDBManager {

	private Object DbLock = new Object();
	private Context mContext;
	private DataDBHelper helper;

	private SQLiteDatabase db;

	/**
	 * Truncates to local midnight, or also to the 1st of the month when getWhole is set; the
	 * divide and multiply by 1000 drop stray milliseconds, so 15:42:10.250 on the 17th becomes
	 * 00:00:00.000 on the 17th (or on the 1st).
	 */
	private long getMonthDate(long day, boolean getWhole) {
		Date c = new Date(day);
		c.setHours(0);
		c.setMinutes(0);
		c.setSeconds(0);
		if (getWhole) {
			c.setDate(1);
		}
		return (c.getTime() / 1000) * 1000;
	}

	public DataDBManager(Context context) {
		this.mContext = context;
		helper = new DataDBHelper(mContext);
		db = helper.getWritableDatabase();
	}

	public void closeDB() {
		db.close();
	}

	public void update(long day, long tx, long rx) {
		synchronized (DbLock) {
			long date = getMonthDate(day, false);
			ContentValues cv = new ContentValues();
			cv.put("tx", tx);
			cv.put("rx", rx);
			// Replaces tx and rx rather than adding to them; only when no row matched is a new row
			// inserted with a null id.
			int r = db.update("data", cv, "day = ?",
					new String[] { date + "" });
			if (r <= 0) {
				db.beginTransaction();
				try {
					db.execSQL("INSERT INTO data"
							+ " VALUES(null, ?, ?, ?)", new Object[] { date,
							tx, rx });
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

		}

	}

	public void deleteDay(long day) {
		synchronized (DbLock) {
			db.delete("data", "day = ?",
					new String[] { getMonthDate(day, false) + "" });
		}
	}

	public long[] getDayFlow(long day) {
		long[] flows = new long[2];
		String sql = "select * from data"
				+ " where day = " + getMonthDate(day, false);
		Cursor c = db.rawQuery(sql, null);
		if ((c != null) && (c.moveToFirst())) {
			try {
				// Columns 2 and 3 are tx and rx, following id and day in the insert order; a
				// missing row or a failed read yields {0, 0}.
				flows[0] = c.getLong(2);
				flows[1] = c.getLong(3);
			} catch (Exception e) {
				flows[0] = 0;
				flows[1] = 0;
			} finally {
				c.close();
			}
		} else {
			if (c != null) {
				c.close();
			}
			flows[0] = 0;
			flows[1] = 0;
		}
		return flows;
	}

	public long getMonthFlow(long monthDay) {

		long setFlow = Tools.getSprLong(mContext, "Flow_User_Old_Used_Flow", 0);
		String sDate = Tools.getSprStr(mContext, "Flow_Month_Add_Day", "");
		Date setDay = new Date();
		// The preference is parsed as year-month-day split at its two dashes; if it is empty or
		// has no dash, setDay stays the current time, and a non-numeric part throws
		// NumberFormatException.
		if (!TextUtils.isEmpty(sDate)) {
			int y = sDate.indexOf('-');
			if (y > 0) {
				setDay.setYear(Integer.valueOf(sDate.substring(0, y)) - 1900);
				int m = sDate.indexOf('-', y + 1);
				if (m > y) {
					setDay.setMonth(Integer.valueOf(sDate.substring(y + 1, m)) - 1);
					setDay.setDate(Integer.valueOf(sDate.substring(m + 1, sDate.length())));
				}
			}
		}

		long fromDate = getMonthDate(monthDay, true);
		boolean addSet = false;
		// With a preset amount dated after the month start, counting begins at that date's
		// midnight and the preset is added; if no date is stored, that is today's midnight.
		if(setFlow > 0 && setDay.getTime() > fromDate){
			fromDate = getMonthDate(setDay.getTime(), false);
			addSet = true;
		}
		String sql = "select * from data"
				+ " where day >= " + fromDate;
		Cursor c = db.rawQuery(sql, null);
		long total = 0;
		if (addSet && setFlow > 0) {
			total += setFlow;
		}
		try {
			if ((c != null) && (c.moveToFirst())) {
				do {
					// Stops at the first row for monthDay's own day, so that row and any rows read
					// after it are not counted.
					if (getMonthDate(monthDay, false) == c.getLong(1)) {
						break;
					}
					total += c.getLong(2) + c.getLong(3);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			c.close();
		}
		return total;
	}

	public List<FlowStatis> getStatisFrom(long startDay) {
		String sql = "select * from data where day >= "
				+ getMonthDate(startDay, true);
		Cursor c = db.rawQuery(sql, null);
		long maxFlow = 0;
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd");
		List<FlowStatis> list = new ArrayList<FlowStatis>();
		Date today = new Date();
		dateFormat.format(today);
		try {
			while (c.moveToNext()) {
				long date = c.getLong(1);
				long flow = c.getLong(2) + c.getLong(3);
				if (flow > maxFlow) {
					maxFlow = flow;
				}
				FlowStatis fs = new FlowStatis();
				fs.setDate(dateFormat.format(new Date(date)));
				fs.setUsedFlow(flow);
				// Inserting at index 0 reverses the cursor order; each item is then given the
				// largest single-day total as a shared scale.
				list.add(0, fs);
			}
			for (FlowStatis s : list) {
				s.setMaxFlow(maxFlow);
			}
		} catch (Exception e) {
		} finally {
			c.close();
		}
		return list;
	}

}
