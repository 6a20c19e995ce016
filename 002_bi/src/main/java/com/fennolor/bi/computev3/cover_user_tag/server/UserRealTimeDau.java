/*
 * Writes, for one day, the running count of distinct active users per 5-minute slot, server and
 * tag value into MySQL. Active users come from dayuseractive for the day and timezone. When the
 * inherited remove_userid flag is "true", users listed in remove_userid_kudu are left out. Each
 * user sits in the slot of their first activity, and the slot counts are self-joined into
 * cumulative totals. The delete of the day's per-server rows is queued in the same batch ahead of
 * the inserts.
 */
package com.fennolor.bi.computev3.cover_user_tag.server;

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

/**
 * Writes the cumulative count of distinct active users per 5-minute slot, server and tag for one
 * day.
 */
public class UserRealTimeDau extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String parameterDay, String bigStatementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", parameterDay, bigStatementId, timezone);
		timezone = numericTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			String leftTableSql = "";
			String removeWhere = "";
			// The left join, together with c.userid is null, keeps only users with no
			// remove_userid_kudu row of usertype 1 and dt on or after mOpenDate. Those tests sit
			// in the join condition, so they narrow the match rather than the kept rows. A null
			// flag skips the exclusion.
			if (remove_userid != null && remove_userid.equals("true")) {
				leftTableSql = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+mOpenDate+"' and c.usertype = 1 ";
				removeWhere = " and c.userid is null ";
			}
			statement = getBigDataStatement(bigStatementId);

			// min(logtime) per server, tag and user gives first activity. A user first seen at
			// 00:04:59 (299 s) lands in slot 0 and is counted once in slot 0 and in every later
			// cumulative slot.
			String sql = "with ta as (select floor((unix_timestamp(logtime)- unix_timestamp('"+parameterDay+"','yyyy-MM-dd'))/300) as quantum, "+
					"serverid,tagvalue,count(distinct userid) as nums from (select min(a.logtime) as logtime, a.serverid, a.tagvalue, a.userid from dayuseractive a "+
					leftTableSql +" where a.dt = '"+ parameterDay +"' and a.timezone = "+ timezone+ removeWhere +
					" group by a.serverid, a.tagvalue, a.userid) a group by quantum, serverid, tagvalue) "+
					"select a.quantum, a.serverid, a.tagvalue, sum(b.nums) as cum from ta a join ta b on a.quantum >= b.quantum "+
					"and a.tagvalue <=> b.tagvalue and a.serverid = b.serverid group by a.quantum, a.serverid, a.tagvalue";

			resultSet = statement.executeQuery(sql);
			
			String insertSQL = "insert into realtime_dau_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?,"+timezone+",?,?,0,0,?,?)";
			preparedStatement = getMysqlStatement(insertSQL);
			// 先删除
			preparedStatement.addBatch("delete from realtime_dau_tag where day = '"+ parameterDay +"' and timezone = "+ timezone +" and channelid = 0 and platformid = 0 and serverid != 0");
			Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(parameterDay).getTime());
			while (resultSet.next()) {
				preparedStatement.setTimestamp(1, dayTimestamp);
				preparedStatement.setString(2, DateUtil.formatQuantum(resultSet.getLong(1)));
				preparedStatement.setInt(3, resultSet.getInt(2));
				preparedStatement.setString(4, resultSet.getString(3) ==  null ? "UnknownUser" : resultSet.getString(3));
				preparedStatement.setInt(5, resultSet.getInt(4));
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, statement, resultSet);
		}
	}

	private static String numericTimezone(String timezone) {
		// Parses a trimmed copy only to reject null or non-numeric text by exception, then returns
		// the original value.
		new BigDecimal(timezone.trim());
		return timezone;
	}

	public static void main(String[] args) throws Exception {
		// Any other argument count, or a day DateUtil.getDay rejects, leaves main doing nothing.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserRealTimeDau().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
