/*
 * Counts distinct roleid values in realtime_rolecreate for a local day and stores that single
 * figure in realtime_rolecreate_num under the all-server ids for the given timezone.
 * selectAndInsertMysql chooses the day filter, reads the count, deletes the previous row for day
 * and timezone, inserts the new one and commits. main runs it from day, statementId and timezone
 * arguments.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时表
 * 新增角色数
 */
public class RealTimeNewRole extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_rolecreate_num";

	public RealTimeNewRole() {}

	/**
	 * 
	 * @param day
	 *            = "2015-01-10"
	 * @param statementId
	 * @throws Exception
	 */
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		day = new SimpleDateFormat("yyyy-MM-dd").format(DateUtil.getDay(day));
		// Throws NumberFormatException for a non-numeric timezone before it is spliced into SQL.
		new BigDecimal(timezone); // timezone is a numeric hour offset
		TimeUtil tu = new TimeUtil();
		PreparedStatement pstmt = null; // write
		PreparedStatement rstmt = null; // read
		ResultSet rs = null;

		try {
		String filterDaySql;
		// Multi-timezone mode reads logday values between the DateUtil -1 and +1 offsets and keeps
		// eventtimes from 00:00:00 to 23:59:59 local time via strToTimestamp. Otherwise only the
		// logday equal to the dash-free day, such as 20150110, is read.
		if (is_multi_timezone.equals("true")) {
			String sameDayBegin = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
			String sameDayEnd = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
			long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
			long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
			filterDaySql = " logday >=" + sameDayBegin + " and logday <=" + sameDayEnd + " and eventtime >="
					+ beginTimestamp + " and eventtime <=" + endTimestamp + " ";
		} else {
			String formattedDay = day.replaceAll("-", "");
			filterDaySql = " logday = " + formattedDay + " ";
		}
			// A role appearing in several rows is counted once.
			String selectSql = "select count(distinct roleid) from realtime_rolecreate where " + filterDaySql;

			rstmt = getMysqlReadStatement(selectSql);
			rs = rstmt.executeQuery();

			String insertSql = "insert into " + TABLE
					+ " (day,timezone,serverid,channelid,platformid,rolecreate_num)" + " values (?," + timezone
					+ ",?,?,?,?)";
			pstmt = getMysqlStatement(insertSql);

			String deleteSql = "delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone
					+ " and serverid = '0' and channelid = '0' and platformid = '0'";
			pstmt.execute(deleteSql);

			Timestamp dayTmp = new Timestamp(DateUtil.getDay(day).getTime());
			// The ungrouped count returns one row, so one row, possibly 0, is inserted; this table
			// has no time column.
			while (rs.next()) {
				pstmt.setTimestamp(1, dayTmp);
				pstmt.setString(2, "0");
				pstmt.setString(3, "0");
				pstmt.setString(4, "0");
				pstmt.setInt(5, rs.getInt(1));
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.getConnection().commit();

			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
		} finally {
			closeAllConnection(rstmt, pstmt, rs);
		}
	}
    
    /**
     * @param args
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception {
    	// Needs exactly day, statementId and timezone with a parseable day, otherwise it returns
    	// silently.
    	if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
        RealTimeNewRole rtnd = new RealTimeNewRole();
        rtnd.selectAndInsertMysql(args[0],args[1],args[2]);
    }

}
