/*
 * Counts, per five-minute bucket and channel, the users whose earliest addcash payment of the day
 * in that channel falls in that bucket, and writes the counts to realtime_addcash_user.
 * is_multi_timezone picks either UTC eventtime across neighbouring partitions or local logtime on
 * the day's partition. ifornot_spark "1" adds a join to tag, so counts also split by tagvalue.
 * Each branch queues a delete of the day's channel rows ahead of its inserts and commits after
 * executing the batch.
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

public class RealTimeAddCashUser extends SQLBase {

	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);// 该log输出应该在所有子类的该方法中都有，切勿随意删除
		TimeUtil t = new TimeUtil();
		// Turns the timezone text into a plain number, such as "8" from " 8 ", for splicing into
		// the SQL. Non-numeric input throws here.
		timezone = new BigDecimal(timezone.trim()).toPlainString();
		PreparedStatement p = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			String fiveMinute,condition,select_time;
			// The local day maps to a UTC window that can cross midnight, so the dt range is
			// widened by a day on each side. The eventtime bounds from strToTimestamp then trim it
			// to the exact local day.
			if(is_multi_timezone.equals("true")){
				String before1Day = DateUtil.getFewDaysAgoString(day, -1);
				String next1Day = DateUtil.getFewDaysAgoString(day, 1);
				long utcStart = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long utcEnd = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				select_time = " eventtime ";
				// Buckets are five-minute floors of eventtime, so 1799 becomes 1500. They are then
				// shifted by the offset hours before formatting.
				fiveMinute = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," +timezone+") as fiveMinute ";
				condition = " a.dt >= '"+before1Day+"' and a.dt <= '"+next1Day+"' and a.eventtime >= "+utcStart+" and a.eventtime <= "+utcEnd+" ";
			}else {
				select_time = " logtime ";
				fiveMinute = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
				condition = " a.dt = '"+day+"' ";
			}
			st = getBigDataStatement(statementId);
			if(ifornot_spark.equals("1")){
				// Tag rows are limited to dt from mOpenDate to day. A user whose tag rows in that
				// range carry two tag values gets one earliest time per value and so counts under
				// both. Rows with channel '0' are excluded, matching the delete, which only clears
				// non-zero channels.
				rs = st.executeQuery("select "+fiveMinute+", channel, tagvalue, count(distinct a.userid) from " 
						+ " (select min("+select_time+") as "+select_time+", channel, b.tagvalue, userid from addcash a inner join tag b on a.userid = b.id "
								+ "where "+condition + " and a.channel != '0' and b.dt >= '"+mOpenDate+"' and b.dt <= '"+day+"'  group by channel, b.tagvalue, userid) a "
								+ "group by fiveMinute, channel, tagvalue");
				p = getMysqlStatement("insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) "
						+ "values (?,"+timezone+",?,0,?,0,?,?)");
				// Clears this day's and timezone's channel rows first, so a rerun replaces them.
				// Rows with channelid 0 are left alone.
				p.addBatch("delete from realtime_addcash_user where day = '"
						+ day + "' and timezone = " + timezone + " and serverid = 0 and platformid = 0 and channelid != 0");

				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					p.setTimestamp(1, ts);
					// The bucket string's characters 11 to 15 are HH:mm, so a 09:05:00 bucket is
					// stored as "09:05".
					p.setString(2, rs.getString(1).substring(11, 16));
					p.setInt(3, rs.getInt(2));
					p.setString(4, rs.getString(3));
					p.setInt(5, rs.getInt(4));
					p.addBatch();
				}
				p.executeBatch();
				p.getConnection().commit();
			}else{
				// The inner group is per channel and user, so a user paying on two platforms in
				// one channel yields a single min time and counts once, in its bucket.
				rs = st.executeQuery("select "+fiveMinute+", channel, count(distinct a.userid) from " 
						+ " (select min("+select_time+") as "+select_time+", channel, userid from addcash a "
								+ "where "+condition + " and a.channel != '0' group by channel, userid) a "
								+ "group by fiveMinute, channel");
				// In this branch the parameters shift: the count is the fourth value and no
				// tagvalue column is written.
				p = getMysqlStatement("insert into realtime_addcash_user (day,timezone,time,serverid,channelid,platformid,addcash_user) "
						+ "values (?,"+timezone+",?,0,?,0,?)");
				p.addBatch("delete from realtime_addcash_user where day = '"
						+ day + "' and timezone = " + timezone + " and serverid = 0 and platformid = 0 and channelid != 0");

				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					p.setTimestamp(1, ts);
					p.setString(2, rs.getString(1).substring(11, 16));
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
	 * 渠道付费用户
	 */
	public static void main(String[] args) throws Exception {
		// Needs exactly three arguments and a day that DateUtil.getDay accepts. Otherwise nothing
		// runs.
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new RealTimeAddCashUser().selectAndInsertMysql(args[0], args[1],
						args[2]);
			}
		}
	}
}
