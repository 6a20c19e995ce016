/*
 * Computes three-day retention per channel and tag: the devices created two days before day, how
 * many of them are active on day, and their ratio. The results are written to
 * realtime_device_third_left_tag under that creation day. Two queries on one big-data statement
 * feed a shared map through ComputeUtil. The map then becomes one MySQL insert batch, run after
 * the creation day's channel rows are deleted, and committed once. Arguments are validated before
 * any connection is opened.
 */
package com.fennolor.bi.computev3.cover_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备三日留存
 */
public class RealTimeDeviceThirdLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		checkArgs(day, timezone);
		TimeUtil tc = new TimeUtil();//时间工具类

		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet bigDataResultSet = null;
		ResultSet bigDataResultSet_1 = null;

		// Offset -2 from day. Both the delete and the stored timestamp use this creation day, not
		// day.
		String day_3 = DateUtil.getFewDaysAgoString(day,-2);//前天日期
		try {
			
			bigDataStatement = getBigDataStatement(statementId);//大数据库连接
			//统计前天新注册设备中,各个平台各种标签值设备数
			bigDataResultSet = bigDataStatement.executeQuery("select channel, tagvalue, count(distinct deviceid) from totalmaccreate where dt = '" + 
					day_3 + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0' group by channel, tagvalue");

			// ComputeUtil reads bigDataResultSet right after this. It has to finish before the
			// second executeQuery reuses bigDataStatement, which closes the first ResultSet.
			Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			// Fills map with created-device counts keyed by the channel and tag pair; the login
			// counts below are merged into the same entries.
			ComputeUtil.computeLeftUserCreateNumById(bigDataResultSet, map);
			//统计前天新注册设备中,今天进行登录的各个平台各种标签设备数
			bigDataResultSet_1 = bigDataStatement.executeQuery("select a.channel, a.tagvalue,count(distinct a.deviceid) from (select distinct channel, tagvalue, deviceid from totalmaccreate where dt = '" +
					day_3 + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0') as a"
					+ " inner join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") as b on a.deviceid = b.deviceid"
					+ " group by a.channel, a.tagvalue");
			// The login query applies the same creation filters, so each channel and tag pair it
			// returns was already seeded in map by the created counts.
			ComputeUtil.computeLeftLoginUserNumById(bigDataResultSet_1, map);
			
			//将统计结果插入mysql中
			String sql_mysql = "insert into realtime_device_third_left_tag (day, timezone, serverid, channelid, platformid, tagvalue, devicecreatenum, logindevicenum, device_left_rate) values (?,"
					+ timezone + ",0,?,0,?,?,?,?)";
			mysqlStatement = getMysqlStatement(sql_mysql);
			// The delete is limited to channel rows (channelid != 0) of day_3 and this timezone,
			// so rows with channelid 0 stay, and a rerun for the same day replaces its own output.
			String deleteSql = "delete from realtime_device_third_left_tag where day = '" + day_3 + "' and timezone = " + timezone + " and platformid = 0 and channelid != 0 and serverid = 0";
			mysqlStatement.execute(deleteSql);
			
			Timestamp ts = new Timestamp(DateUtil.getDay(day_3).getTime());
			Set<Map.Entry<String, UserDayLeftBean>> kvSet = map.entrySet();
			for(Map.Entry<String, UserDayLeftBean> kv:kvSet) {
				UserDayLeftBean utb = kv.getValue();
				String channelid_and_tagvalue = utb.getId();
				// The id is split at its first "_" only, so a tag value that itself contains "_"
				// stays whole.
				String channelid = channelid_and_tagvalue.split("_", 2)[0];
				// For the id "3_a_b", channelid is "3" and tagvalue is "a_b".
				String tagvalue = channelid_and_tagvalue.split("_", 2)[1];
				mysqlStatement.setTimestamp(1, ts);
				mysqlStatement.setString(2, channelid);
				mysqlStatement.setString(3, tagvalue);
				mysqlStatement.setInt(4, utb.getUserCreateNum());
				mysqlStatement.setInt(5, utb.getLoginUserNum());
				mysqlStatement.setFloat(6, utb.getDayLeft());
				mysqlStatement.addBatch();
			}
			mysqlStatement.executeBatch();
			Connection connection = mysqlStatement.getConnection();
			connection.commit();

			LOGGER.info("end, useTime={}", tc.getTimeAndReset());
			
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, bigDataResultSet, bigDataResultSet_1);
		}
	}

	/**
	 * Rejects, with IllegalArgumentException, a day that is not four digits, one or two digits and
	 * one or two digits joined by "-", and a timezone that is null or not a decimal number. The
	 * regex checks shape only, so a month value of 13 still passes here.
	 */
	private static void checkArgs(String day, String timezone) {
		if (day == null || !day.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
			throw new IllegalArgumentException("invalid day: " + day);
		}
		try {
			new BigDecimal(timezone);
		} catch (NumberFormatException | NullPointerException e) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
	}

	/**
	 * Does nothing unless there are exactly three arguments and DateUtil.getDay accepts the first
	 * one.
	 */
	public static void main(String[] args) throws Exception {
		//args[0],时间 args[1],statementId  args[2],时区
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new RealTimeDeviceThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
