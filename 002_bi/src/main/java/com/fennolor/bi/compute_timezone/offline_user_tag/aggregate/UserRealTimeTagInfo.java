/*
 * Tags each not-yet-tagged user seen in the day's login and logout events with the country of the
 * user's earliest IP that day, adding rows to the tag Hive partition for the day and timezone. It
 * follows the same flow as the device job. The partition is reset, users without a tag row from
 * mOpenDate through the day are queried, and their rows go out as multi-row inserts of up to 10000
 * rows.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.IpUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRealTimeTagInfo extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String dataTime, String nasId, String timezone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", dataTime, nasId, timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		
		ResultSet result = null;
		Statement statement = null;
		Statement insertStatement = null;
		
		// endDay and startDay only bound the dt partitions scanned, while the eventtime range,
		// computed in the given timezone, picks the day's events.
		String endDay = DateUtil.getFewDaysAgoString(dataTime, 1);
		String startDay  = DateUtil.getFewDaysAgoString(dataTime, - 1);
		long startTime = TimeUtil.strToTimestamp(dataTime + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(dataTime + " 23:59:59", timezone);
		
		try {
			
			statement = getBigDataStatement(nasId);
			insertStatement = getBigDataStatement(nasId);

			statement.execute("insert overwrite table tag partition(dt='" + dataTime + "',timezone="+timezone+") select id,tagvalue from tag where dt = '1970-01-01'");
			
			// first_value ordered by eventtime takes each user's earliest IP, and the left join
			// keeps only users with no tag row in the date range.
			result = statement.executeQuery("select distinct userid,userip from (" +
					"select userid,first_value(loginip) over (partition by userid order by eventtime) as userip from (" +
					"select eventtime, loginip, userid from userlogin where dt >= '"+startDay+"' and dt <= '"+endDay+"' and eventtime >= " + startTime + " and eventtime <= " + endTime + " union all " +
					"select eventtime, loginip, userid from userlogout where dt >= '"+startDay+"' and dt <= '"+endDay+"' and eventtime >= "+startTime+" and eventtime <= "+endTime+")" +
					"a)a left join (select id,tagvalue from tag where dt >= '"+mOpenDate+"' and dt <= '"+dataTime+"')b " +
					"on a.userid = b.id where b.id is null");
			
			StringBuffer buffer = new StringBuffer("insert into table tag partition(dt='" + dataTime + "',timezone="+timezone+") values ");
			int count = 0;
			while (result.next()) {
				// No id is skipped here; quotes in ids are handled by escapeLiteral instead.
				if(count++>0){
					buffer.append(",");
				}
				buffer.append("('").append(escapeLiteral(result.getString(1))).append("', '")
						.append(escapeLiteral(IpUtil.instance().getCountryByIp(result.getString(2)))).append("')");
				// The batch is sent and restarted at 10000 rows, so 25000 users go out as 10000,
				// 10000 and 5000.
				if (count == 10000) {
					insertStatement.execute(buffer.toString());
					count = 0;
					buffer = new StringBuffer("insert into table tag partition(dt='" + dataTime + "',timezone="+timezone+") values ");
				}
			}
			
			if (count > 0) {
				statement.execute(buffer.toString());
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(insertStatement, statement, result);
		}
	}

	/**
	 * Doubling backslashes first turns a\'b into a\\\'b, so the backslash added for the quote is
	 * not doubled again.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	

	/**
	 * 入参格式  yyyy-MM-dd clusterInfo timezone
	 */
	public static void main(String[] args) throws Exception {
		
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserRealTimeTagInfo().selectAndInsertMysql(args[0], args[1], args[2]);
		}
			
	}
}
