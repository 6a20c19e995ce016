/*
 * Counts distinct active users per server and tag value for one day and timezone, and upserts the
 * counts into realtime_dau_tag with a five-minute time label. selectAndInsertMysql builds a time
 * filter and an optional exclusion join from inherited flags. It then runs one read query, adds
 * one insert to a batch for each result row, and commits once at the end. main checks the argument
 * count and the date, then delegates.
 */
package com.fennolor.bi.computev2.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryDau extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_dau_tag";
	/**
	 * A null value passes without a check; any other value must parse as a BigDecimal, because
	 * timezone is pasted into SQL text and into arithmetic such as "(timezone-8)*60". For example
	 * "5.5" passes, while "UTC" raises IllegalArgumentException wrapping the parse error.
	 */
	private static void requireNumber(String value) {
		if (value == null) {
			return;
		}
		try {
			new BigDecimal(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("timezone must be numeric: " + value, e);
		}
	}
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		requireNumber(timezone);
		TimeUtil timeUtil=new TimeUtil();
		PreparedStatement preparedStatement=null;
		PreparedStatement statement=null;
		ResultSet rs=null;
		try {
			String join="";
			String where="";
			// Only when remove_userid is exactly "true" do the left join and the "c.userid is
			// null" test drop users that have a remove_userid row with usertype 1 dated on or
			// after mOpenDate; otherwise both strings stay empty.
			if(remove_userid!=null&&remove_userid.equals("true")){
				join=" left join remove_userid c on a.userid = c.userid and c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
				where=" and c.userid is null ";
			}
			String time_column,time_where;
			// A local day can straddle two logday values, so multi-timezone mode widens logday to
			// the day before and after and then bounds eventtime to the local day's first and last
			// second.
			if(is_multi_timezone.equals("true")) {
				String leftLogday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String rightLogday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

				// The latest eventtime is floored to a 300-second boundary and then shifted by
				// (timezone-8) hours expressed in minutes; timezone 0 gives a shift of -480
				// minutes.
				time_column=" date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute ";
				time_where=" a.logday >="+leftLogday+" and a.logday <="+rightLogday+" and a.eventtime >="+startTime+" and a.eventtime <="+endTime+" ";
			}else {
				String logday = day.replaceAll("-", "");
				time_column=" from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
				time_where=" a.logday = "+logday+" ";
			}
			// Subquery a counts distinct users per tag value and server, subquery b finds each
			// server's latest five-minute slot, and the inner join stamps every tag row with its
			// own server's slot.
			String sql="select b.fiveMinute, a.serverid, a.tagvalue, a.nums from (select b.tagvalue, a.serverid, count(distinct a.userid) as nums from realtime_activeuser a force index(activeuser_logday_index) inner join realtime_tag b on a.userid=b.userid"+join+" where "+time_where+where+" group by b.tagvalue, a.serverid)a inner join (select serverid, "+time_column+" from realtime_activeuser a force index(activeuser_logday_index) where "+time_where+" group by serverid)b on a.serverid = b.serverid";
			// When realtime_compute_byHour is "true", counts come from
			// realtime_activeuser_tagvalue instead, empty tag values are skipped, and one overall
			// slot is used for every row.
			if ("true".equals(realtime_compute_byHour)) {
            sql="select (select "+time_column+" from realtime_activeuser a force index(activeuser_logday_index) where "+time_where+") as fiveminute, a.serverid, a.usertagvalue, count(distinct a.userid) from realtime_activeuser_tagvalue a force index(activeuser_logday_index)"+join+" where "+time_where+where+" and a.usertagvalue != '' group by a.usertagvalue, a.serverid";
	        }
			statement=getMysqlReadStatement(sql);
			rs=statement.executeQuery();
			// On a duplicate key, only dau is replaced, so rerunning within the day refreshes
			// counts instead of adding rows.
			preparedStatement=getMysqlStatement("insert into realtime_dau_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?,"+timezone+",?,?,'0','0',?,?) ON DUPLICATE KEY UPDATE dau=VALUES(dau)");
			Timestamp logDay = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
				preparedStatement.setTimestamp(1,logDay);
				// Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" text are the HH:mm part, so "...
				// 13:45:00" is stored as "13:45".
				preparedStatement.setString(2,rs.getString(1).substring(11,16));
				preparedStatement.setString(3 ,rs.getString(2));
				preparedStatement.setString(4 ,rs.getString(3)==null?"Unknown" :rs.getString(3));
				preparedStatement.setInt(5, rs.getInt(4));
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			// The commit is made once, after the whole batch, so all rows of a run go in together.
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(statement, preparedStatement, rs);
		}

	}
	//arg[0] 日期
	//arg[1] statementId
	//arg[2] timezone
	public static void main(String[] args) throws Exception {
		// A wrong argument count, or a day that DateUtil.getDay returns null for, ends the run
		// silently.
		if (args.length != 3) {
			return;
		}
		String day = args[0];
		if (DateUtil.getDay(day) == null) {
			return;
		}

		RealTimeCountryDau realTimeCountryDau= new RealTimeCountryDau();
		realTimeCountryDau.selectAndInsertMysql(day, args[1], args[2]);
		
	}
}
