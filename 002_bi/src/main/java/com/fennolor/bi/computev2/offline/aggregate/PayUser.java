/*
 * Records, for one day and timezone, which paying users are new in four dimensions, and copies the
 * result to MySQL. The dimension is encoded in the payuser row: serverid 0, platform 0 and channel
 * '0' mark the overall row, and a real platform, serverid or channel with the other two at zero
 * marks that dimension. After the day's partition is reset, one query per dimension finds addcash
 * users with no earlier row of that shape since mOpenDate. Each query's matches are appended as
 * one multi-row insert. The finished partition is read back and replaces the MySQL rows for the
 * same day and timezone.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayUser extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement psMysql = null;
		ResultSet rsHbase1 = null;
		ResultSet rsHbase2 = null;
		ResultSet rsHbase3 = null;
		ResultSet rsHbase4 = null;
		ResultSet rsHbase5 = null;
		Statement statementHbase = null;
		String yesterday = DateUtil.getFewDaysAgoString(day, -1);
		try {
			String column = " logtime ";
			String sqlcondition = " dt = '"+ day +"' ";
			// As in the device job, multi-timezone mode filters by eventtime within the local day
			// across the neighbouring dt partitions and orders by eventtime.
			if (is_multi_timezone.equals("true")) {
				String day1 = DateUtil.getFewDaysAgoString(day, 1);
				long minTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long maxTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				column = " eventtime ";
				sqlcondition = " dt >= '" + yesterday +"' and dt <= '"+ day1 +"' and eventtime >= "+ minTime +" and eventtime <= "+ maxTime + " ";
			}
			statementHbase = getBigDataStatement(statementId);
			// Overwrites the day's partition with the contents of the fixed partition named in the
			// query. The four insert into statements below then append to a reset partition, and a
			// rerun does not keep rows from the earlier run.
			String hbaseSql = "insert overwrite table payuser partition(dt='" + day + "',timezone="
					+ timezone + ") " +
					" select userid,serverid,platform,channel from payuser where dt = '"+ "1970-01-01" +"' and timezone = " + timezone;
			statementHbase.execute(hbaseSql);
			//全新的userid
			String sql1 = "select a.userid from  (select distinct userid from addcash where " +
					sqlcondition + " and cashadd > 0)a  " +
					"left join (select distinct userid from payuser where dt >= '"+mOpenDate+"' and dt <= '"
					+ yesterday + "' and serverid = 0 and platform = 0 and channel = '0' and timezone = "
					+ timezone + ")b  on a.userid = b.userid where b.userid is null";
			rsHbase1 = statementHbase.executeQuery(sql1);
			StringBuffer sqlBuf1 = new StringBuffer();
			sqlBuf1.append("insert into table payuser partition(dt='"+day+"',timezone=")
					.append(timezone).append(") values ");
			int count = 0;
			while (rsHbase1.next()) {
				// count++ > 0 is false only for the first row, so commas fall between rows: three
				// users give ('u1',0,0,'0'),('u2',0,0,'0'),('u3',0,0,'0').
				if (count++ > 0) {
					sqlBuf1.append(",");
				}
				String userId = rsHbase1.getString(1);
				sqlBuf1.append("('").append(escapeLiteral(userId)).append("',").append(0).append(",").append(0)
						.append(",'").append(0).append("')");
			}
			// With no rows the statement would end at "values", which is not valid SQL, so it is
			// sent only when count is positive.
			if (count > 0) {
				statementHbase.execute(sqlBuf1.toString());
			}
//          平台的userid
			String sql2 = "select a.platform, a.userid from  (select distinct userid,platform from (" +
					"select userid, first_value(platform) over (partition by userid order by "+column+") as platform " +
					"from addcash where " + sqlcondition + ")a)a " +
					"left join (select distinct userid from payuser where dt >= '"+mOpenDate+"' and dt <= '" +
					yesterday + "' and serverid = 0 and platform != 0 and channel = '0' and timezone = "
					+ timezone + ")b  on a.userid = b.userid where b.userid is null";
			rsHbase2 = statementHbase.executeQuery(sql2);
			StringBuffer sqlBuf2 = new StringBuffer();
			sqlBuf2.append("insert into table payuser partition(dt='"+day+"',timezone=")
					.append(timezone).append(") values ");
			int count2 = 0;
			while (rsHbase2.next()) {
				if (count2++ > 0) {
					sqlBuf2.append(",");
				}
				int platform = rsHbase2.getInt(1);
				String userId = rsHbase2.getString(2);
				sqlBuf2.append("('").append(escapeLiteral(userId)).append("',").append(0).append(",").append(platform)
						.append(",'").append(0).append("')");
			}
			if (count2 > 0) {
				statementHbase.execute(sqlBuf2.toString());
			}
//          注册服的userid
			String sql3 = "select a.serverid, a.userid from  (select distinct userid,serverid from (" +
					"select userid, first_value(serverid) over (partition by userid order by "+column+") as serverid " +
					"from addcash  where " + sqlcondition + ")a)a " +
					"left join (select distinct userid from payuser where dt >= '"+mOpenDate+"' and dt <= '" +
					yesterday + "' and serverid != 0 and platform = 0 and channel = '0' and timezone = "
					+ timezone + ")b  on a.userid = b.userid where b.userid is null";
			rsHbase3 = statementHbase.executeQuery(sql3);
			StringBuffer sqlBuf3 = new StringBuffer();
			sqlBuf3.append("insert into table payuser partition(dt='"+day+"',timezone=")
					.append(timezone).append(") values ");
			int count3 = 0;
			while (rsHbase3.next()) {
				if (count3++ > 0) {
					sqlBuf3.append(",");
				}
				int serverId = rsHbase3.getInt(1);
				String userId = rsHbase3.getString(2);
				sqlBuf3.append("('").append(escapeLiteral(userId)).append("',").append(serverId).append(",")
						.append(0).append(",'").append(0).append("')");
			}
			if (count3 > 0) {
				statementHbase.execute(sqlBuf3.toString());
			}
//          渠道的userid
			String sql4 = "select a.channel, a.userid from  (select distinct userid,channel from " +
					"(select userid, first_value(channel) over (partition by userid order by "+column+") as channel from " +
					"addcash where " + sqlcondition + ")a)a " +
					"left join (select distinct userid from payuser where dt >= '"+mOpenDate+"' and dt <= '"
					+ yesterday + "' and serverid = 0 and platform = 0 and channel != '0' and timezone = "
					+ timezone + ")b  on a.userid = b.userid where b.userid is null";
			rsHbase4 = statementHbase.executeQuery(sql4);
			StringBuffer sqlBuf4 = new StringBuffer();
			sqlBuf4.append("insert into table payuser partition(dt='"+day+"',timezone=")
					.append(timezone).append(") values ");
			int count4 = 0;
			while (rsHbase4.next()) {
				if (count4++ > 0) {
					sqlBuf4.append(",");
				}
				String channel = rsHbase4.getString(1);
				String userId = rsHbase4.getString(2);
				sqlBuf4.append("('").append(escapeLiteral(userId)).append("',").append(0).append(",")
						.append(0).append(",'").append(escapeLiteral(channel)).append("')");
			}
			if (count4 > 0) {
				statementHbase.execute(sqlBuf4.toString());
			}
			// Reads back every row of the day's partition, from all four dimensions, in the column
			// order the placeholders below expect.
			rsHbase5 = statementHbase.executeQuery("select dt, serverid, platform, channel, " +
					"userid from payuser where dt = '" + day + "' and timezone = " + timezone);
			String sql5 = "insert into payuser (createday, timezone, serverid, platform, channel, userid) values " +
					"(?,"+ timezone +",?,?,?,?)";
			psMysql = getMysqlStatement(sql5);
			// Deleting first lets a rerun replace the day's MySQL rows rather than add to them.
			String sql6 = "delete from payuser where createday = '" + day + "' and timezone = " + timezone;
			psMysql.execute(sql6);
			while (rsHbase5.next()) {
				psMysql.setString(1, rsHbase5.getString(1));
				psMysql.setInt(2, rsHbase5.getInt(2));
				psMysql.setInt(3, rsHbase5.getInt(3));
				psMysql.setString(4, rsHbase5.getString(4));
				psMysql.setString(5, rsHbase5.getString(5));
				psMysql.addBatch();
			}
			psMysql.executeBatch();
			Connection connection = psMysql.getConnection();
			connection.commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(psMysql, statementHbase, rsHbase1, rsHbase2, rsHbase3, rsHbase4, rsHbase5);
		}
	}

	/**
	 * Prepares a value for a single-quoted literal by doubling each backslash and putting a
	 * backslash before each quote. Backslashes are handled first; otherwise the backslash added
	 * for a quote would itself be doubled. Example: a'b\c becomes a\'b\\c. A null input returns
	 * null, which StringBuffer.append writes as the text null, so the value becomes 'null' in the
	 * statement.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	public static void main(String[] args) throws Exception {
		// Same argument check as the device job.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new PayUser().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
