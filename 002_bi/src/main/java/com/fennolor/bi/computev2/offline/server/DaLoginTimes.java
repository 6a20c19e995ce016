/*
 * Computes, for one day, each server's total logins, distinct login users and average logins per
 * user from userlogin. It replaces the day's server-level rows in da_logintimes with those
 * results. One aggregate query runs on the big-data Statement, and its rows stream into a MySQL
 * batch that starts with a delete and ends with a single commit. The timezone is checked as
 * numeric first because it is concatenated into both the query and the write SQL.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.NumberUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录次数
 */
public class DaLoginTimes extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementID, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementID, timezone);
		requireNumericTimezone(timezone);
		
		TimeUtil ti = new TimeUtil();
		
		PreparedStatement pstmt = null;
		Statement conn = null;
		ResultSet rs = null;
		try {
			StringBuilder sb = new StringBuilder();
			String removeuseridtable = "";
			String removeuseridcolum = "";
			// Anti-join: the left join and "c.userid is null" drop users that have a usertype 1
			// row in remove_userid_kudu since mOpenDate.
			if (remove_userid != null && remove_userid.equals("true")) {
				StringBuilder rsb = new StringBuilder();
				rsb.append(" left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '").append(mOpenDate).append("' and c.usertype = 1 ");
				removeuseridtable = rsb.toString();
				removeuseridcolum = " and c.userid is null ";
			}
			// A local day in the given timezone can span two dt partitions, so this scans the day
			// before through the day after and keeps only eventtimes between the local day's first
			// and last second.
			if (is_multi_timezone.equals("true")) {
				String new_day = DateUtil.getFewDaysAgoString(day, -1);
				String new_day1 = DateUtil.getFewDaysAgoString(day, 1);
				long startstamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endstamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				sb.append("select a.serverid,count(a.userid), count(distinct a.userid) from userlogin a ");
				sb.append(removeuseridtable);
				sb.append(" where a.dt >= '");
				sb.append(new_day);
				sb.append("' and a.dt <= '");
				sb.append(new_day1);
				sb.append("' and a.eventtime >= ");
				sb.append(startstamp);
				sb.append(" and a.eventtime <= ");
				sb.append(endstamp);
				sb.append(" ");
				sb.append(removeuseridcolum);
				sb.append(" group by a.serverid order by a.serverid");
			} else {
				sb.append("select a.serverid,count(a.userid), count(distinct a.userid) from userlogin a ");
				sb.append(removeuseridtable);
				sb.append(" where a.dt = '");
				sb.append(day);
				sb.append("'");
				sb.append(removeuseridcolum);
				sb.append(" group by a.serverid order by a.serverid");
			}
			conn = this.getBigDataStatement(statementID);
			rs = conn.executeQuery(sb.toString());
			StringBuilder fsb = new StringBuilder();
			fsb.append("insert into da_logintimes (day,timezone,serverid,totaltimes,usernums,averagetimes) values (?,");
			fsb.append(timezone);
			fsb.append(",?,?,?,?)");
			pstmt = this.getMysqlStatement(fsb.toString());
			
			StringBuilder fsb2 = new StringBuilder();
			fsb2.append("delete from da_logintimes where day = '");
			fsb2.append(day);
			fsb2.append("' and serverid != '0' and channelid = '0' and platformid = '0' and timezone=");
			fsb2.append(timezone);
			fsb2.append("");
			
			// Queued first so the old rows for this day, timezone and non-zero servers are deleted
			// before the new rows are inserted.
			pstmt.addBatch(fsb2.toString());
			
			Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				pstmt.setTimestamp(1, today);
				pstmt.setLong(2, rs.getLong(1));
				pstmt.setLong(3, rs.getLong(2));
				pstmt.setInt(4, rs.getInt(3));
				// Average is total logins over distinct users, for example 45 logins by 10 users
				// gives 4.5; the total passes through NumberUtil.doubleKeepTwoNumber before the
				// division.
				pstmt.setDouble(5, NumberUtil.doubleKeepTwoNumber(rs.getLong(2) * 1.0) / rs.getInt(3));
				
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.getConnection().commit();
			
			LOGGER.info("end, useTime={}", ti.getTimeAndReset());
		} finally {
			this.closeAllConnection(pstmt, conn, rs);
		}
	}
	
	/**
	 * Rejects any non-null timezone that BigDecimal cannot parse, since the value is written
	 * straight into SQL text.
	 */
	private static void requireNumericTimezone(String timezone) {
		if (timezone != null) {
			try {
				new BigDecimal(timezone);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("timezone must be numeric: " + timezone, e);
			}
		}
	}

	/**
	 * Expects day, statement id and timezone, and returns silently on a wrong count or a day
	 * DateUtil.getDay maps to null.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        new DaLoginTimes().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
