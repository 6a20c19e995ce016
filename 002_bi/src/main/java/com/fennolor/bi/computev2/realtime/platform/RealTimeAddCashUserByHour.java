/*
 * Counts distinct users with a cash add per platform and per hour of one local day, reading
 * realtime_addcash and writing realtime_addcash_user_by_hour. The query yields an hour label, a
 * platform and a count. RealTimeComputeUtil.getAddCashUserByHour turns these into a map keyed by
 * HourAndIdBean, whose hour and id fill the hour and platformid columns. Unlike the five-minute
 * classes, a user who adds cash in several hours is counted in each of those hours.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUserByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user_by_hour";
	
	@Override
	public void selectAndInsertMysql( String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// Throws NumberFormatException for a non-numeric timezone, which is spliced into the hour
		// expression and the SQL.
		timezone = requireNumericTimezone(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);

        PreparedStatement insertStmt = null;
        PreparedStatement prestat = null;
        ResultSet resultSet = null;
        
        try {
        	String whereString,hour;
        	long starttime,endtime;
			if(is_multi_timezone.equals("true")) {
				String lastDay =  DateUtil.getFewDaysAgoString(day, -1).replaceAll( "-", "");
				String nextDay =  DateUtil.getFewDaysAgoString(day, 1).replaceAll( "-", "");
				
				starttime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				endtime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				// Converts eventtime to a datetime and shifts it by (timezone-8) hours, so
				// timezone 8 leaves it unchanged. The first 13 characters, 'yyyy-MM-dd HH', are
				// kept as the hour label.
				hour = " left(date_add(FROM_UNIXTIME(eventtime),interval (("+timezone+"-8)*60) minute),13)as hour ";
				// Widens logday to D-1..D+1 because a local day can overlap adjacent partitions,
				// then trims to the local day by eventtime.
				whereString =" logday >="+lastDay+" and logday <="+nextDay+" and eventtime >="+starttime+" and eventtime <="+endtime+" ";
			}else {
				String logDay = day.replaceAll( "-", "");
				whereString = " logday = "+logDay+" ";
				// Single-zone mode takes the hour prefix directly from logtime, with no timezone
				// shift.
				hour = " left(logtime,13)as hour ";

			}

            StringBuilder selectMysqlSql = new StringBuilder()
                    .append("select ")
                    .append(hour)
                    .append(", platform,")
                    .append("count(distinct userid) ")
                    .append("from realtime_addcash where ")
                    .append(whereString)
                    .append(" group by hour,platform");
            prestat = getMysqlReadStatement(selectMysqlSql.toString());
            resultSet = prestat.executeQuery();
            // The day is passed with the result set; how the hour label becomes the integer hour
            // is decided inside RealTimeComputeUtil.
            Map<HourAndIdBean, Integer> addcashUserByHourMap = RealTimeComputeUtil.getAddCashUserByHour(resultSet, day);

            StringBuilder insertMysqlSql = new StringBuilder()
					.append("insert into ").append(TABLE)
					.append(" (day,timezone,hour,serverid,channelid,platformid,addcash_user) ")
					.append("values (?,").append(timezone).append(",?,'0','0',?,?)");
            insertStmt = getMysqlStatement(insertMysqlSql.toString());
            // Removes the day's non-zero platform rows for this timezone so a rerun replaces them.
            insertStmt.execute("delete from " + TABLE + " where day = '" + day + "' "
					+ "and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");

            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			Set<Map.Entry<HourAndIdBean, Integer>> entrySet = addcashUserByHourMap.entrySet();
			for (Map.Entry<HourAndIdBean, Integer> entry : entrySet) {
            	HourAndIdBean hourAndIdBean = entry.getKey();
				Integer integer = entry.getValue();
				insertStmt.setTimestamp(1, ts);
            	insertStmt.setInt(2, hourAndIdBean.getHour());
            	insertStmt.setString(3, hourAndIdBean.getId());
            	insertStmt.setInt(4, integer);
            	insertStmt.addBatch();
            }
            insertStmt.executeBatch();
            insertStmt.getConnection().commit();
        }  finally{
            closeAllConnection(prestat, insertStmt,resultSet);
        }
        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
	}
	
	/**
	 * Returns the timezone as given; the BigDecimal constructor rejects non-numeric text such as
	 * "8a" with NumberFormatException.
	 */
	private static String requireNumericTimezone(String timezone) {
		new BigDecimal(timezone);
		return timezone;
	}
	
	/**
	 * Needs exactly day, statementId and timezone, and a first argument for which DateUtil.getDay
	 * is non-null; otherwise it does nothing.
	 */
	public static void main(String[] args) throws Exception{
		//执行时传入参数，day/statementId/timeZone
		if(args.length == 3 && DateUtil.getDay(args[0]) != null ) {
			RealTimeAddCashUserByHour realTimeAddCashUserByHour = new RealTimeAddCashUserByHour();
			realTimeAddCashUserByHour.selectAndInsertMysql( args[0], args[1], args[2]);
		} 
	}
}
