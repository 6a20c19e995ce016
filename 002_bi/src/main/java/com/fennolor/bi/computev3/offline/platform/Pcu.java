/*
 * Computes the peak concurrent online count per platform for one day and stores it in pcu with
 * server and channel fixed at 0. Online samples are grouped into five-minute slots; within a slot
 * the highest sample of each platform, channel and server is taken, these are summed per platform,
 * and the largest slot sum becomes the platform's value. Earlier platform-level rows for the day
 * and timezone are deleted in the same batch before the new rows are inserted.
 */
package com.fennolor.bi.computev3.offline.platform;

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
 * 计算平台并发数，对应平台维度
 */
public class Pcu extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * 计算并发数据
	 * @param day yyyy-MM-dd形式
	 */
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null;
		Statement statement = null;
		ResultSet rs = null;

		try{
			String timezoneValue = numericLiteral(timezone);
			// 以5分钟为一个时间片
			String quantum = " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('"+day+"', 'yyyy-MM-dd') + 150)/300) as quantum ";
			String dateCondition = " dt = '" +day+"' ";
			if(is_multi_timezone.equals("true")) {
				String oneDayAgoStr = DateUtil.getFewDaysAgoString(day, -1);
				String oneDayAfterStr = DateUtil.getFewDaysAgoString(day, 1);
				long startTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// Here the slot is taken from eventtime shifted by the timezone in hours; timezone
				// 8 adds 28800 seconds before rounding.
				quantum = " floor((eventtime- unix_timestamp('"+day+"','yyyy-MM-dd')+"+timezoneValue+"*3600+150)/300) as quantum ";
				dateCondition = " dt >= '" +oneDayAgoStr+"' and dt <= '"+oneDayAfterStr+"' " +
						"and eventtime >= " + startTimestamp + " and eventtime <= " + endTimestamp + " ";
			}
			
			statement = getBigDataStatement(statementId);
			// quantum < 288 keeps slots 0 to 287, one per five minutes of 24 hours, so samples
			// from 23:57:30 onward round into slot 288 and are dropped; taking max per server
			// first stops repeated samples in one slot from being summed twice.
			rs = statement.executeQuery(
					"select platform, " +
							"max(nums) " +
							"from (select platform,quantum,sum(onlinenum) as nums " +
							"from (select platform,channel,serverid,max(onlinenum) as onlinenum," +quantum+
							" from onlinenum where " + dateCondition +
							" group by platform,channel,serverid,quantum) as a " +
							"where a.quantum < 288 group by platform,quantum) a group by platform");
			
			ps = getMysqlStatement("insert into pcu (day,timezone,serverid,channelid,platformid,pcu) values (?,"+ timezoneValue +",0,0,?,?)");
			// Removes only platform-level rows (server and channel 0, platform not 0) for this day
			// and timezone before the inserts in the same batch.
			ps.addBatch("delete from pcu where day = '" + day + "' and timezone = "+ timezoneValue +" and serverid = 0 and channelid = 0 and platformid != 0");

			java.sql.Timestamp date = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				ps.setTimestamp(1, date);
				// Column 1 is the platform id and column 2 its peak.
				ps.setInt(2, rs.getInt(1));
				ps.setInt(3, rs.getInt(2));		
				ps.addBatch();
			}			
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally{
			closeAllConnection(ps, statement, rs);
		}		
	}
	
	/**
	 * Same numeric round-trip as elsewhere: " 8 " becomes "8", and non-numeric text throws.
	 */
	private static String numericLiteral(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new Pcu().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}	
}
