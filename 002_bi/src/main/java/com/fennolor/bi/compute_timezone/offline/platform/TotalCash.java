/*
 * Counts one timezone's cash additions for the given day per platform, add type and single amount,
 * along with each group's total. The results go to total_cash after that day's platform rows are
 * deleted, and one commit ends both steps.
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

public class TotalCash extends SQLBase{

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
		
		// For date D, dt runs from D-1 to D+1, and the eventtime bounds cut this down to D's local
		// day in the given timezone.
		String fromDay = DateUtil.getFewDaysAgoString(date, -1);
		String toDay = DateUtil.getFewDaysAgoString(date, 1);
		long startTime = TimeUtil.strToTimestamp(date + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(date + " 23:59:59", timezone);
        try {
        	selStmt = getBigDataStatement(statementId);
			rs = selStmt.executeQuery("select platform,addtype,cashadd,count(1),sum(cashadd) from addcash where " 
					+ "dt >= '" + fromDay + "' and dt <= '" + toDay + "' and eventtime >= " + startTime  + " and eventtime <= " + endTime + " group by addtype,cashadd,platform");
			insertStmt = getMysqlStatement("insert into total_cash (day,timezone,platformid,addtype,cash,cashcount,total_cash) values (?,?,?,?,?,?,?)");
			deleteStmt = insertStmt.getConnection().prepareStatement("delete from total_cash where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'");// 删除历史数据, 避免重复计算
			deleteStmt.setString(1, date);
			deleteStmt.setString(2, timezone);
			
			long curTime = DateUtil.getDay(date).getTime();
			Timestamp today = new Timestamp(curTime);
			
			// Each result row is one platform, add type and amount. Example: three additions of 30
			// under one add type and platform give cash 30, cashcount 3 and total_cash 90.
			while (rs.next()) {
				insertStmt.setTimestamp(1, today);
				insertStmt.setString(2, timezone);
				insertStmt.setString(3, rs.getString(1));
				insertStmt.setString(4, rs.getString(2));
				// cashadd and the count are read as int; only the sum is read as long.
				insertStmt.setInt(5, rs.getInt(3));
				insertStmt.setInt(6, rs.getInt(4));
				insertStmt.setLong(7, rs.getLong(5));
				insertStmt.addBatch();
			}
			// The delete comes after all rows are batched, so a failed query keeps the old rows;
			// the commit then ends the delete and the insert together.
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
		if(args.length == 3) {
			Date day = DateUtil.getDay(args[0]);
			if(day != null)  {
				TotalCash instance = new TotalCash();
				instance.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
