/*
 * Computes per-tag play time for one local day. A single big-data query sums playtime and counts
 * distinct users from userlogout, tagged through a left join on tag. Each result row becomes one
 * all-level insert into da_playtime_tag that carries the sum, the user count and their integer
 * average, placed behind a queued delete of that day's rows.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日在线时长(按标签)
 * */
public class UserDaPlaytime extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String hiveDbName, String sOffset) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, hiveDbName, sOffset);
		TimeUtil time = new TimeUtil();
		PreparedStatement insertPreStatement = null;
		Statement bigdataStatement = null;
		ResultSet bigdataResultSet = null;
		// Partitions from the day before to the day after are scanned, and the eventtime bounds
		// below cut the result down to exactly the local day in the given offset.
		String sTime1 = DateUtil.getFewDaysAgoString(day, -1);
		String sTime2 = DateUtil.getFewDaysAgoString(day, 1);
		long lTime1 = TimeUtil.strToTimestamp(day + " 00:00:00", sOffset);
		long lTime2 = TimeUtil.strToTimestamp(day + " 23:59:59", sOffset);
		// Normalization happens after the two timestamps are computed, so strToTimestamp receives
		// the raw offset string. The normalized form is used only in SQL text.
		sOffset = new BigDecimal(sOffset.trim()).toPlainString();
		try {
			bigdataStatement = getBigDataStatement(hiveDbName);
			bigdataResultSet = bigdataStatement
					.executeQuery("select t.tagvalue,sum(a.playtime),count(distinct a.userid) from userlogout a left join tag t on a.userid = t.id where a.dt >= '" + sTime1
							+ "' and a.dt<='" + sTime2 + "' and a.eventtime >=" + lTime1 + " and a.eventtime<=" + lTime2 + " group by t.tagvalue");
			insertPreStatement = getMysqlStatement("insert into da_playtime_tag (day,timezone,serverid,channelid,platformid,tagvalue,sumplaytime,useridnum,da_playtime) values (?," + sOffset
					+ ",?,?,?,?,?,?,?)");
			// The delete is queued first in the same batch, so rerunning a day replaces its
			// all-server rows instead of duplicating them.
			insertPreStatement.addBatch("delete from da_playtime_tag where day = '" + day
					+ "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + sOffset + "");
			// indexSet is pre-incremented to give parameters 1 to 8 and is reset to 0 after each
			// addBatch. Rows are dated by the run day.
			int indexSet = 0;
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while (bigdataResultSet.next()) {
				insertPreStatement.setTimestamp(++indexSet, ts);
				insertPreStatement.setString(++indexSet, "0");
				insertPreStatement.setString(++indexSet, "0");
				insertPreStatement.setString(++indexSet, "0");
				// 无标签的用户记为 Unknown
				insertPreStatement.setString(++indexSet, bigdataResultSet.getString(1) == null ? "Unknown" : bigdataResultSet.getString(1));
				insertPreStatement.setLong(++indexSet, bigdataResultSet.getLong(2));
				// 人数为0时按1计，避免除零
				int userNum = bigdataResultSet.getInt(3) == 0 ? 1 : bigdataResultSet.getInt(3);
				insertPreStatement.setInt(++indexSet, userNum);
				// This uses integer division, so a sum of 7250 over 3 users stores 2416. A zero
				// user count stores 1 in useridnum and the whole sum as the average.
				insertPreStatement.setLong(++indexSet, bigdataResultSet.getLong(2) / userNum);
				insertPreStatement.addBatch();
				indexSet = 0;
			}
			insertPreStatement.executeBatch();
			// The commit runs only after the whole batch succeeds. On failure, the finally block
			// still passes the statements and the result set to closeAllConnection.
			insertPreStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());
		} finally {
			closeAllConnection(insertPreStatement, bigdataStatement, bigdataResultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserDaPlaytime().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
