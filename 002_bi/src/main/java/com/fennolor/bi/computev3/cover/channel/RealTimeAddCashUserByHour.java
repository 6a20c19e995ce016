/*
 * Counts distinct paying users per hour of the day and channel from addcash, and writes the counts
 * to realtime_addcash_user_by_hour. Unlike the five-minute jobs there is no earliest-time step, so
 * a user paying in hours 3 and 5 is counted in both. ifornot_spark "1" joins tag to split the
 * counts by tagvalue. Either branch queues a delete of the day's channel rows before its inserts
 * and commits after the batch.
 */
package com.fennolor.bi.computev3.cover.channel;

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

public class RealTimeAddCashUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);// 该log输出应该在所有子类的该方法中都有，切勿随意删除
		TimeUtil t = new TimeUtil();
		// Normalises the offset to a plain number, such as "8" from " 8 ". It is spliced into both
		// queries and the delete.
		timezone = new BigDecimal(timezone.trim()).toPlainString();
		PreparedStatement p = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			String hour,condition;
			// The partition range is widened by a day either side because a local day can span two
			// UTC dates. The eventtime bounds keep only the local day itself.
			if(is_multi_timezone.equals("true")){
				String before1Day = DateUtil.getFewDaysAgoString(day, -1);
				String next1Day = DateUtil.getFewDaysAgoString(day, 1);
				long utcStart = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long utcEnd = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				// Renders eventtime as a local yyyy-MM-dd HH:mm:ss string, so the same substring
				// used for logtime picks out the hour.
				hour = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," +timezone+") as String) ";
				condition = " a.dt >= '"+before1Day+"' and a.dt <= '"+next1Day+"' and a.eventtime >= "+utcStart+" and a.eventtime <= "+utcEnd+" ";
			}else {
				hour = " logtime ";
				condition = " a.dt = '"+day+"' ";
			}
			st = getBigDataStatement(statementId);
			if(ifornot_spark.equals("1")){
				// SQL substring is 1-based, so positions 12 and 13 are the two hour digits, such
				// as "07". A user counts once per hour, channel and tag value.
				rs = st.executeQuery("select substring("+hour+",12,2) as hour,channel, tagvalue, count(distinct userid) from addcash a inner join tag b on a.userid = b.id " 
						+ "where "+condition +" and b.dt >= '"+mOpenDate+"' and b.dt <= '"+day+"' "
										+ " group by hour, channel, tagvalue");
				p = getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) "
						+ "values (?,"+timezone+",?,0,?,0,?,?)");
				// Clears only non-zero channel rows for this day and timezone. Queued ahead of the
				// inserts, it lets a rerun replace them.
				p.addBatch("delete from realtime_addcash_user_by_hour where day = '"
						+ day + "' and timezone = " + timezone + " and serverid = 0 and platformid = 0 and channelid != 0");

				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					p.setTimestamp(1, ts);
					p.setInt(2, rs.getInt(1));
					p.setInt(3, rs.getInt(2));
					p.setString(4, rs.getString(3));
					p.setInt(5, rs.getInt(4));
					p.addBatch();
				}
				p.executeBatch();
				p.getConnection().commit();
			}else{
				// Same hour extraction without the tag join, so one row comes back per hour and
				// channel.
				rs = st.executeQuery("select substring("+hour+",12,2) as hour,channel,count(distinct userid) from addcash a where "+condition +" group by hour,channel");
				p = getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,addcash_user) values "
						+ "(?,"+timezone+",?,0,?,0,?)");
				p.addBatch("delete from realtime_addcash_user_by_hour where day = '"
						+ day + "' and timezone = " + timezone + " and serverid = 0 and platformid = 0 and channelid != 0");

				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					p.setTimestamp(1, ts);
					p.setInt(2, rs.getInt(1));
					p.setInt(3, rs.getInt(2));
					p.setInt(4, rs.getInt(3));
					p.addBatch();
				}
				p.executeBatch();
				p.getConnection().commit();
			}
			LOGGER.info("end, useTime={}", t.getTimeAndReset());// 该log输出应该在所有子类的该方法中都有，切勿随意删除
		} finally {
			closeAllConnection(p, st, rs);
		}
	}

	
	/**
	 * 渠道付费人数统计（分小时）
	 */
	public static void main(String[] args) throws Exception {
		// Acts only on exactly three arguments with a day accepted by DateUtil.getDay. Otherwise
		// it exits without work.
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new RealTimeAddCashUserByHour().selectAndInsertMysql(args[0],
						args[1], args[2]);
			}
		}
	}
}
