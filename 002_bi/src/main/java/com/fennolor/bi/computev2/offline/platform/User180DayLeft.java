/*
 * Computes 180-day retention per platform for one cohort date and writes it to the MySQL table
 * user_180day_left. selectAndInsertMysql derives a cohort date and an activity date from the given
 * day. It reads two per-platform counts from the big-data store into one map through ComputeUtil.
 * It then replaces that cohort's rows in one batch and commits. main runs a single computation
 * from command-line arguments.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 180天留存
 * 
 */
public class User180DayLeft extends SQLBase {
	/**
	 * Looked up by the name "calculate" rather than by class, so every retention job here logs
	 * through the same logger.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId,timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement mysqlStatement = null;
		Statement bigdataStatement = null;
		ResultSet userCreateResultSet = null;
		ResultSet loginUserResultSet = null;
		
		// A non-numeric timezone throws NumberFormatException before any query runs, and a value
		// like "1E1" becomes "10"; the result is spliced unquoted into every SQL string below.
		timezone = new BigDecimal(timezone).toPlainString();
		// The offset is one less than the period because both ends count: a cohort created on day
		// 1 is checked on day 180.
		String createDay = DateUtil.getFewDaysAgoString(day, -179);
		String activeDay = DateUtil.getFewDaysAgoString(day, 0);
		// Returning here skips every connection, so nothing is deleted or written for a cohort
		// date that fails isOpenedDate.
		if (!DateUtil.isOpenedDate(createDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			bigdataStatement = getBigDataStatement(statementId);
			userCreateResultSet = bigdataStatement
					.executeQuery("select platform,count(distinct userid) "
							+ "from totalusercreate where dt = '"
							+ createDay
							+ "' and timezone = "+timezone
							+ " and platform != 0 and serverid = 0 and channel = '0' "
							+ "group by platform");
			// Both ComputeUtil calls receive this map, and each of its values later becomes one
			// inserted row.
			Map<String, UserDayLeftBean> recordMap = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(userCreateResultSet, recordMap);
			
			// Running a new query on the same JDBC Statement closes its previous ResultSet, so the
			// creation counts must be consumed before this line. The left join filtered on
			// "b.userid is not null" keeps only cohort users also present in dayuseractive on
			// activeDay.
			loginUserResultSet = bigdataStatement
					.executeQuery("select a.platform, count(distinct a.userid) from "
							+ "(select distinct platform,userid from totalusercreate where dt = '"
							+ createDay
							+ "' and timezone = "+timezone
							+ " and platform!=0 and serverid=0 and channel='0') as a "
							+ " left join (select distinct userid from dayuseractive where dt = '"
							+ activeDay
							+ "' and timezone = "+timezone
							+ ") b on a.userid = b.userid "
							+ "where b.userid is not null group by a.platform");
			ComputeUtil.computeLeftLoginUserNum(loginUserResultSet, recordMap);
			
			mysqlStatement = getMysqlStatement("insert into user_180day_left "
					+ "(day,timezone,platformid,usercreatenum,loginusernum,leftnum) values (?," +timezone+",?,?,?,?)");
			// Queued ahead of the inserts so a rerun for the same date replaces rows instead of
			// duplicating them; with an empty map the batch holds only this delete.
			String deleteSql = "delete from user_180day_left where day = '"
					+ createDay + "' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'";
			mysqlStatement.addBatch(deleteSql);
			
			Timestamp createDate = new Timestamp(
					DateUtil.getDay(createDay).getTime());
			for (Map.Entry<String, UserDayLeftBean> entry : recordMap.entrySet()) {
				UserDayLeftBean bean = entry.getValue();
				mysqlStatement.setTimestamp(1, createDate);
				mysqlStatement.setString(2, bean.getId());
				mysqlStatement.setInt(3, bean.getUserCreateNum());
				mysqlStatement.setInt(4, bean.getLoginUserNum());
				mysqlStatement.setFloat(5, bean.getDayLeft());
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			// Commits explicitly; the delete and inserts become visible together only if the
			// connection is not in auto-commit mode.
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigdataStatement,
					userCreateResultSet, loginUserResultSet);
		}
	}

	/**
	 * Exactly three arguments, day, statementId and timezone, are expected; any other count, or a
	 * day that getDay returns null for, does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			String s = args[0];
			if (DateUtil.getDay(s) != null) {
				new User180DayLeft().selectAndInsertMysql(args[0], args[1],args[2]);
			}
		}
	}
}
