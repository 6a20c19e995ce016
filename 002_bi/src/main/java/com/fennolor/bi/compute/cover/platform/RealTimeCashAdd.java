/*
 * Sums recharge amounts for each platform and five-minute slot of the given day and rewrites them
 * in MySQL. ifornot_spark chooses between a variant split by tag value, joined with the tag table,
 * and a variant split by platform only. Inside each variant, ifornot_hshk chooses whether amounts
 * are scaled and rounded before summing. Each variant batches a delete of the day's platform rows,
 * then one insert per result row, and then executes and commits the batch.
 */
package com.fennolor.bi.compute.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算实时当日充值总金额详情
 */
public class RealTimeCashAdd extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	public void selectAndInsertMysql(String day,String statementId) throws Exception {
	  	LOGGER.info("start, day={}, statementId={}", day,statementId);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insertMysqlSt = null;
		Statement sqlS = null;
		ResultSet queryResultSet = null;
		try {
			sqlS = getBigDataStatement(statementId);
			if (ifornot_spark.equals("1")) {
				String timeComputeSql;
				// With ifornot_hshk set to "1", rows whose productid contains "hk" have cashadd
				// multiplied by 3.9 and the slot total is rounded; otherwise cashadd is summed as
				// stored.
				if (ifornot_hshk.equals("1")) {
					// floor(unix_timestamp/300)*300 moves each record to the start of its
					// five-minute slot, so a record at 10:07:42 falls into 10:05:00; tag rows
					// count only if they are dated from mOpenDate through the given day.
					timeComputeSql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute,"
									+ "platform,b.tagvalue,round(sum(if(productid like '%hk%', cashadd * 3.9, cashadd))) "
									+ "from addcash a inner join tag b on a.userid = b.id " + "where a.dt = '" + day + "' " + "and b.dt >= '" + mOpenDate + "' "
									+ "and b.dt <= '" + day + "' " + "group by fiveMinute,platform,b.tagvalue";
				} else {
					timeComputeSql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute,"
									+ "platform,b.tagvalue,sum(cashadd) "
									+ "from addcash a inner join tag b on a.userid = b.id " + "where a.dt = '" + day + "' " + "and b.dt >= '" + mOpenDate + "' "
									+ "and b.dt <= '" + day + "' " + "group by fiveMinute,platform,b.tagvalue";
				}

				queryResultSet = sqlS.executeQuery(timeComputeSql);

		 
				insertMysqlSt = getMysqlStatement("insert into realtime_cashadd " + "(day,time,serverid,channelid,platformid,tagvalue,cashadd) "
						+ "values (?,?,'0','0',?,?,?)");

				// Runs first in the batch, clearing this day's platform rows so each run rewrites
				// the whole day's slots.
				insertMysqlSt.addBatch("delete from realtime_cashadd where day = '" + day + "' " + "and serverid = '0' "
						+ "and channelid = '0' and platformid != '0'");

				Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());

				while (queryResultSet.next()) {
		 
					insertMysqlSt.setTimestamp(1, today);
					// from_unixtime gives "yyyy-MM-dd HH:mm:ss"; characters 11 to 15 keep "HH:mm"
					// as the slot label.
					insertMysqlSt.setString(2, queryResultSet.getString(1).substring(11, 16));
					insertMysqlSt.setString(3, queryResultSet.getString(2));
					insertMysqlSt.setString(4, queryResultSet.getString(3));
					// The summed amount in the fourth column is written as an int into cashadd.
					insertMysqlSt.setInt(5, queryResultSet.getInt(4));
					insertMysqlSt.addBatch();
				}
				insertMysqlSt.executeBatch();
				insertMysqlSt.getConnection().commit();
			} else {
				String timeComputeSql;
				if (ifornot_hshk.equals("1")) {
					// Same slotting and optional scaling, without the tag join, so the columns are
					// slot, platform and sum.
					timeComputeSql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute,"
							+ "platform,round(sum(if(productid like '%hk%', cashadd * 3.9, cashadd))) " + "from addcash where dt = '" + day + "' " + "group by fiveMinute,platform";
				} else {
					timeComputeSql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute,"
							+ "platform,sum(cashadd) " + "from addcash where dt = '" + day + "' " + "group by fiveMinute,platform";
				}

				queryResultSet = sqlS.executeQuery(timeComputeSql);

				insertMysqlSt = getMysqlStatement("insert into realtime_cashadd " + "(day,time,serverid,channelid,platformid,cashadd) "
						+ "values (?,?,'0','0',?,?)");

				insertMysqlSt.addBatch("delete from realtime_cashadd where day = '" + day + "' " + "and serverid = '0' "
						+ "and channelid = '0' and platformid != '0'");

				Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());

				while (queryResultSet.next()) {
		 
					insertMysqlSt.setTimestamp(1, today);
					// Same "HH:mm" extraction; the amount here sits in the third column.
					insertMysqlSt.setString(2, queryResultSet.getString(1).substring(11, 16));
					insertMysqlSt.setString(3, queryResultSet.getString(2));
					insertMysqlSt.setInt(4, queryResultSet.getInt(3));
					insertMysqlSt.addBatch();
				}
				insertMysqlSt.executeBatch();
				insertMysqlSt.getConnection().commit();
			}

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// 关闭连接
			closeAllConnection(insertMysqlSt, sqlS, queryResultSet);
		}

	}

	/**
	 * Runs only with exactly two arguments, a day accepted by DateUtil.getDay and a statement id;
	 * otherwise it returns silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 2) {
			if (DateUtil.getDay(args[0]) != null) {
				RealTimeCashAdd one = new RealTimeCashAdd();
				one.selectAndInsertMysql(args[0], args[1]);
			}
		}
	}
}
