/*
 * Measures how many users in the payuser cohort created on startday
 * (DateUtil.getFewDaysAgoString(day, -6)) show activity in realtime_activeuser on day. One read
 * counts the cohort (beforenum), a second counts cohort members active on day (afternum), and
 * their ratio replaces the single aggregate row in firstpay_user_seven_left dated by startday.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeFirstPaySevenLeft extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("manager");
	private static final String TABLE = "firstpay_user_seven_left";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);
		checkTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pst =null;
		PreparedStatement pst1 =null;
		PreparedStatement pst2 =null;
		
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		// Offset -6 picks the cohort day; both queries and the written row use it, while only
		// activity is read for day.
		String startday = DateUtil.getFewDaysAgoString(day, -6);
		
		try {
			
			String del;
			// A null is_multi_timezone falls to the single-partition branch; otherwise logday
			// offsets -1 to 1 are read and cut to the local day's eventtime range.
			if("true".equals(is_multi_timezone)){
				String logday1 = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String logday2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				del = " a.logday >="+logday1+" and a.logday <="+logday2+" and a.eventtime >="+start+" and a.eventtime <="+end+" ";
			}else{
				String logday = day.replaceAll("-", "");
				del = " a.logday = "+logday+" ";
			}
			
			
			//留存分母
			String sql1 = "select count(distinct userid) from "
					+ "payuser where createday = '"+startday+"' and timezone = "+timezone+" and serverid=0 and platform=0 and channel ='0'";
			pst1 = getMysqlReadStatement(sql1);
			rs1 = pst1.executeQuery();
			Integer beforenum = 0;
			// The aggregate count yields one row; if none arrives, beforenum keeps 0.
			while (rs1.next()) {
				beforenum = rs1.getInt(1);
			}
			//留存分子
			String sql2 = "select count(distinct a.userid) from "
					+ "(select distinct userid from realtime_activeuser a where "+del+") a inner join "
					+ "(select distinct userid from payuser where createday = '"+startday+"' and timezone = "+timezone+" and serverid=0 and platform=0 and channel ='0')b "
					+ "on a.userid = b.userid";
			// Joining distinct active userids to the same cohort query bounds afternum by
			// beforenum.
			pst2 = getMysqlReadStatement(sql2);
			rs2 = pst2.executeQuery();
			Integer afternum = 0;
			while (rs2.next()) {
				afternum = rs2.getInt(1);
			}
			
			pst = getMysqlStatement("insert into "
					+ "firstpay_user_seven_left (day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_seven_left) "
					+ "values (?,"+timezone+",?,?,?,?,?,?)");
			// Removes the previous row for the cohort day and timezone so the batch below leaves
			// exactly one.
			pst.execute("delete from "
					+ "firstpay_user_seven_left where day = '"+startday+"' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"");
			Timestamp day_stamp = new java.sql.Timestamp(DateUtil.getDay(startday).getTime());
			pst.setTimestamp(1, day_stamp);
			pst.setString(2, "0");
			pst.setString(3, "0");
			pst.setString(4, "0");
			pst.setInt(5, beforenum);
			pst.setInt(6, afternum);
			
			// A zero cohort stores 0 rather than dividing; with afternum 2 and beforenum 5, 0.4
			// goes through ComputeUtil.retainFourDecimal.
			if(beforenum == 0){
				pst.setFloat(7, 0f);
			}else{
				pst.setFloat(7, ComputeUtil.retainFourDecimal(((float)afternum)/((float)beforenum)));
			}
			
			pst.addBatch();

			pst.executeBatch();
			pst.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(pst, pst1, pst2, rs1, rs2);
		}
	
	}
	
	/**
	 * Only an optionally signed whole or decimal number passes, because the value is concatenated
	 * into queries.
	 */
	private static void checkTimezone(String timezone) {
		if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
	}

	/**
	 * Needs exactly day, statementId and timezone, with a day that DateUtil.getDay parses;
	 * otherwise it exits silently.
	 */
	public static void main(String[] args) throws Exception {
		if ((args.length) == 3 && (DateUtil.getDay(args[0]) != null))
			new RealTimeFirstPaySevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
