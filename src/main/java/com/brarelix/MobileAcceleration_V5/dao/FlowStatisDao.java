/*
 * Stores daily network traffic in the SQLite file "flow.dat", in one table keyed by local date and
 * a type column. Type "0" holds the day's counters and "1" holds the shutdown counters.
 * insertOrUpdateDayFlow writes today's row for a type, the getters read or sum rows into [rx, tx]
 * arrays, and the delete methods prune the table. Every method opens the database, works inside a
 * transaction, and closes the database in finally, so a later call reopens it.
 */
package com.brarelix.MobileAcceleration_V5.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarelix.MobileAcceleration_V5.domain.FlowStatis;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存流量信息的数据库处理类
 */
public class FlowStatisDao extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "flow.dat";

	/**
	 * One helper is shared by all callers and is built with the context from the first getInstance
	 * call.
	 */
	private static FlowStatisDao instance = null;

	public synchronized static FlowStatisDao getInstance(Context ctx) {
		if (instance == null)
			instance = new FlowStatisDao(ctx);
		return instance;
	}

	private FlowStatisDao(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// time holds a date as text. The queries compare it with date('now','localtime'), which
		// yields YYYY-MM-DD, so comparisons follow that text order.
		String fsql = "create table flowMonth (id integer primary key autoincrement,time date not null ,flowrx integer ,flowtx integer, type integer)";
		db.execSQL(fsql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * <p>
	 * Discription:[删除不是今天的所有流量记录]
	 * </p>
	 */
	public void delOtherDayFlow() {
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();

			if (db != null) {
				db.beginTransaction();
				// This removes every earlier day's rows of both types and keeps only today's.
				String insertstr = "delete from flowMonth where time < date('now','localtime')";
				db.execSQL(insertstr);
				// 事务处理成功
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// endTransaction commits only if setTransactionSuccessful was reached; after an
				// exception the delete is rolled back.
				if (db != null)
					db.endTransaction();
				if (db != null)
					db.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * <p>
	 * Discription:[删除所有流量记录]
	 * </p>
	 */
	public void delAllFlow() {
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();

			if (db != null) {
				db.beginTransaction();
				String insertstr = "delete from flowMonth";
				db.execSQL(insertstr);
				// 事务处理成功
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null)
					db.endTransaction();
				if (db != null)
					db.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * <p>
	 * Discription:[取得当前日期的流量记录]
	 * </p>
	 */
	public long[] getCurDayFlow() {
		SQLiteDatabase db = null;
		Cursor curs = null;
		// This stays {0, 0} when today has no type-0 row or the query fails.
		long[] result = new long[] { 0, 0 };
		String sql = "select * from flowMonth where time = date('now','localtime') and type=?";

		try {
			db = getReadableDatabase();
			if (db != null) {
				db.beginTransaction();
				curs = db.rawQuery(sql, new String[] { "0" });
				// Each match overwrites the result, so the last row wins. insertOrUpdateDayFlow
				// keeps at most one row per date and type.
				while (curs.moveToNext()) {
					curs.getInt(0);
					curs.getString(1);
					long flowrx = curs.getLong(2);
					long flowtx = curs.getLong(3);
					curs.getInt(4);
					result[0] = flowrx;
					result[1] = flowtx;
				}
				// 事务处理成功
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null)
					db.endTransaction();
				if (curs != null)
					curs.close();
				if (db != null)
					db.close();
			} catch (Exception e2) {
			}
		}
		return result;
	}

	public List<FlowStatis> getOldFlowByTime(String datestart) {
		SQLiteDatabase db = null;
		Cursor curs = null;
		List<FlowStatis> flowStatiss = new ArrayList<FlowStatis>();
		long totalRx = 0;
		long totalTx = 0;
		// datestart is placed unquoted inside date(), so it must already be a valid SQL date
		// expression, such as a quoted literal. The rows run from that date through today.
		String sql = "select * from flowMonth where type=0 and time >= date(" + datestart + ") and time <= date('now','localtime')";
		Tools.LogD("getFlowByTime sql :" + sql + datestart);
		try {
			db = getWritableDatabase();
			if (db != null) {
				db.beginTransaction();
				curs = db.rawQuery(sql, null);
				while (curs.moveToNext()) {
					curs.getInt(0);
					String time = curs.getString(1);
					long flowrx = curs.getLong(2);
					long flowtx = curs.getLong(3);
					curs.getInt(4);

					FlowStatis flow = new FlowStatis();
					flow.setDate(time);
					// A day's used flow is received plus sent, so rx 300 and tx 200 give 500.
					flow.setUsedFlow(flowrx + flowtx);
					flowStatiss.add(flow);

					totalRx += flowrx;
					totalTx += flowtx;
					Tools.LogD("getOldFlowByTime totalRx :" + totalRx);
					Tools.LogD("getOldFlowByTime totalTx :" + totalTx);
				}
				// 事务处理成功
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null)
					db.endTransaction();
				if (curs != null)
					curs.close();
				if (db != null)
					db.close();
			} catch (Exception e2) {
			}
		}
		return flowStatiss;
	}

	public long[] getFlowByTime(String datestart) {
		// Within the SQL range, a row is summed only when startDay.isAfter returns true for that
		// row's date.
		Tools.MyDate startDay = new Tools.MyDate(datestart);
		SQLiteDatabase db = null;
		Cursor curs = null;
		long totalRx = 0;
		long totalTx = 0;
		long[] result = new long[] { 0, 0 };
		String sql = "select * from flowMonth where type=0 and time >= date(" + datestart + ") and time <= date('now','localtime')";
		try {
			db = getWritableDatabase();
			if (db != null) {
				db.beginTransaction();
				curs = db.rawQuery(sql, null);
				while (curs.moveToNext()) {
					curs.getInt(0);
					String time = curs.getString(1);
					Tools.MyDate date = new Tools.MyDate(time);
					if (startDay.isAfter(date)) {
						long flowrx = curs.getLong(2);
						long flowtx = curs.getLong(3);

						totalRx += flowrx;
						totalTx += flowtx;
					}
				}
				db.setTransactionSuccessful();
				// The totals are copied only after the loop finishes, so any exception leaves {0,
				// 0}.
				result[0] = totalRx;
				result[1] = totalTx;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null)
					db.endTransaction();
				if (curs != null)
					curs.close();
				if (db != null)
					db.close();
			} catch (Exception e2) {
			}
		}
		return result;
	}

	/**
	 * <p>
	 * Discription:[取得累计日期的流量记录]
	 * </p>
	 */
	public long[] getTotalOldFlow() {
		SQLiteDatabase db = null;
		Cursor curs = null;
		long totalRx = 0;
		long totalTx = 0;
		long[] result = new long[] { 0, 0 };
		// This sums all type-0 rows before today. Rows (100, 50) and (200, 70) give {300, 120}.
		String sql = "select * from flowMonth where time < date('now','localtime') and type=?";

		try {
			db = getWritableDatabase();
			if (db != null) {
				db.beginTransaction();
				curs = db.rawQuery(sql, new String[] { "0" });
				while (curs.moveToNext()) {
					curs.getInt(0);
					curs.getString(1);
					long flowrx = curs.getLong(2);
					long flowtx = curs.getLong(3);
					curs.getInt(4);

					totalRx += flowrx;
					totalTx += flowtx;
				}
				// 事务处理成功
				db.setTransactionSuccessful();
				result[0] = totalRx;
				result[1] = totalTx;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null)
					db.endTransaction();
				if (curs != null)
					curs.close();
				if (db != null)
					db.close();
			} catch (Exception e2) {
			}
		}
		return result;
	}

	/**
	 * <p>
	 * Discription:[获取关机流量]
	 * </p>
	 */
	public long[] getShutDownFlow() {
		SQLiteDatabase db = null;
		Cursor curs = null;
		long[] result = new long[] { 0, 0 };
		String sql = "select * from flowMonth where time = date('now','localtime') and type=?";

		try {
			db = getWritableDatabase();
			if (db != null) {
				db.beginTransaction();
				// Type "1" selects today's shutdown row. As in getCurDayFlow, the last match wins.
				curs = db.rawQuery(sql, new String[] { "1" });
				while (curs.moveToNext()) {
					curs.getInt(0);
					curs.getString(1);
					long flowrx = curs.getLong(2);
					long flowtx = curs.getLong(3);
					curs.getInt(4);
					result[0] = flowrx;
					result[1] = flowtx;
				}
				// 事务处理成功
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null)
					db.endTransaction();
				if (curs != null)
					curs.close();
				if (db != null)
					db.close();
			} catch (Exception e2) {
			}
		}
		return result;
	}

	/**
	 * <p>
	 * Discription:[插入或更新对应日期或关机流量数据]
	 * </p>
	 * 
	 * @param flowrx
	 * @param flowtx
	 * @param type 对应关机流量或日期流量{0:日期流量,1:关机流量}
	 */
	public void insertOrUpdateDayFlow(long flowrx, long flowtx, String type) {
		SQLiteDatabase db = null;
		Cursor curs = null;
		String sql = "select * from flowMonth where time = date('now','localtime') and type=?";

		try {
			db = getWritableDatabase();
			if (db != null) {
				db.beginTransaction();
				curs = db.rawQuery(sql, new String[] { type });
				// With no row for today and this type, one is inserted. Otherwise every matching
				// row is overwritten with the new counters, not added to them.
				if (curs.getCount() <= 0) {
					String insertstr = "insert into flowMonth(time,flowrx,flowtx,type) values(date('now','localtime'),?,?,?)";
					// type arrives as a string. The column's integer affinity stores numeric text
					// such as "0" as an integer, so the type=? lookups match it.
					db.execSQL(insertstr, new Object[] { flowrx, flowtx, type });
				} else {
					String updatestr = "update flowMonth set flowrx=?,flowtx=? where time = date('now','localtime') and type=?";
					db.execSQL(updatestr, new Object[] { flowrx, flowtx, type });
				}
				// 事务处理成功
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null)
					db.endTransaction();
				if (curs != null)
					curs.close();
				if (db != null)
					db.close();
			} catch (Exception e2) {
			}
		}
	}

}
