/*
 * Counts, per five-minute bucket and platform, the distinct devices whose first activity of the
 * day falls in that bucket, and rewrites the platform-level rows of realtime_dad. Each device is
 * first reduced to its earliest logtime per platform, so it is counted in one bucket only. An
 * optional anti-join drops listed devices. With ifornot_spark "1" the counts are also split by
 * tag, taken from devicetag or set to 'nation'.
 */
package com.fennolor.bi.computev2.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDad extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil clock = new TimeUtil();
		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		String join = "";
		String where = "";
		
		try {
			// When adid_deviceid_num is set, devices with a devicetype 1 entry in
			// remove_deviceid_kudu since mOpenDate are excluded: the left join leaves c.deviceid
			// null for unmatched devices, and the filter keeps only those.
			if (adid_deviceid_num != null) {
				// The filter opens with where because it follows the subquery alias a directly,
				// not an existing where clause.
				join = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '"+ mOpenDate +"' and c.devicetype = 1 ";
				where = " where c.deviceid is null ";
			}
			
			stmt = getBigDataStatement(statementId);
			if (ifornot_spark.equals("1")) {
				String ifornot_country_sql;
				String query_country_sql;
				// When ifornot_country is "true", the tag comes from devicetag partitions between
				// mOpenDate and day; otherwise every device gets the single tag 'nation'.
				if (ifornot_country.equals("true")) {
					ifornot_country_sql = " b.tagvalue as tag ";
					query_country_sql = " inner join (select id,tagvalue from devicetag where dt >= '"+ mOpenDate +"' and dt <= '"+day+"') as b on a.deviceid = b.id ";
				}else{
					ifornot_country_sql = " 'nation' as tag ";
					query_country_sql = "";
				}
				// The inner query groups by tag, platform and device, so a device with two tags or
				// two platforms is counted once under each.
				rs = stmt.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute,"
						+ " platform, count(distinct a.deviceid), tag from  (select min(logtime) as logtime, "+ ifornot_country_sql +", platform, deviceid from dayuseractive a " + query_country_sql + " where dt = '"+day+"' and timezone = "+timezone+"  group by tag, platform, deviceid) a" + join + where + " group by fiveMinute, platform, tag");
				ps = getMysqlStatement("insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,tagvalue,dad) values (?,"+timezone+",?,'0','0',?,?,?)");
				ps.execute("delete from realtime_dad where day = '"+ day +"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");
				
				Timestamp now = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					ps.setTimestamp(1, now);
					ps.setString(2, rs.getString(1).substring(11, 16));
					ps.setString(3, rs.getString(2));
					// Column 4 is the tag and column 3 the count, following the select order
					// rather than the insert order.
					ps.setString(4, rs.getString(4));
					ps.setInt(5, rs.getInt(3));
					ps.addBatch();
				}
				ps.executeBatch();
				ps.getConnection().commit();
			}else{
				rs = stmt.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, platform, count(distinct a.deviceid) from  (select min(logtime) as logtime, platform, deviceid from dayuseractive where dt = '"+day+"' and timezone = "+timezone+"  group by platform, deviceid) a" + join + where + " group by fiveMinute, platform");
				ps = getMysqlStatement("insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,dad) values (?,"+timezone+",?,'0','0',?,?)");
				ps.execute("delete from realtime_dad where day = '"+ day +"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");
				
				Timestamp now = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					ps.setTimestamp(1, now);
					ps.setString(2, rs.getString(1).substring(11, 16));
					ps.setString(3, rs.getString(2));
					ps.setInt(4, rs.getInt(3));
					ps.addBatch();
				}
				ps.executeBatch();
				ps.getConnection().commit();
			}

			LOGGER.info("end, useTime={}", clock.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmt, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				RealTimeDad solve = new RealTimeDad();
				solve.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
