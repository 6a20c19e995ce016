/*
 * Issues one dayuseractive query per hour, each with a later logtime cutoff. For each hour it
 * deletes that hour's channel rows before queuing the new ones. Deletes run as the loop reaches
 * them, while inserts from every hour share one batch that is executed and committed after the
 * loop. When remove_userid is "true", the listed-user exclusion join is added to every query.
 */
package com.fennolor.bi.compute_timezone.cover.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes, for each hour 0 to 23, the running count of distinct users per channel from midnight to
 * the end of that hour.
 */
public class RealTimeDauTotalByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Zero-padding prefix per hour index: hours[i] + i gives two-digit hours, so index 7 becomes
	 * "07" and index 15 stays "15". The array needs an entry for every index up to endHour.
	 */
	private static final String[] hours = new String[] { "0", "0", "0", "0",
			"0", "0", "0", "0", "0", "0", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "" };

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil clock = new TimeUtil();
		PreparedStatement ps = null;
		Statement stmt = null;
		int startHour = 0;
		int endHour = 23;
		String join = "";
		String where = "";
		
		try {
			if(remove_userid != null){
				if(remove_userid.equals("true")){
					join = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+ mOpenDate +"' and c.usertype = 1 ";
					where = " and c.userid is null ";
				}
			}
			
			stmt = getBigDataStatement(statementId);
			Timestamp now = new Timestamp(DateUtil.getDay(day).getTime());
			ps = getMysqlStatement("insert into realtime_dau_total_by_hour (day,timezone,hour,serverid,channelid,platformid,dau) values (?,"+timezone+",?,?,?,?,?)");
			for (int i = startHour; i <= endHour; i++) {
				// For i = 7 the cutoff is day + ' 07:59:59'. logtime is compared with it as text,
				// and the padding keeps that comparison in clock order.
				String endTime = day + " " + hours[i] + i + ":59:59";
				String sql = "select a.channel, count(distinct a.userid) "
						+ "from dayuseractive a " + join + " "
						+ "where a.dt = '"+day+"' and a.timezone = "+timezone + where +" and a.logtime <= '"+endTime+"' "
						+ "group by a.channel";
				// Each hour's result set comes from the shared statement and is closed at the end
				// of its iteration.
				ResultSet rs = stmt.executeQuery(sql);
				
				// 先删除后插入
				ps.execute("delete from realtime_dau_total_by_hour where day = '"
						+ day + "' and timezone = "+timezone+" and hour = " + i + " and serverid = '0' and channelid != '0' and platformid = '0'");
				
				while (rs.next()) {
					ps.setTimestamp(1, now);
					ps.setInt(2, i);
					// Server and platform ids are bound as '0' for each row here, rather than
					// fixed in the SQL text.
					ps.setString(3, "0");
					ps.setString(4, rs.getString(1));
					ps.setString(5, "0");
					ps.setInt(6, rs.getInt(2));
					ps.addBatch();
				}
				rs.close();
			}
			
			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", clock.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmt);
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only with three arguments and a day for which DateUtil.getDay returns non-null.
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				RealTimeDauTotalByHour solve = new RealTimeDauTotalByHour();
				solve.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
