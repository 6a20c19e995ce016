/*
 * Computes returning-user statistics per server for one day and writes them to three MySQL tables,
 * one each for 7-, 14- and 30-day lookback windows. selectAndInsertMysql calls getBackUserInfo
 * once per window on one shared big-data Statement. Each call runs four aggregate queries and
 * merges their per-server counts into a BackUserDTO map keyed by server id. Each non-null,
 * non-empty map becomes a batch: a delete of that day's server-level rows, then one insert per
 * server, then execute and commit. The timezone is spliced into SQL text rather than bound, so it
 * is checked as numeric before anything is built.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackUserDays extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementID, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementID, timezone);
		// Runs before any SQL is assembled because timezone is concatenated into queries, deletes
		// and inserts; a null timezone is let through without a check.
		requireNumericTimezone(timezone);
		
		TimeUtil ti = new TimeUtil();
		
		Statement conn = null;
		ResultSet rs = null;
		PreparedStatement mysql_back_user_7_pstmt = null;
		PreparedStatement mysql_back_user_14_pstmt = null;
		PreparedStatement mysql_back_user_30_pstmt = null;
		// The day is converted once and bound as parameter 1 of every insert row in all three
		// tables.
		Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());
		try {
			conn = this.getBigDataStatement(statementID);
			// The window length reaches getBackUserInfo as fewDays; a null result means that
			// window's start date failed DateUtil.isOpenedDate, so its table is left untouched
			// below.
			Map<String, BackUserDTO> back7 = this.getBackUserInfo(conn, rs, day, -7, timezone);
			Map<String, BackUserDTO> back14 = this.getBackUserInfo(conn, rs, day, -14, timezone);
			Map<String, BackUserDTO> back30 = this.getBackUserInfo(conn, rs, day, -30, timezone);

			// Returning here skips every write and also the closing timing log line.
			if (null == back7 && null == back7 && null == back30) {
				LOGGER.info("result is empty, skip!");
	            return;
	        }
			
			// Timezone is literal in the insert and platformid and channelid are fixed '0', so
			// each row is a server-level aggregate; the eight placeholders are day, serverid and
			// six metrics.
			if(null != back7 && !back7.isEmpty()){
				StringBuilder fsb = new StringBuilder();
				fsb.append("insert into back_user_7day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,");
				fsb.append(timezone);
				fsb.append(",?,'0','0',?,?,?,?,?,?)");
				mysql_back_user_7_pstmt = this.getMysqlStatement(fsb.toString());
				StringBuilder fsb2 = new StringBuilder();
				fsb2.append("delete from back_user_7day where day = '");
				fsb2.append(day);
				fsb2.append("' and serverid !='0' and platformid = '0' and channelid='0' and timezone=");
				fsb2.append(timezone);
				fsb2.append("");
				
				// The delete is the first entry in the batch, so the old rows for this day and
				// timezone with serverid not '0' and platform and channel '0' are removed before
				// the new rows go in. Rerunning a day therefore replaces its rows instead of
				// duplicating them.
				mysql_back_user_7_pstmt.addBatch(fsb2.toString());
				for (Map.Entry<String, BackUserDTO> entry : back7.entrySet()) {
					mysql_back_user_7_pstmt.setTimestamp(1, today);
					mysql_back_user_7_pstmt.setString(2, entry.getKey());
					mysql_back_user_7_pstmt.setInt(3, entry.getValue().getDayUserActive());
					mysql_back_user_7_pstmt.setInt(4, entry.getValue().getDayBackUser());
					mysql_back_user_7_pstmt.setInt(5, entry.getValue().getDayVipUserActive());
					mysql_back_user_7_pstmt.setInt(6, entry.getValue().getDayVipBackUser());
					mysql_back_user_7_pstmt.setDouble(7, entry.getValue().getDayBackRate());
					mysql_back_user_7_pstmt.setDouble(8, entry.getValue().getDayVipBackRate());
					mysql_back_user_7_pstmt.addBatch();
				}
				
				mysql_back_user_7_pstmt.executeBatch();
				// Each table commits on its own, so an exception in a later window leaves rows
				// already committed for earlier windows in place.
				mysql_back_user_7_pstmt.getConnection().commit();
			}
			
			// Same delete-then-insert batch as the 7-day table, filled from the 14-day counts.
			if(null != back14 && !back14.isEmpty()){
				StringBuilder fsb = new StringBuilder();
				fsb.append("insert into back_user_14day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,");
				fsb.append(timezone);
				fsb.append(",?,'0','0',?,?,?,?,?,?)");
				mysql_back_user_14_pstmt = this.getMysqlStatement(fsb.toString());
				StringBuilder fsb2 = new StringBuilder();
				fsb2.append("delete from back_user_14day where day = '");
				fsb2.append(day);
				fsb2.append("' and serverid !='0' and platformid = '0' and channelid='0' and timezone=");
				fsb2.append(timezone);
				fsb2.append("");
				
				mysql_back_user_14_pstmt.addBatch(fsb2.toString());
				for (Map.Entry<String, BackUserDTO> entry : back14.entrySet()) {
					mysql_back_user_14_pstmt.setTimestamp(1, today);
					mysql_back_user_14_pstmt.setString(2, entry.getKey());
					mysql_back_user_14_pstmt.setInt(3, entry.getValue().getDayUserActive());
					mysql_back_user_14_pstmt.setInt(4, entry.getValue().getDayBackUser());
					mysql_back_user_14_pstmt.setInt(5, entry.getValue().getDayVipUserActive());
					mysql_back_user_14_pstmt.setInt(6, entry.getValue().getDayVipBackUser());
					mysql_back_user_14_pstmt.setDouble(7, entry.getValue().getDayBackRate());
					mysql_back_user_14_pstmt.setDouble(8, entry.getValue().getDayVipBackRate());
					mysql_back_user_14_pstmt.addBatch();
				}
				
				mysql_back_user_14_pstmt.executeBatch();
				mysql_back_user_14_pstmt.getConnection().commit();
			}
			
			// Same pattern again for the 30-day table.
			if(null != back30 && !back30.isEmpty()){
				StringBuilder fsb = new StringBuilder();
				fsb.append("insert into back_user_30day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,");
				fsb.append(timezone);
				fsb.append(",?,'0','0',?,?,?,?,?,?)");
				
				mysql_back_user_30_pstmt = this.getMysqlStatement(fsb.toString());
				
				StringBuilder fsb2 = new StringBuilder();
				fsb2.append("delete from back_user_30day where day = '");
				fsb2.append(day);
				fsb2.append("' and serverid !='0' and platformid = '0' and channelid='0' and timezone=");
				fsb2.append(timezone);
				fsb2.append("");
				
				mysql_back_user_30_pstmt.addBatch(fsb2.toString());
				for (Map.Entry<String, BackUserDTO> entry : back30.entrySet()) {
					mysql_back_user_30_pstmt.setTimestamp(1, today);
					mysql_back_user_30_pstmt.setString(2, entry.getKey());
					mysql_back_user_30_pstmt.setInt(3, entry.getValue().getDayUserActive());
					mysql_back_user_30_pstmt.setInt(4, entry.getValue().getDayBackUser());
					mysql_back_user_30_pstmt.setInt(5, entry.getValue().getDayVipUserActive());
					mysql_back_user_30_pstmt.setInt(6, entry.getValue().getDayVipBackUser());
					mysql_back_user_30_pstmt.setDouble(7, entry.getValue().getDayBackRate());
					mysql_back_user_30_pstmt.setDouble(8, entry.getValue().getDayVipBackRate());
					mysql_back_user_30_pstmt.addBatch();
				}
				
				mysql_back_user_30_pstmt.executeBatch();
				mysql_back_user_30_pstmt.getConnection().commit();
			}
			
			LOGGER.info("end, useTime={}", ti.getTimeAndReset());
		} finally {
			// Runs on success, early return and exception alike; statements for skipped windows
			// are still null when passed here.
			this.closeAllConnection(mysql_back_user_7_pstmt, mysql_back_user_14_pstmt, mysql_back_user_30_pstmt, conn, rs);
		}
	}

	/**
	 * Runs four queries on the shared Statement: distinct active users on day, returning users,
	 * active VIP users, and returning VIP users. Returning means active on day with a last login
	 * at or before the window cutoff. Each result row finds or creates the DTO for its serverid
	 * and sets one field, so a server absent from a query keeps 0 for that count. The rs parameter
	 * is reassigned locally and closed after each query.
	 */
	private Map<String, BackUserDTO> getBackUserInfo(Statement conn, ResultSet rs, String day, int fewDays, String timezone) throws SQLException {
		// Gate on the window's start date: if it is not an opened date no query runs and null is
		// returned.
		if (!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, fewDays))) {
			return null;
		}

		Map<String, BackUserDTO> result = new HashMap<String, BackUserDTO>();
		// Both returning-user queries read the totaluserlastlogin partition for this date.
		String new_day = DateUtil.getFewDaysAgoString(day, -1);
		// Cutoff is the last second of the date DateUtil derives from day and fewDays, for example
		// the date for fewDays -7 followed by 23:59:59.
		String backdate = DateUtil.getFewDaysAgoString(day, fewDays) + " 23:59:59";
		StringBuilder fsb = new StringBuilder();
		// fsb filters viplevelup from mOpenDate onward. In multi-timezone mode it reads partitions
		// up to the day after day and trims them by eventtime at the end of day in the given
		// timezone, because a local day crosses dt partitions. Otherwise it takes partitions
		// strictly before day.
		if (is_multi_timezone.equals("true")) {
			String new_day1 = DateUtil.getFewDaysAgoString(day, 1);
			long endstamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
			fsb.append(" dt>='").append(mOpenDate).append("' and dt<='").append(new_day1).append("' and eventtime <= ").append(endstamp).append(" ");
		} else {
			fsb.append(" dt>='").append(mOpenDate).append("' and dt<'").append(day).append("' ");
		}
		String removeuseridtable = "";
		String removeuseridcolum = "";
		// Left join plus the "c.userid is null" condition keeps only users with no usertype 1 row
		// in remove_userid_kudu since mOpenDate.
		if (remove_userid != null && remove_userid.equals("true")) {
			StringBuilder rsb = new StringBuilder();
			rsb.append(" left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '").append(mOpenDate).append("' and c.usertype = 1 ");
			removeuseridtable = rsb.toString();
			removeuseridcolum = " and c.userid is null ";
		}
		
		// 日活用户数
		StringBuilder sb = new StringBuilder();
		sb.append("select a.serverid, count(distinct a.userid) from dayuseractive a ");
		sb.append(removeuseridtable);
		sb.append(" where a.dt = '");
		sb.append(day);
		sb.append("' and a.timezone=");
		sb.append(timezone);
		sb.append(removeuseridcolum);
		sb.append("  group by a.serverid");
		
		// Per-server count of distinct users active on day; it becomes the denominator of the back
		// rate.
		rs = conn.executeQuery(sb.toString());
		while (rs.next()) {
			String serverid = rs.getString(1);
			// Find-or-create keeps one DTO per server across all four queries, whichever query
			// first returns that server.
			BackUserDTO ret = result.get(serverid);
			if (null == ret) {
				ret = new BackUserDTO();
				result.put(serverid, ret);
			}
			ret.setDayUserActive(rs.getInt(2));
		}
		rs.close();
		rs = null;

		// 回归用户数
		sb = new StringBuilder();
		// Joins on both userid and serverid, so a user counts as returning only on the server
		// whose last-login row falls before the cutoff.
		sb.append("select a.serverid,count(distinct a.userid) from ");
		sb.append("(select distinct a.serverid, a.userid from dayuseractive a ");
		sb.append(removeuseridtable);
		sb.append(" where a.dt = '");
		sb.append(day);
		sb.append("' and a.timezone=");
		sb.append(timezone);
		sb.append(removeuseridcolum + ") as a ");
		sb.append("join (select distinct serverid,userid from totaluserlastlogin where dt = '");
		sb.append(new_day);
		sb.append("' and timezone=");
		sb.append(timezone);
		// Restricts the snapshot to server-level rows, matching the platform and channel '0' rows
		// written later.
		sb.append(" and serverid > 0 and platform = 0 and channel ='0' and lastlogintime<'");
		sb.append(backdate);
		sb.append("') b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid;");
		rs = conn.executeQuery(sb.toString());
		while (rs.next()) {
			String serverid = rs.getString(1);
			BackUserDTO ret = result.get(serverid);
			if (null == ret) {
				ret = new BackUserDTO();
				result.put(serverid, ret);
			}
			ret.setDayBackUser(rs.getInt(2));
		}
		rs.close();
		rs = null;

		// vip用户数
		sb = new StringBuilder();
		sb.append("select a.serverid,count(distinct a.userid) from ");
		sb.append("(select distinct a.serverid, a.userid from dayuseractive a ");
		sb.append(removeuseridtable);
		sb.append(" where a.dt = '");
		sb.append(day);
		sb.append("' and a.timezone=");
		sb.append(timezone);
		sb.append(removeuseridcolum + ") as a ");
		// A VIP user here is any active user who reached a level above 0 within the fsb range.
		sb.append("join (select distinct serverid,userid from viplevelup where ").append(fsb.toString()).append(" and afterlevel>0) b ");
		sb.append(" on a.userid = b.userid and a.serverid = b.serverid group by a.serverid;");

		rs = conn.executeQuery(sb.toString());
		while (rs.next()) {
			String serverid = rs.getString(1);
			BackUserDTO ret = result.get(serverid);
			if (null == ret) {
				ret = new BackUserDTO();
				result.put(serverid, ret);
			}
			ret.setDayVipUserActive(rs.getInt(2));
		}
		rs.close();
		rs = null;

		// vip回归用户数
		sb = new StringBuilder();
		sb.append("select a.serverid,count(distinct a.userid) from ");
		sb.append("(select distinct a.serverid, a.userid from dayuseractive a ");
		sb.append(removeuseridtable);
		sb.append(" where a.dt = '");
		sb.append(day);
		sb.append("' and a.timezone=");
		sb.append(timezone);
		sb.append(removeuseridcolum + ") as a ");
		sb.append("join (select distinct serverid,userid from totaluserlastlogin where dt = '");
		sb.append(new_day);
		sb.append("' and timezone=");
		sb.append(timezone);
		sb.append(" and serverid > 0 and platform = 0 and channel ='0' and lastlogintime<='");
		sb.append(backdate);
		sb.append("') b on a.userid = b.userid and a.serverid = b.serverid ");
		// Returning VIP users must match all three sets (active today, old last login, VIP
		// history) on the same server.
		sb.append(" join (select distinct serverid,userid from viplevelup where ").append(fsb.toString()).append(" and afterlevel>0) c ");
		sb.append(" on a.userid = c.userid and a.serverid = c.serverid group by a.serverid;");

		rs = conn.executeQuery(sb.toString());
		while (rs.next()) {
			String serverid = rs.getString(1);
			BackUserDTO ret = result.get(serverid);
			if (null == ret) {
				ret = new BackUserDTO();
				result.put(serverid, ret);
			}
			ret.setDayVipBackUser(rs.getInt(2));
		}
		rs.close();
		rs = null;

		return result;
	}
	
	/**
	 * Mutable per-server holder for the four counts, all starting at 0; the two rates are derived
	 * when read rather than stored.
	 */
	private static final class BackUserDTO {
		private int dayUserActive = 0;
		private int dayBackUser = 0;
		private int dayVipUserActive = 0;
		private int dayVipBackUser = 0;

		public BackUserDTO() {
		}

		public int getDayUserActive() {
			return dayUserActive;
		}

		public void setDayUserActive(int dayUserActive) {
			this.dayUserActive = dayUserActive;
		}

		public int getDayBackUser() {
			return dayBackUser;
		}

		public void setDayBackUser(int dayBackUser) {
			this.dayBackUser = dayBackUser;
		}

		public int getDayVipUserActive() {
			return dayVipUserActive;
		}

		public void setDayVipUserActive(int dayVipUserActive) {
			this.dayVipUserActive = dayVipUserActive;
		}

		public int getDayVipBackUser() {
			return dayVipBackUser;
		}

		public void setDayVipBackUser(int dayVipBackUser) {
			this.dayVipBackUser = dayVipBackUser;
		}
		
		/**
		 * For example, 30 returning of 120 active gives 0.25; zero active users yields 0 instead
		 * of a division result.
		 */
		public double getDayBackRate() {
			return dayUserActive == 0 ? 0 : dayBackUser * 1.0 / dayUserActive;
		}

		/**
		 * Same ratio for VIP counts, for example 3 of 12 gives 0.25, and 0 when there are no
		 * active VIP users.
		 */
		public double getDayVipBackRate() {
			return dayVipUserActive == 0 ? 0 : dayVipBackUser * 1.0 / dayVipUserActive;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("BackUserDTO [dayUserActive=");
			builder.append(dayUserActive);
			builder.append(", dayBackUser=");
			builder.append(dayBackUser);
			builder.append(", dayVipUserActive=");
			builder.append(dayVipUserActive);
			builder.append(", dayVipBackUser=");
			builder.append(dayVipBackUser);
			builder.append("]");
			return builder.toString();
		}
	}
	
	/**
	 * BigDecimal parsing accepts values such as "8" or "-5.5" and rejects other text, wrapping the
	 * failure in IllegalArgumentException with the cause kept.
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
	 * Expects day, statement id and timezone; a wrong argument count, or a day that
	 * DateUtil.getDay maps to null, returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		new BackUserDays().selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
