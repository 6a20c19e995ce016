/*
 * Counts distinct paying users in addcash per hour of one day and per user tag from the tag table,
 * and replaces that day's all-zero-dimension rows in realtime_addcash_user_tag_by_hour. Unlike the
 * 5-minute jobs, there is no running total, and a user who pays in several hours is counted in
 * each of them. The is_multi_timezone setting decides whether the hour is taken from eventtime
 * shifted by the timezone or straight from the logtime string.
 */
package com.fennolor.bi.computev3.cover_user_tag.all;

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
 * Writes distinct paying users per hour of the day and user tag; the counts are per
 * hour, not cumulative.
 */
public class UserRealTimeAddCashUserByHour extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String parameterDay, String bigStatementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", parameterDay, bigStatementId, timezone);
		timezone = numericTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			String quantum;
			String timeCondition;
			if (is_multi_timezone.equals("true")) {
				String beforeDay = DateUtil.getFewDaysAgoString(parameterDay, -1);
				String afterDay = DateUtil.getFewDaysAgoString(parameterDay, 1);
				// The first and last second of the day in the given timezone, from
				// TimeUtil.strToTimestamp; they narrow the wider dt range to one local day.
				long startTime = TimeUtil.strToTimestamp(parameterDay+" 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(parameterDay+" 23:59:59", timezone);
				// Formats eventtime as 'yyyy-MM-dd HH:mm:ss', adds timezone hours with hours_add,
				// and keeps characters 12-13, the hour; 23:10 with timezone 2 becomes hour 01.
				quantum = " substring(cast(hours_add(from_unixtime(a.eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String),12,2) as hour ";
				timeCondition = " a.dt >= '"+beforeDay+"' and a.dt <= '"+afterDay+"' and a.eventtime >= "+startTime+" and a.eventtime <= "+endTime + " ";
			} else {
				// Characters 12-13 of a 'yyyy-MM-dd HH:mm:ss' logtime are the hour, e.g. "14" from
				// a time of 14:05:00.
				quantum = " substring(a.logtime,12,2) as hour ";
				timeCondition = " a.dt = '"+parameterDay+"' ";
			}

			statement = getBigDataStatement(bigStatementId);

			// Groups on the alias hour and on t.tagvalue; the left join keeps payers with no tag
			// row, under a null tag.
			String sql = "select "+ quantum +", t.tagvalue, count(distinct a.userid) from addcash a left join tag t on a.userid = t.id "+
					"where "+ timeCondition +" group by hour, t.tagvalue";

			resultSet = statement.executeQuery(sql);
			
			String insertSQL = "insert into realtime_addcash_user_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values (?,"+timezone+",?,0,0,0,?,?)";
			preparedStatement = getMysqlStatement(insertSQL);
			// 先删除
			preparedStatement.addBatch("delete from realtime_addcash_user_tag_by_hour where day = '"+ parameterDay +"' "+
					"and timezone = "+ timezone +" and channelid = 0 and platformid = 0 and serverid = 0");
			Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(parameterDay).getTime());
			while (resultSet.next()) {
				preparedStatement.setTimestamp(1, dayTimestamp);
				// The hour text is read with getInt and bound to the hour column.
				preparedStatement.setInt(2, resultSet.getInt(1));
				// The tag is written as returned, so a null tag is stored as null, with no
				// placeholder label.
				preparedStatement.setString(3, resultSet.getString(2));
				preparedStatement.setInt(4, resultSet.getInt(3));
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Releases the statements and the result set on both the success path and the failure
			// path.
			closeAllConnection(preparedStatement, statement, resultSet);
		}
	}

	/**
	 * Checks that the trimmed value is numeric, throwing NumberFormatException if not, and returns
	 * the original string unchanged.
	 */
	private static String numericTimezone(String timezone) {
		new BigDecimal(timezone.trim());
		return timezone;
	}

	public static void main(String[] args) throws Exception {
		// Runs the job only for exactly three arguments with a day that DateUtil.getDay accepts.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserRealTimeAddCashUserByHour().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
