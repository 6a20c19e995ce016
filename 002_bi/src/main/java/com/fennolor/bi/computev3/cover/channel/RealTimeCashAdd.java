/*
 * Sums addcash amounts per five-minute bucket, channel and platform for one day and timezone, and
 * writes the sums to realtime_cashadd. is_multi_timezone selects eventtime buckets over a
 * three-date partition range or logtime buckets on the day's partition. ifornot_spark "1" joins
 * tag to add tagvalue. Each branch queues a delete of the day's rows with both channel and
 * platform non-zero, then inserts one row per group and commits after executing the batch.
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

public class RealTimeCashAdd extends SQLBase {

	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);// 该log输出应该在所有子类的该方法中都有，切勿随意删除
		TimeUtil t = new TimeUtil();
		// Plain numeric form of the offset, such as "8" from " 8 ", spliced into the SQL text.
		// Non-numeric input throws here.
		timezone = new BigDecimal(timezone.trim()).toPlainString();
		PreparedStatement p = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			String fiveMinute,conditionTime;
			// A local day in a shifted timezone covers parts of two UTC dates. dt is therefore
			// scanned from one day before to one day after, and eventtime is cut to the local
			// day's bounds.
			if(is_multi_timezone.equals("true")){
				String before1Day = DateUtil.getFewDaysAgoString(day, -1);
				String next1Day = DateUtil.getFewDaysAgoString(day, 1);
				long utcStart = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long utcEnd = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				// Five-minute floor of eventtime, so 1000 becomes 900, shifted by the offset hours
				// before it is formatted.
				fiveMinute = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," +timezone+") as fiveMinute ";
				conditionTime = " a.dt >= '"+before1Day+"' and a.dt <= '"+next1Day+"' and a.eventtime >= "+utcStart+" and a.eventtime <= "+utcEnd+" ";
			}else {
				fiveMinute = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
				conditionTime = " a.dt = '"+day+"' ";
			}
			st = getBigDataStatement(statementId);
			if(ifornot_spark.equals("1")){
				// Each payment joins every matching tag row with dt between mOpenDate and day. Its
				// amount therefore enters the sum of each tagvalue it matches.
				rs = st.executeQuery("select "+fiveMinute+", channel, platform, tagvalue, "
						+ "sum(cashadd) from addcash a inner join tag b on a.userid = b.id where "+conditionTime+" and b.dt >= '"+mOpenDate+"'"
								+ " and b.dt <= '"+day+"' group by fiveMinute, channel, platform, tagvalue");
				p = getMysqlStatement("insert into realtime_cashadd (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) "
						+ "values (?,"+timezone+",?,0,?,?,?,?)");
				// Only rows with serverid 0 and non-zero channel and platform are cleared. The
				// delete is queued before the inserts, so a rerun replaces them.
				p.addBatch("delete from realtime_cashadd where day = '"
						+ day + "' and timezone = " + timezone + " and serverid = 0 and platformid != 0 and channelid != 0");

				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					p.setTimestamp(1, ts);
					// Characters 11 to 15 hold HH:mm, so a 22:10:00 bucket is stored as "22:10".
					p.setString(2, rs.getString(1).substring(11, 16));
					p.setInt(3, rs.getInt(2));
					p.setInt(4, rs.getInt(3));
					p.setString(5, rs.getString(4));
					p.setInt(6, rs.getInt(5));
					p.addBatch();
				}
				p.executeBatch();
				p.getConnection().commit();
			}else{
				// Without the tag join, platform stays a grouping column of its own. The sum moves
				// to the fourth column.
				rs = st.executeQuery("select "+fiveMinute+", channel, platform, "
						+ "sum(cashadd) from addcash a where "+conditionTime+" group by fiveMinute,channel,platform");
				p = getMysqlStatement("insert into realtime_cashadd (day,timezone,time,serverid,channelid,platformid,cashadd) "
						+ "values (?,"+timezone+",?,0,?,?,?)");
				p.addBatch("delete from realtime_cashadd where day = '"
						+ day + "' and timezone = " + timezone + " and serverid = 0 and platformid != 0 and channelid != 0");

				Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					p.setTimestamp(1, ts);
					p.setString(2, rs.getString(1).substring(11, 16));
					p.setInt(3, rs.getInt(2));
					p.setInt(4, rs.getInt(3));
					p.setInt(5, rs.getInt(4));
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
	 * 每五分钟渠道充值流水
	 */
	public static void main(String[] args) throws Exception {
		// Requires exactly three arguments and a day that DateUtil.getDay accepts. Otherwise it
		// returns without running.
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new RealTimeCashAdd().selectAndInsertMysql(args[0], args[1],
						args[2]);
			}
		}
	}

}
