/*
 * Builds, for one day and timezone, a running total of distinct active devices per 5-minute slot,
 * channel and device tag, and replaces that day's channel rows in realtime_dad_tag with it. One
 * query on the big-data statement does the slotting and the cumulative sum. Each result row is
 * then bound into a MySQL insert batch that also carries the delete, and the batch is committed
 * once. The timezone is checked as numeric first because it is pasted into both SQL texts.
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
 * Writes the cumulative count of distinct active devices per 5-minute slot, channel and device
 * tag for one day.
 */
public class RealTimeDad extends SQLBase {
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
			String leftTableSql = "";
			String removeWhere = "";
			// When adid_deviceid_num is set, devices listed in remove_deviceid_kudu (devicetype 1,
			// dt from mOpenDate on) are dropped: the left join finds them, and the is-null filter
			// discards every matched row.
			if (null != adid_deviceid_num) {
				leftTableSql = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '"+mOpenDate+"' and c.devicetype = 1 ";
				removeWhere = " and c.deviceid is null ";
			}

			String deviceTagColumn = "id";

			statement = getBigDataStatement(bigStatementId);

			// Each device is placed once per channel and tag, at its earliest logtime of the day,
			// so summing slot counts gives distinct devices seen so far. Slot = floor(seconds
			// since day start / 300): 00:12:30 is 750 s, which is slot 2. The self-join sums every
			// slot up to and including the current one, matching null tags with <=>. With 5
			// devices in slot 0 and 3 in slot 2, cum is 5 and then 8, and slot 1 gets no row.
			String sql = "with ta as (select floor((unix_timestamp(logtime)-unix_timestamp('"+parameterDay+"','yyyy-MM-dd'))/300) as quantum,channel,tagvalue,count(distinct deviceid) as nums " +
					"from (select min(logtime) as logtime, channel, b.tagvalue, a.deviceid from dayuseractive a " +
					"inner join (select "+ deviceTagColumn +",tagvalue from devicetag where dt >= '"+ mOpenDate +"' and dt <= '"+ parameterDay +"') as b on a.deviceid = b."+ deviceTagColumn + leftTableSql +
					" where a.dt = '"+ parameterDay +"' and a.timezone = "+ timezone + removeWhere +
					" group by channel, b.tagvalue, a.deviceid) a group by quantum, channel, tagvalue) select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum from ta a " +
					"join ta b on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel group by a.quantum, a.channel, a.tagvalue";

			resultSet = statement.executeQuery(sql);
			
			String insertSQL = "insert into realtime_dad_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,dad) values (?,"+timezone+",?,0,?,0,?,?)";
			// The delete is queued as a batch entry before any insert row. It covers only channel
			// rows (channelid != 0) of this day and timezone, so a rerun replaces them and leaves
			// channel 0 rows alone.
			preparedStatement = getMysqlStatement(insertSQL);
			// 先删除
			preparedStatement.addBatch("delete from realtime_dad_tag where day = '" + parameterDay + 
					"' and timezone = "+ timezone +" and channelid != 0 and platformid = 0 and serverid = 0");
			Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(parameterDay).getTime());
			while (resultSet.next()) {
				preparedStatement.setTimestamp(1, dayTimestamp);
				// Column 1 is the slot number, turned by DateUtil.formatQuantum into the text
				// stored in the time column.
				preparedStatement.setString(2, DateUtil.formatQuantum(resultSet.getLong(1)));
				preparedStatement.setInt(3, resultSet.getInt(2));
				// A null tag, which <=> kept as its own group, is stored as "Unknown".
				preparedStatement.setString(4, resultSet.getString(3) ==  null ? "Unknown" : resultSet.getString(3));
				preparedStatement.setInt(5, resultSet.getInt(4));
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, statement, resultSet);
		}
	}

	/**
	 * Parsing the trimmed text as a BigDecimal throws NumberFormatException for anything that is
	 * not a decimal number, such as "8" or "-5.5", and NullPointerException for null. The value is
	 * returned as given, without the trim.
	 */
	private static String numericTimezone(String timezone) {
		new BigDecimal(timezone.trim());
		return timezone;
	}

	/**
	 * Does nothing unless there are exactly three arguments and DateUtil.getDay accepts the first
	 * one.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeDad().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
