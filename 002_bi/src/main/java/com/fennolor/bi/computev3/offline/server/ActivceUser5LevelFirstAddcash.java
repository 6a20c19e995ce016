/*
 * Builds a per-server table of paying users grouped into five-level bands, using the role level
 * and cash amount of each user's first addcash record for one day and one timezone in the big-data
 * store. The job deletes that day's non-zero-server rows in MySQL, inserts the new rows in the
 * same batch and then commits, so rerunning a day replaces its results. When the inherited
 * multi-timezone flag is "true", the day is selected by event timestamps instead of a single dt
 * partition.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivceUser5LevelFirstAddcash extends SQLBase  {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// The parsed value is discarded, so this call only makes a non-numeric timezone throw
		// before any connection is opened.
		Integer.parseInt(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);

		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet resultSet = null;
		try {
			String time_field = " logtime ";
			String where_condition = " dt = '" + day + "' ";
			if(is_multi_timezone.equals("true")){
				String firstdt = DateUtil.getFewDaysAgoString(day, -1);
				String lastdt = DateUtil.getFewDaysAgoString(day, 1);

				// 多时区时按该时区当天的起止时间戳过滤 eventtime，dt 前后各放宽一天
				long firsthourstamp = TimeUtil.strToTimestamp(day+" "+"00:00:00", timezone);
				long lasthourstamp = TimeUtil.strToTimestamp(day+" "+"23:59:59", timezone);

				// Ordering first_value by the same column used for filtering makes "first" mean
				// earliest within this timezone's day.
				time_field = " eventtime ";
				where_condition = " dt >= '" + firstdt + "' and dt <= '" + lastdt + "' and eventtime >= "+firsthourstamp+""
						+ " and eventtime <= "+lasthourstamp+" ";
			}
			bigDataStatement = getBigDataStatement(statementId);
			// Bands run 1-5, 6-10 and so on: rolelevel 7 gives (7-1) div 5 = 1, then 1*5+1 = 6 and
			// (1+1)*5 = 10, so the band is "6-10". A null level counts as 1 and falls in "1-5".
			// Only users with a payuser row for this day and timezone survive the inner join.
			resultSet = bigDataStatement.executeQuery("select b.serverid, " +
				"concat(cast(((ifnull(a.rolelevel,1) -1) div 5) * 5 + 1 as string), '-', cast((((ifnull(a.rolelevel,1) -1) div 5) +1) * 5 as string)) as levelname, " +
				"count(distinct a.userid), " +
				"sum(a.cashadd) " +
				"from  " +
				"(select distinct userid, rolelevel, cashadd from (select userid, first_value(rolelevel) over (partition by userid order by " + time_field + ") rolelevel, "
				+" first_value(cashadd) over (partition by userid order by "+time_field+") cashadd from addcash where "+where_condition+")a)a " +
				"inner join payuser b  on a.userid = b.userid where b.timezone = " + timezone + " and b.dt = '" + day +
				"' group by levelname, b.serverid");

			mysqlStatement = getMysqlStatement("insert into active_user_5_level_first_addcash (day,timezone,serverid,level_name,user_number,sumcashadd) values (?,?,?,?,?,?)");
			// This delete is queued before any insert, so executeBatch runs it first. Rows with
			// serverid '0' are left alone.
			mysqlStatement.addBatch("delete from active_user_5_level_first_addcash where day = '" + day + "' and serverid != '0' and timezone=" + timezone + " ");

			Timestamp datetime = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				mysqlStatement.setTimestamp(1, datetime);
				mysqlStatement.setInt(2, Integer.parseInt(timezone));

				int serverid;
				String levelname;
				int  activenum;
				long sumcashadd;
				serverid = resultSet.getInt(1);
				levelname = resultSet.getString(2);
				activenum = resultSet.getInt(3);
				sumcashadd = resultSet.getLong(4);

				mysqlStatement.setInt(3, serverid);
				mysqlStatement.setString(4, levelname);
				mysqlStatement.setInt(5, activenum);
				mysqlStatement.setLong(6, sumcashadd);

				mysqlStatement.addBatch();
			}
			// With an empty result the batch holds only the delete, so the day's rows are cleared
			// and nothing is inserted.
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
		}
		
	}

    public static void main(String[] args) throws Exception {
        if(args.length!=3 || DateUtil.getDay(args[0])==null) {
            return ;
        }
        new ActivceUser5LevelFirstAddcash().selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
