/*
 * Counts a day's payments per product and price for one timezone, and stores purchase count,
 * distinct payers and total amount in addcash_statistics under the zero server, channel and
 * platform. Unlike the other jobs it always selects by eventtime within day's local bounds in tz,
 * over the dt partitions from startDay to endDay. The old rows for the day and timezone are queued
 * as a delete at the head of the insert batch and committed together with it.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.HiveUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>描述：</b> 充值档位表 <br>
 *
 */
public class AddcashStatistics extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementKey, String tz) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementKey, tz);
		TimeUtil tu = new TimeUtil();
		PreparedStatement psStatement = null;
		Statement statement = null;
		ResultSet rs = null;

		String startDay = DateUtil.getFewDaysAgoString(day, -1);
		String endDay = DateUtil.getFewDaysAgoString(day, 1);
		long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", tz);
		long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", tz);

		try {
			statement = getBigDataStatement(statementKey);
			// addcash 表有 quantity 字段时按数量求和，否则按记录数计
			String counqtParam = "count(*)";
			// The database name is the second space-separated token of use_database, so a value
			// with no space throws here; when addcash has a quantity column, an order of quantity
			// 3 adds 3 to times instead of 1.
			if (new HiveUtil().judgeHiveMeta(use_database.split(" ")[1], "addcash", "quantity")) {
				counqtParam = "sum(quantity)";
			}

			// One row per distinct productid and cashadd pair, ordered by productid then cashadd.
			rs = statement.executeQuery("select productid, cashadd, " + counqtParam
					+ ", count(distinct userid), sum(cashadd) from addcash where dt >= '" + startDay + "' and dt<='"
					+ endDay + "' and eventtime >=" + startTime + " and eventtime<=" + endTime
					+ " group by productid, cashadd order by productid, cashadd");
			psStatement = getMysqlStatement("insert into addcash_statistics "
					+ "(day,timezone,serverid,channelid,platformid,productid,cashadd,times,usernum,totalcash) "
					+ "values (?," + tz + ",?,?,?,?,?,?,?,?)");
			psStatement.addBatch("delete from addcash_statistics where day = '" + day
					+ "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + tz);
			Timestamp daytamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				psStatement.setTimestamp(1, daytamp);
				psStatement.setString(2, "0");
				psStatement.setString(3, "0");
				psStatement.setString(4, "0");
				psStatement.setString(5, rs.getString(1));
				psStatement.setInt(6, rs.getInt(2));
				psStatement.setInt(7, rs.getInt(3));
				psStatement.setInt(8, rs.getInt(4));
				psStatement.setInt(9, rs.getInt(5));
				psStatement.addBatch();
			}

			psStatement.executeBatch();
			psStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
		} finally {
			closeAllConnection(psStatement, statement, rs);
		}

	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3
				|| DateUtil.getDay(args[0]) == null) {
			return;
		}

		new AddcashStatistics().selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
