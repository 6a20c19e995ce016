/*
 * Sums, for one day and timezone, the number of instance log rows and their total passtime per
 * server, instance and status, and replaces that day's rows in active_role_instance_status_times.
 * The code builds the day filter, runs one grouped query on the big-data side, then batches a
 * delete of the old rows with one insert per group and commits. When is_multi_timezone is "true",
 * the filter becomes a three-partition scan that is narrowed by eventtime to the local day.
 */
package com.fennolor.bi.computev2.offline.server;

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

public class ActiveRoleInstanceStatusTimes extends SQLBase {

	private  static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String date, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);

		// The timezone feeds both strToTimestamp and the SQL text, so it is checked before either
		// is used.
		requireNumeric(timezone);

		TimeUtil timer = new TimeUtil();

		PreparedStatement ps = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			String ot = " dt = '" + date + "' ";
			// Event times are bounded by midnight and 23:59:59 of the day in the given timezone.
			// The dt range of the day before through the day after only limits which partitions
			// are read.
			if(is_multi_timezone.equals("true")){
				String dt1 = DateUtil.getFewDaysAgoString(date, -1);
				String dt2 = DateUtil.getFewDaysAgoString(date, 1);
				long et1 = TimeUtil.strToTimestamp(date + " " +"00:00:00", timezone);
				long et2 = TimeUtil.strToTimestamp(date + " " +"23:59:59", timezone);
				ot = " dt >= '" + dt1 + "' and dt <= '" + dt2 + "' and eventtime >= " + et1 + " and eventtime <= " + et2 + " ";
			}

			st = getBigDataStatement(statementId);

			// count(logid) counts rows with a non-null logid, not distinct roles. One role
			// entering the same instance three times adds 3 to times, and each of those rows adds
			// its passtime to sumpasstime.
			rs = st.executeQuery("select serverid,instancetid,status,count(logid),sum(passtime) from instance where "
				+ ot +" group by serverid,instancetid,status");
            
			ps = getMysqlStatement("insert into active_role_instance_status_times (day,timezone,serverid,"
				+ "instancetid,status,times,sumpasstime) values (?,"+timezone+",?,?,?,?,?)");

			//先删除，后插入
			ps.addBatch("delete from active_role_instance_status_times where day = '"+date+"'"
				+ " and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");
			
			Timestamp reportDate_Timestamp = new Timestamp(DateUtil.getDay(date).getTime());
			
			while(rs.next()){
                ps.setTimestamp(1, reportDate_Timestamp);
                ps.setString(2,rs.getString(1));
                ps.setInt(3,rs.getInt(2));
                ps.setInt(4,rs.getInt(3));
                ps.setInt(5,rs.getInt(4));
                // The passtime sum is read and bound as a long, while the columns before it are
                // ints.
                ps.setLong(6,rs.getLong(5));
                ps.addBatch();
            }

			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(ps, st, rs);
		}
	}

	private static void requireNumeric(String value) {
		new BigDecimal(value);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new ActiveRoleInstanceStatusTimes().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
