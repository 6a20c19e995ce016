/*
 * Writes, for one day, the running count of distinct paying users per 5-minute slot, server and
 * tag into MySQL. The inherited is_multi_timezone flag selects how the slot and day range are
 * built: from epoch eventtime across three dt partitions, or from logtime within the day's own
 * partition. Each user is placed only in the slot of their first payment, so the cumulative
 * self-join counts every user once per server and tag. The delete of the day's per-server rows is
 * queued in the same batch ahead of the inserts.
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
 * Writes the cumulative count of distinct paying users per 5-minute slot, server and user tag
 * for one day.
 */
public class UserRealTimeAddCashUser extends SQLBase {
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String parameterDay, String bigStatementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", parameterDay, bigStatementId, timezone);
		// Validated first because timezone is spliced into the SQL as a bare number.
		timezone = numericTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			String logtimeColumn;
			String quantum;
			String timeCondition;
			if (is_multi_timezone.equals("true")) {
				String beforeDay = DateUtil.getFewDaysAgoString(parameterDay, -1);
				String afterDay = DateUtil.getFewDaysAgoString(parameterDay, 1);
				// A local day can span several dt partitions. The partition filter is therefore
				// widened to the dt values DateUtil gives for offsets -1 and 1, while these two
				// bounds cut eventtime to the day's first and last second in timezone.
				long startTime = TimeUtil.strToTimestamp(parameterDay+" 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(parameterDay+" 23:59:59", timezone);
				logtimeColumn = " eventtime ";
				// Adding timezone*3600 shifts eventtime before the offset from the day's start is
				// divided into 300-second slots. With timezone 8, an eventtime 28200 s before that
				// start gives (-28200 + 28800) / 300 = 2.
				quantum = " floor((eventtime- unix_timestamp('"+parameterDay+"','yyyy-MM-dd')+"+timezone+"*3600)/300) as quantum ";
				timeCondition = " a.dt >= '"+beforeDay+"' and a.dt <= '"+afterDay+"' and a.eventtime >= "+startTime+" and a.eventtime <= "+endTime + " ";
			} else {
				logtimeColumn = " logtime ";
				quantum = " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('"+parameterDay+"', 'yyyy-MM-dd'))/300) as quantum ";
				timeCondition = " a.dt = '"+parameterDay+"' ";
			}

			statement = getBigDataStatement(bigStatementId);

			// The inner min(logtime) per tag, server and user keeps only each user's first
			// payment. Summing slot counts across the self-join then never adds the same user
			// twice within a server and tag.
			String sql = "with ta as (select "+ quantum +", a.serverid, tagvalue, count(distinct userid) as nums from "+
					" (select min("+ logtimeColumn +") as "+ logtimeColumn +", t.tagvalue, a.serverid, a.userid from addcash a left join tag t on a.userid = t.id "+
					"where "+ timeCondition +" group by t.tagvalue,a.serverid,a.userid)a group by quantum, a.serverid, tagvalue) "+
					"select a.quantum, a.serverid, a.tagvalue, sum(b.nums) as cum from ta a join ta b  on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue "+
					"and a.serverid = b.serverid group by a.quantum, a.serverid, a.tagvalue";

			resultSet = statement.executeQuery(sql);
			
			String insertSQL = "insert into realtime_addcash_user_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,addcash_user) values (?,"+timezone+",?,?,0,0,?,?)";
			preparedStatement = getMysqlStatement(insertSQL);
			// 先删除
			preparedStatement.addBatch("delete from realtime_addcash_user_tag where day = '"+ parameterDay +"' "+
					"and timezone = "+ timezone +" and channelid = 0 and platformid = 0 and serverid != 0");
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
		// Trims only for parsing and returns the original string, spaces included. Null fails with
		// NullPointerException and non-numeric text with NumberFormatException, neither wrapped.
		new BigDecimal(timezone.trim());
		return timezone;
	}

	public static void main(String[] args) throws Exception {
		// Any other argument count, or a day that DateUtil.getDay rejects, makes main do nothing.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new UserRealTimeAddCashUser().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
