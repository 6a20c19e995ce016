package com.fennolor.bi.compute.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 七日留存
 * 
 */
public class RealTimeMacSevenLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_mac_seven_left";

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement maccreateStatement = null;
		PreparedStatement loginStatement = null;
		ResultSet maccreateResult = null;
		ResultSet loginResult = null;
		// Offset -6 means day 2024-01-08 gives cohort day 2024-01-02; the output row is keyed by
		// this cohort day, not by day.
		String createDay = DateUtil.getFewDaysAgoString(day, -6);// 注册日期
		// logday is compared in compact yyyyMMdd form, so dashes are removed.
		String logday = day.replaceAll("-", "");
		// Both queries use createDay, never day, for the cohort, so the cohort day and the
		// activity day stay six days apart.
		try {
			// Cohort size: devices with a createDay row on createDay and no earlier row in the
			// table, so a device re-registered later is not counted as new.
			maccreateStatement = getMysqlReadStatement(
					"select count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b "
							+ " on t.deviceid = b.deviceid and b.createDay < ? "
							+ "where t.createDay = ? and b.deviceid is null");
			// The first placeholder bounds the earlier rows to exclude, and the second selects the
			// cohort day. Both take createDay.
			maccreateStatement.setString(1, createDay);
			maccreateStatement.setString(2, createDay);
			maccreateResult = maccreateStatement.executeQuery();
			// Stays 0 if the query returns no row, which the zero guard below relies on.
			Integer maccreateNum = 0;
			while (maccreateResult.next()) {
				maccreateNum = maccreateResult.getInt(1);
			}
			StringBuilder builder = new StringBuilder();
			// Counts cohort devices active within day; join b keeps only cohort devices and join c
			// drops those created earlier, matching the cohort query's rule.
			builder.append("select count(distinct a.deviceid) from realtime_activeuser a force index(activeuser_mac_index) ");
			builder.append("left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? ");
			builder.append("left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? ");
			builder.append("where a.logday = ? ");
			builder.append("and b.deviceid is not null and c.deviceid is null");
			loginStatement = getMysqlReadStatement(builder.toString());
			// Bound in placeholder order: cohort day for b, earlier-than bound for c, compact
			// logday for a.
			loginStatement.setString(1, createDay);
			loginStatement.setString(2, createDay);
			loginStatement.setString(3, logday);
			loginResult = loginStatement.executeQuery();
			// Also stays 0 when no row comes back.
			Integer loginMacNum = 0;
			while (loginResult.next()) {
				loginMacNum = loginResult.getInt(1);
			}

			insertStatement = getMysqlStatement("insert into " + TABLE + " (day,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_seven_left) values (?,?,?,?,?,?,?)");
			insertStatement.setTimestamp(1, new Timestamp(DateUtil.getDay(createDay).getTime()));
			// "0" in server, channel and platform marks the all-server row. The delete below uses
			// the same values.
			insertStatement.setString(2, "0");
			insertStatement.setString(3, "0");
			insertStatement.setString(4, "0");
			insertStatement.setInt(5, maccreateNum);
			insertStatement.setInt(6, loginMacNum);
			// An empty cohort writes a rate of 0 instead of dividing by zero.
			if (maccreateNum == 0) {
				insertStatement.setFloat(7, 0);
			} else {
				// Example: 45 returning of 300 created gives 0.15, kept to four decimals.
				insertStatement.setFloat(7, ComputeUtil.retainFourDecimal((float) loginMacNum / maccreateNum));
			}
			// addBatch only queues the insert. It runs at executeBatch, after the delete has
			// already executed.
			insertStatement.addBatch();
			// The old row for this cohort day is deleted before the batched insert,
			// and both are committed together, so a rerun replaces the row instead of duplicating
			// it.
			PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and serverid = '0' and channelid = '0' and platformid = '0'");
			try {
				deleteStatement.setString(1, createDay);
				deleteStatement.executeUpdate();
			} finally {
				// deleteStatement is not handed to closeAllConnection, so this finally is its only
				// close.
				deleteStatement.close();
			}
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Runs whether or not the work succeeded.
			closeAllConnection(insertStatement, maccreateStatement, loginStatement, maccreateResult, loginResult);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly two arguments (day, statementId) and a day that
		// DateUtil can parse; otherwise it exits silently.
		if(args.length == 2 && DateUtil.getDay(args[0]) != null){
			new RealTimeMacSevenLeft().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
