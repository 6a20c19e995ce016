/*
 * Sums and counts one timezone's cash additions for the given day, per platform and third-party
 * pay channel, and writes the results to thirdpay_total_cash. Channels that are empty, '0' or null
 * are skipped. The day's platform rows are deleted and the new batch is inserted on one connection
 * before a single commit, so rerunning a day replaces its rows.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdPayTotalCash extends SQLBase{
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String date, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement insertStmt = null;
		PreparedStatement deleteStmt = null;
		Statement selStmt = null;
		ResultSet rs = null;
		// The dt range covers one day on each side of date, and the eventtime bounds then keep
		// only date's local day in the given timezone.
		String fromDay = DateUtil.getFewDaysAgoString(date, -1);
		String toDay = DateUtil.getFewDaysAgoString(date, 1);
		long startTime = TimeUtil.strToTimestamp(date + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(date + " 23:59:59", timezone);
		try {
			selStmt = getBigDataStatement(statementId);
			rs = selStmt.executeQuery("select platform, thirdpay_channel, sum(cashadd),count(1) from addcash where " 
					+ "dt >= '" + fromDay + "' and dt <= '" + toDay + "' and eventtime >=" + startTime + " and eventtime<=" + endTime +  " and  thirdpay_channel !='' and thirdpay_channel !='0' and thirdpay_channel is not null group by platform, thirdpay_channel");
			
			insertStmt = getMysqlStatement("insert into thirdpay_total_cash (day,timezone,platformid,thirdpayid,total_cash,cash_count) values (?,?,?,?,?,?)");
			deleteStmt = insertStmt.getConnection().prepareStatement("delete from thirdpay_total_cash where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'");// 删除历史数据, 避免重复计算
			deleteStmt.setString(1, date);
			deleteStmt.setString(2, timezone);
			
			// The stored day is date itself, which is the same key the delete uses.
			long curTime = DateUtil.getDay(date).getTime();
			Timestamp today = new Timestamp(curTime);
			
			while (rs.next()) {
				insertStmt.setTimestamp(1, today);
				insertStmt.setString(2, timezone);
				insertStmt.setString(3, rs.getString(1));
				insertStmt.setString(4, rs.getString(2));
				// Column 3 is sum(cashadd) and column 4 is the row count; both are read as long.
				insertStmt.setLong(5, rs.getLong(3));
				insertStmt.setLong(6, rs.getLong(4));
				insertStmt.addBatch();
			}
			// The delete runs only after the result set is fully batched, so a failing query
			// leaves the old rows in place; the commit then ends the delete and the insert
			// together.
			deleteStmt.executeUpdate();
			insertStmt.executeBatch();
			insertStmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			try {
				if (deleteStmt != null) {
					deleteStmt.close();
				}
			} finally {
				closeAllConnection(insertStmt, selStmt, rs);
			}
		}	
	}
	
	/**
	 * Needs date, statementId and timezone; any other argument count, or a null from
	 * DateUtil.getDay, ends without doing any work.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3){
			Date day = DateUtil.getDay(args[0]);
			if(day != null){
				ThirdPayTotalCash instance = new ThirdPayTotalCash();
				instance.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
