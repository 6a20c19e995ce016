/*
 * Counts, per server and occupation, how many roles created on each of a fixed set of earlier
 * dates are active on day, and writes them to role_school_left. For every offset in days, one
 * big-data query joins rolecreate for that creation date with dayroleactive for day. Rows from
 * every offset are added to one MySQL batch, queued behind a single delete of day's rows, and
 * committed together.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleSchoolLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Offsets in days before day: every day from 1 to 59, then 89 to 359 in steps of 30, then 419
	 * to 719 in steps of 60.
	 */
	private static final int[] days = {
			1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,
			20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,
			41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,
			89,119,149,179,209,239,269,299,329,359,
			419,479,539,599,659,719
	};

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		timezone = String.valueOf(Integer.parseInt(timezone));
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet resultSet = null;

		try {
			bigDataStatement = getBigDataStatement(statementId);
			mysqlStatement = this.getMysqlStatement("insert into role_school_left " +
					"(logdate, timezone, serverid, channelid, platformid, school, createdate, remainnum) " +
					"values (?,?,?,?,?,?,?,?)");
			// Filters only on logdate, timezone and serverid, so it clears day's rows for every
			// creation date before they are all rebuilt below.
			mysqlStatement.addBatch("delete from role_school_left where logdate = '"+day+"'" +
					" and timezone = " + timezone +	" and serverid != 0");
			for (int i = 0; i < days.length; i++) {
				// For offset 89, createDay is day shifted by -89. Offsets whose date fails
				// isOpenedDate are skipped without a query.
				String createDay = DateUtil.getFewDaysAgoString(day,-days[i]);
				if (!DateUtil.isOpenedDate(createDay)) {
					continue;
				}
				String dateCondition;
				if (is_multi_timezone.equals("true")){
					String startDay = DateUtil.getFewDaysAgoString(createDay, -1);
					String endDay = DateUtil.getFewDaysAgoString(createDay, 1);

					long startNum = TimeUtil.strToTimestamp(createDay + " 00:00:00", timezone);
					long endNum = TimeUtil.strToTimestamp(createDay + " 23:59:59", timezone);
					dateCondition = " dt >= '" + startDay + "' and dt <= '"+endDay+"' and eventtime >= "+startNum+" and eventtime <= "+endNum+" ";
				}
				else{
					dateCondition = " dt = '" + createDay + "' ";
				}

				//当前时间戳创建角色里判断在登陆日期活跃的角色个数
				String logAllSql = "select a.serverid, a.occupation, count(a.roleid) from "
						+ " (select distinct serverid,roleid,occupation from rolecreate where " + dateCondition +")a"
						+ " inner join (select distinct roleid from dayroleactive where dt = '" + day + "' and timezone = "+ timezone +")b"
						+ " on a.roleid = b.roleid group by a.serverid, a.occupation";
				// The join matches on roleid only; serverid and occupation come from the creation
				// row.
				resultSet = bigDataStatement.executeQuery(logAllSql);

				while (resultSet.next()) {
					// logdate and createdate are bound as plain date strings. school takes the
					// occupation value.
					mysqlStatement.setString(1, day);
					mysqlStatement.setInt(2, Integer.parseInt(timezone));
					mysqlStatement.setInt(3, resultSet.getInt(1));
					mysqlStatement.setInt(4, 0);
					mysqlStatement.setInt(5, 0);
					mysqlStatement.setInt(6, resultSet.getInt(2));
					mysqlStatement.setString(7, createDay);
					mysqlStatement.setInt(8, resultSet.getInt(3));

					mysqlStatement.addBatch();
				}
			}
			// If no offset passes isOpenedDate, the batch holds only the delete, and day's rows
			// end up empty.
			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			this.closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
		}
	}

    public static void main(String args[]) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RoleSchoolLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
