/*
 * Builds a cumulative hourly active-user curve for one day and timezone, one row per hour 0 to 23,
 * in realtime_dau_total_by_hour with server, channel and platform all 0. For each hour it counts
 * distinct dayuseractive users whose logtime is at or before that hour's last second. It queues a
 * delete of that hour's old row and then the new row, and runs and commits the whole batch only
 * after all 24 queries finish.
 */
package com.fennolor.bi.computev3.cover.all;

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

public class RealTimeDauTotalByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory
			.getLogger("calculate");
	/**
	 * Zero-pad prefix indexed by hour: hours[5] + 5 gives "05" and hours[12] + 12 gives "12", so
	 * the cutoff keeps the HH:mm:ss shape.
	 */
	private static final String[] hours = { "0", "0", "0", "0", "0", "0", "0",
			"0", "0", "0", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "" };

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,
				statementId, timezone);// 该log输出应该在所有子类的该方法中都有，切勿随意删除
		TimeUtil t = new TimeUtil();
		// Normalises the offset, so " 8 " becomes "8". A non-numeric value throws here, before any
		// query runs.
		timezone = new BigDecimal(timezone.trim()).toPlainString();
		PreparedStatement p = null;
		Statement st = null;
		int startHour = 0;
		int endHour = 23;

		try {
			String leftJoin = "";
			String notNull = "";
			// When enabled, the left join plus "c.userid is null" drops users listed in
			// remove_userid_kudu as usertype 1 from mOpenDate on.
			if (remove_userid != null && remove_userid.equals("true")) {
				leftJoin = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"
						+ mOpenDate + "' and c.usertype = 1 ";
				notNull = " and c.userid is null ";
			}
			st = getBigDataStatement(statementId);
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			p = getMysqlStatement("insert into realtime_dau_total_by_hour (day,timezone,hour,serverid,channelid,platformid,dau) values (?,"
					+ timezone + ",?,0,0,0,?)");
			for (int i = startHour; i <= endHour; i++) {
				// Hour 5 gives the cutoff 05:59:59, so each row counts everyone active up to that
				// hour, and hour 23 holds the whole day's count.
				String time = day + " " + hours[i] + i + ":59:59";
				ResultSet rs = st
						.executeQuery("select count(distinct a.userid) from dayuseractive a "
								+ leftJoin
								+ " where a.dt = '"
								+ day
								+ "' and a.timezone = "
								+ timezone
								+ notNull
								+ " and a.logtime <= '"
								+ time
								+ "' ");
				// Deleting this hour's row just before its insert lets a rerun replace the value
				// instead of adding a duplicate row.
				p.addBatch("delete from realtime_dau_total_by_hour where day = '"
						+ day + "' and timezone = " + timezone + " and hour = "
						+ i + " and serverid = 0 and channelid = 0 and platformid = 0");
				while(rs.next()){
					p.setTimestamp(1, ts);
					p.setInt(2, i);
					p.setInt(3, rs.getInt(1));
					p.addBatch();
				}
				rs.close();
			}
			p.executeBatch();
			p.getConnection().commit();
			LOGGER.info("end, useTime={}", t.getTimeAndReset());// 该log输出应该在所有子类的该方法中都有，切勿随意删除
		} finally {
			closeAllConnection(p, st);
		}
	}

	/**
	 * 每小时累计活跃用户数
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				new RealTimeDauTotalByHour().selectAndInsertMysql(args[0],
						args[1], args[2]);
			}
		}
	}
}
