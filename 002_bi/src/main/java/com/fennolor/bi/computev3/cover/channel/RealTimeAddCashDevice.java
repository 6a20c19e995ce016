/*
 * Counts, per five-minute bucket and channel, the devices whose earliest addcash payment of the
 * day in that channel falls in that bucket, and stores the counts in realtime_addcash_device.
 * is_multi_timezone chooses the time column, the bucket expression and the partition filter.
 * ifornot_spark chooses the query: with "1" a join to devicetag adds a tagvalue column. Each
 * branch queues a delete of the day's channel rows, then one insert per result row, and executes
 * and commits the batch at the end.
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

public class RealTimeAddCashDevice extends SQLBase {

	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");


	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);// 该log输出应该在所有子类的该方法中都有，切勿随意删除
		TimeUtil t = new TimeUtil();
		// The normalised offset is spliced into the SQL as a numeric literal, so " 8 " becomes
		// "8". A non-numeric value throws before any query runs.
		timezone = new BigDecimal(timezone.trim()).toPlainString();
		PreparedStatement p = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			String fiveMinute,condition,select_time;
			// A shifted local day straddles two UTC dates, so dt partitions from one day before to
			// one day after are scanned. eventtime is then bounded to the local day's first and
			// last second, which TimeUtil.strToTimestamp gives.
			if(is_multi_timezone.equals("true")){
				String before1Day = DateUtil.getFewDaysAgoString(day, -1);
				String next1Day = DateUtil.getFewDaysAgoString(day, 1);
				long utcStart = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long utcEnd = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				select_time = " eventtime ";
				// floor(eventtime/300)*300 rounds down to a five-minute boundary, so 1000 becomes
				// 900. hours_add then shifts the rendered time by the timezone offset.
				fiveMinute = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," +timezone+") as fiveMinute ";
				condition = " a.dt >= '"+before1Day+"' and a.dt <= '"+next1Day+"' and a.eventtime >= "+utcStart+" and a.eventtime <= "+utcEnd+" ";
			}else {
				select_time = " logtime ";
				fiveMinute = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
				condition = " a.dt = '"+day+"' ";
			}
			st = getBigDataStatement(statementId);
			// The inner query keeps each device's earliest time per channel and tag value. A
			// device is therefore counted once, in the bucket of its first payment, not in every
			// bucket where it pays.
			if(ifornot_spark.equals("1")){
				rs = st.executeQuery("select "+fiveMinute+", channel, tagvalue, "
						+ "count(distinct a.deviceid) from "
						+ "(select min("+select_time+") as "+select_time+", channel, b.tagvalue, deviceid from addcash a inner join devicetag b on a.deviceid = b.id "
								+ "where "+condition + " and b.dt >= '"+mOpenDate+"' and b.dt <= '"+day+"' group by channel, b.tagvalue, deviceid) a "
								+ "group by fiveMinute, channel, tagvalue");
				p = getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device) "
						+ "values (?,"+timezone+",?,0,?,0,?,?)");
				// Only rows with a non-zero channel for this day and timezone are cleared. Because
				// the delete is queued before the inserts, a rerun replaces earlier channel rows.
				p.addBatch("delete from realtime_addcash_device where day = '"
						+ day + "' and timezone = " + timezone + " and serverid = 0 and platformid = 0 and channelid != 0");

				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					p.setTimestamp(1, ts);
					// Characters 11 to 15 of the bucket string are its HH:mm part, so a bucket at
					// 13:45:00 is stored as "13:45".
					p.setString(2, rs.getString(1).substring(11, 16));
					p.setInt(3, rs.getInt(2));
					p.setString(4, rs.getString(3));
					p.setInt(5, rs.getInt(4));
					p.addBatch();
				}
				p.executeBatch();
				p.getConnection().commit();
			}else{
				// Without the tag join, the earliest payment per channel and device alone decides
				// the bucket, and the count moves to the third column.
				rs = st.executeQuery("select "+fiveMinute+", channel, "
						+ "count(distinct a.deviceid) from "
						+ "(select min("+select_time+") as "+select_time+", channel, deviceid from addcash a "
								+ "where "+condition + " group by channel, deviceid) a "
								+ "group by fiveMinute, channel");
				p = getMysqlStatement("insert into realtime_addcash_device (day, timezone, time, serverid, channelid, platformid, addcash_device) "
						+ "values (?,"+timezone+",?,0,?,0,?)");
				p.addBatch("delete from realtime_addcash_device where day = '"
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
	 * 每五分钟渠道充值设备数
	 */
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments (day, statement id, timezone) and only when
		// DateUtil.getDay accepts the day. Otherwise it returns silently.
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new RealTimeAddCashDevice().selectAndInsertMysql(args[0],
						args[1], args[2]);
			}
		}
	}
}
