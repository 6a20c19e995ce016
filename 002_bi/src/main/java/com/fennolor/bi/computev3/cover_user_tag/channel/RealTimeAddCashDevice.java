/*
 * For one day, assigns each paying device in addcash to the 5-minute slot of its earliest payment
 * per channel and device tag, and turns those counts into running totals per channel and tag. It
 * replaces that day's per-channel rows in realtime_addcash_device_tag. The rows it writes have a
 * non-zero channelid, while the all-channel job writes channelid 0 to the same table. The
 * is_multi_timezone setting chooses between eventtime shifted by the timezone and the logtime
 * string as the slot source.
 */
package com.fennolor.bi.computev3.cover_user_tag.channel;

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
 * Writes the running total of distinct paying devices per 5-minute slot, channel and device tag
 * for one day.
 */
public class RealTimeAddCashDevice extends SQLBase {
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
			String logtimeColumn;
			String quantum;
			String timeCondition;
			if (is_multi_timezone.equals("true")) {
				String beforeDay = DateUtil.getFewDaysAgoString(parameterDay, -1);
				String afterDay = DateUtil.getFewDaysAgoString(parameterDay, 1);
				// The first and last second of the day in the given timezone, from
				// TimeUtil.strToTimestamp, which bound eventtime within the three-day dt range.
				long startTime = TimeUtil.strToTimestamp(parameterDay+" 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(parameterDay+" 23:59:59", timezone);
				logtimeColumn = " eventtime ";
				// Adds timezone hours in seconds before the 300-second bucketing; with timezone 1,
				// an event 900 seconds after the parsed day start falls in slot floor((900 + 3600)
				// / 300) = 15.
				quantum = " floor((eventtime- unix_timestamp('"+parameterDay+"','yyyy-MM-dd')+"+timezone+"*3600)/300) as quantum ";
				timeCondition = " a.dt >= '"+beforeDay+"' and a.dt <= '"+afterDay+"' and a.eventtime >= "+startTime+" and a.eventtime <= "+endTime;
			} else {
				logtimeColumn = " logtime ";
				// Seconds since the day's midnight over 300, floored; 02:00:00 gives 7200 / 300 =
				// slot 24.
				quantum = " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss') - unix_timestamp('"+parameterDay+"', 'yyyy-MM-dd'))/300) as quantum ";
				timeCondition = " a.dt = '"+parameterDay+"' ";
			}

			statement = getBigDataStatement(bigStatementId);

			// The min is taken per device, channel and tag, so a device that pays on two channels
			// counts once on each. The self-join also requires a.channel = b.channel, so each
			// channel has its own running total. Unlike the null-safe tag match, this plain
			// equality finds no partner for a null channel, so those rows are not written.
			String sql = "with ta as (select "+ quantum +", a.channel, tagvalue, count(distinct deviceid) as nums from "+
					"(select min("+ logtimeColumn +") as "+ logtimeColumn +", t.tagvalue, a.channel, a.deviceid from addcash a left join devicetag t on a.deviceid = t.id "+
					"where "+ timeCondition +" group by t.tagvalue,a.channel,a.deviceid)a group by quantum, a.channel, tagvalue) "+
					"select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum from ta a join ta b on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel "+
					"group by a.quantum, a.channel, a.tagvalue";

			resultSet = statement.executeQuery(sql);
			
			// Only serverid and platformid are fixed at 0; channelid is the third placeholder,
			// taken from the query's channel column.
			String insertSQL = "insert into realtime_addcash_device_tag (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device) values (?,"+timezone+",?,0,?,0,?,?)";
			preparedStatement = getMysqlStatement(insertSQL);
			// 先删除
			preparedStatement.addBatch("delete from realtime_addcash_device_tag where day = '" + parameterDay + "' and timezone = "+ timezone +" and channelid != 0 and platformid = 0 and serverid = 0");
			Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(parameterDay).getTime());
			while (resultSet.next()) {
				preparedStatement.setTimestamp(1, dayTimestamp);
				preparedStatement.setString(2, DateUtil.formatQuantum(resultSet.getLong(1)));
				// The channel is read with getInt and bound as the channelid.
				preparedStatement.setInt(3, resultSet.getInt(2));
				// A device with no devicetag match, or with a null tagvalue, is stored under
				// "Unknown".
				preparedStatement.setString(4, resultSet.getString(3) == null ? "Unknown" : resultSet.getString(3));
				preparedStatement.setInt(5, resultSet.getInt(4));
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Closes the statements and the result set whether or not the job failed.
			closeAllConnection(preparedStatement, statement, resultSet);
		}
	}

	/**
	 * Only validates that the trimmed text is numeric, throwing NumberFormatException otherwise;
	 * it returns the argument unchanged.
	 */
	private static String numericTimezone(String timezone) {
		new BigDecimal(timezone.trim());
		return timezone;
	}

	public static void main(String[] args) throws Exception {
		// Runs only when exactly three arguments are given and DateUtil.getDay accepts the first.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeAddCashDevice().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
