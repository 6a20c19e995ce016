/*
 * Computes, per platform, how many devices of returning users were active on a given day over 7-,
 * 14- and 30-day lookback windows, and writes one row per platform into the matching back_mac
 * table. selectAndInsertMysql opens one big-data statement and calls getBackMacInfo once per
 * window, which merges four aggregate queries into a platform-keyed map of BackMacDTO counters.
 * For each window it then replaces that day's platform-level rows with a batched delete followed
 * by inserts. A window whose start date fails DateUtil.isOpenedDate yields null and its table is
 * left untouched.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackMacDays extends SQLBase
{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Every row stores serverid and channelid as the literal '0', so each row is a platform-wide
	 * total, and its day column holds dayTime.
	 */
	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception
	{
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		Statement statement = null;
		ResultSet rs = null;
		PreparedStatement preStatement7 = null;
		PreparedStatement preStatement14 = null;
		PreparedStatement preStatement30 = null;
		// Parsed once for all rows; main calls this only after DateUtil.getDay has accepted the
		// same string.
		Timestamp dayTime = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
		try
		{
			statement = getBigDataStatement(statementId);
			// All three windows are queried on the same statement before any write, so a query
			// failure leaves every table unchanged.
			Map<String, BackMacDTO> result7Day = getBackMacInfo(statement, rs, day, -7);
			Map<String, BackMacDTO> result14Day = getBackMacInfo(statement, rs, day, -14);
			Map<String, BackMacDTO> result30Day = getBackMacInfo(statement, rs, day, -30);
			// Only a null map skips the table; a non-null but empty map still runs the delete and
			// commits, clearing that day's platform rows.
			if (null != result7Day)
			{
				String sql = "insert into back_mac_7day (day,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,'0',?,'0',?,?,?,?,?,?)";
				preStatement7 = getMysqlStatement(sql);
				String sql1 = "delete from back_mac_7day where day = '" + day + "' and serverid ='0' and platformid != '0' and channelid='0'";
				// The delete is queued as the first batch entry so it runs before the inserts;
				// rerunning a day therefore replaces, rather than duplicates, its rows with
				// platformid other than '0'.
				preStatement7.addBatch(sql1);
				for (Entry<String, BackMacDTO> entry : result7Day.entrySet())
				{
					preStatement7.setTimestamp(1, dayTime);
					preStatement7.setString(2, entry.getKey());
					preStatement7.setInt(3, entry.getValue().getDayMacOldUser());
					preStatement7.setInt(4, entry.getValue().getDayMacNewUser());
					preStatement7.setInt(5, entry.getValue().getActiveOldUserMacs());
					preStatement7.setInt(6, entry.getValue().getActiveNewUserMacs());
					preStatement7.setDouble(7, entry.getValue().getOldUserMacRate());
					preStatement7.setDouble(8, entry.getValue().getNewUserMacRate());
					preStatement7.addBatch();
				}
				preStatement7.executeBatch();
				// Each table's batch gets its own commit on the statement's connection.
				preStatement7.getConnection().commit();
			}
			if (null != result14Day)
			{
				String sql = "insert into back_mac_14day (day,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,'0',?,'0',?,?,?,?,?,?)";
				preStatement14 = getMysqlStatement(sql);
				String sql1 = "delete from back_mac_14day where day = '" + day + "' and serverid ='0' and platformid != '0' and channelid='0'";
				preStatement14.addBatch(sql1);
				for (Entry<String, BackMacDTO> entry : result14Day.entrySet())
				{
					preStatement14.setTimestamp(1, dayTime);
					preStatement14.setString(2, entry.getKey());
					preStatement14.setInt(3, entry.getValue().getDayMacOldUser());
					preStatement14.setInt(4, entry.getValue().getDayMacNewUser());
					preStatement14.setInt(5, entry.getValue().getActiveOldUserMacs());
					preStatement14.setInt(6, entry.getValue().getActiveNewUserMacs());
					preStatement14.setDouble(7, entry.getValue().getOldUserMacRate());
					preStatement14.setDouble(8, entry.getValue().getNewUserMacRate());
					preStatement14.addBatch();
				}
				preStatement14.executeBatch();
				preStatement14.getConnection().commit();
			}
			if (null != result30Day)
			{
				String sql = "insert into back_mac_30day (day,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values (?,'0',?,'0',?,?,?,?,?,?)";
				preStatement30 = getMysqlStatement(sql);
				String sql1 = "delete from back_mac_30day where day = '" + day + "' and serverid ='0' and platformid != '0' and channelid='0'";
				preStatement30.addBatch(sql1);
				for (Entry<String, BackMacDTO> entry : result30Day.entrySet())
				{
					preStatement30.setTimestamp(1, dayTime);
					preStatement30.setString(2, entry.getKey());
					preStatement30.setInt(3, entry.getValue().getDayMacOldUser());
					preStatement30.setInt(4, entry.getValue().getDayMacNewUser());
					preStatement30.setInt(5, entry.getValue().getActiveOldUserMacs());
					preStatement30.setInt(6, entry.getValue().getActiveNewUserMacs());
					preStatement30.setDouble(7, entry.getValue().getOldUserMacRate());
					preStatement30.setDouble(8, entry.getValue().getNewUserMacRate());
					preStatement30.addBatch();
				}
				preStatement30.executeBatch();
				preStatement30.getConnection().commit();
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}
		finally
		{
			// Runs on success and on failure; statements for windows that were skipped or not
			// reached are still null here.
			closeAllConnection(preStatement7, preStatement14, preStatement30, statement, rs);
		}
	}

	/** 获取回流信息 */
	private Map<String, BackMacDTO> getBackMacInfo(Statement statement, ResultSet rs, String day, int beforeDays) throws SQLException
	{
		// Returns null when the window's start date, at offset beforeDays from day, fails
		// DateUtil.isOpenedDate; otherwise merges four per-platform device counts into one map
		// keyed by platform.
		if (!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, beforeDays)))
		{
			return null;
		}
		// 回流用户统计
		Map<String, BackMacDTO> map = new HashMap<>();
		// Snapshot date of the last-login table and upper bound of old-user creation, offset -1
		// from day.
		String lastLogindt = DateUtil.getFewDaysAgoString(day, -1);
		// Last-login cutoff is the final second of the window's start date; a device counts as
		// returning only if its last login is at or before it.
		String lastLoginEnt = DateUtil.getFewDaysAgoString(day, beforeDays) + " 23:59:59";
		// dayMacOldUser: distinct devices active on day that match, on device and platform, a
		// last-login snapshot row at or before the cutoff, for users created from mOpenDate up to
		// lastLogindt, grouped by creation platform; both snapshots keep only serverid 0, channel
		// '0', platform > 0.
		String sql = "select c.platform,count(distinct a.deviceid) from " + "(select distinct platform,userid,deviceid from dayuseractive where dt = '" + day + "') as a "
				+ " join (select distinct platform,deviceid from totalmaclastlogin where dt = '" + lastLogindt + "'" + " and serverid = 0 and platform > 0 and channel ='0' and lastlogintime<='" + lastLoginEnt + "') b "
				+ "on a.deviceid = b.deviceid and a.platform = b.platform "
				+ "join (select distinct platform,userid from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + lastLogindt + "' and serverid = 0 and channel = '0' and platform > 0 ) as c "
				+ "on a.userid = c.userid group by c.platform";
		rs = statement.executeQuery(sql);
		while (rs.next())
		{
			// Counters default to 0 and only the matching setter is called, so a platform missing
			// from a query keeps 0 there.
			String m = rs.getString(1);
			BackMacDTO dto = map.get(m);
			if (null == dto)
			{
				dto = new BackMacDTO();
				map.put(m, dto);
			}
			dto.setDayMacOldUser(rs.getInt(2));
		}
		rs.close();
		rs = null;
		// activeOldUserMacs: distinct devices active on day for users created from mOpenDate up to
		// lastLogindt, with no last-login or platform match on the activity side; it is the
		// old-user rate's denominator.
		String sql1 = "select b.platform,count(distinct a.deviceid) from "
				+ "(select distinct userid,deviceid from dayuseractive where dt = '" + day + "' ) as a "
				+ "join (select distinct platform,userid from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + lastLogindt + "'"
				+ " and serverid = 0 and channel = '0' and platform > 0 ) as b on a.userid = b.userid " + "group by b.platform";
		rs = statement.executeQuery(sql1);
		while (rs.next())
		{
			String m = rs.getString(1);
			BackMacDTO dto = map.get(m);
			if (null == dto)
			{
				dto = new BackMacDTO();
				map.put(m, dto);
			}
			dto.setActiveOldUserMacs(rs.getInt(2));
		}
		rs.close();
		rs = null;
		// dayMacNewUser: same as the first query, but limited to users created on day itself.
		String sql2 = "select c.platform,count(distinct a.deviceid) from"
				+ " (select distinct platform,userid, deviceid from dayuseractive where dt = '" + day + "') as a "
				+ " join (select distinct platform,deviceid from totalmaclastlogin where dt = '" + lastLogindt + "'"
				+ " and serverid = 0 and platform > 0 and channel ='0' and lastlogintime<='" + lastLoginEnt + "') b"
				+ " on a.deviceid = b.deviceid and a.platform = b.platform"
				+ " join (select distinct platform,userid from totalusercreate where dt='" + day + "' and serverid = 0 and channel = '0' and platform > 0) as c"
				+ " on a.userid = c.userid group by c.platform";
		rs = statement.executeQuery(sql2);
		while (rs.next())
		{
			String m = rs.getString(1);
			BackMacDTO dto = map.get(m);
			if (null == dto)
			{
				dto = new BackMacDTO();
				map.put(m, dto);
			}
			dto.setDayMacNewUser(rs.getInt(2));
		}
		rs.close();
		rs = null;
		// activeNewUserMacs: distinct devices active on day for users created on day, the new-user
		// rate's denominator.
		String sql3 = "select b.platform,count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '" + day + "' ) as a "
				+ " join (select distinct platform,userid from totalusercreate where dt='" + day + "' and serverid = 0 and channel = '0' and platform > 0) as b"
				+ " on a.userid = b.userid group by b.platform";
		rs = statement.executeQuery(sql3);
		while (rs.next())
		{
			String m = rs.getString(1);
			BackMacDTO dto = map.get(m);
			if (null == dto)
			{
				dto = new BackMacDTO();
				map.put(m, dto);
			}
			dto.setActiveNewUserMacs(rs.getInt(2));
		}
		rs.close();
		rs = null;
		// One entry per platform seen in any of the four queries; may be empty.
		return map;
	}

	/**
	 * Acts only with exactly two arguments, a day string DateUtil.getDay accepts and a statement
	 * id; otherwise returns without work or logging.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length == 2 && DateUtil.getDay(args[0]) != null)
		{
			BackMacDays backMacDays = new BackMacDays();
			backMacDays.selectAndInsertMysql(args[0], args[1]);
		}
	}

	/**
	 * 用户回流
	 */
	private static final class BackMacDTO
	{
		/** 登录用户的老用户mac数 */
		private int	dayMacOldUser		= 0;
		/** 登录用户的新用户mac数 */
		private int	dayMacNewUser		= 0;
		/** 当天活跃老用户Mac数 */
		private int	activeOldUserMacs	= 0;
		/** 当天活跃新用户Mac数 */
		private int	activeNewUserMacs	= 0;

		public int getDayMacOldUser()
		{
			return dayMacOldUser;
		}

		public void setDayMacOldUser(int dayMacOldUser)
		{
			this.dayMacOldUser = dayMacOldUser;
		}

		public int getDayMacNewUser()
		{
			return dayMacNewUser;
		}

		public void setDayMacNewUser(int dayMacNewUser)
		{
			this.dayMacNewUser = dayMacNewUser;
		}

		public int getActiveOldUserMacs()
		{
			return activeOldUserMacs;
		}

		public void setActiveOldUserMacs(int activeOldUserMacs)
		{
			this.activeOldUserMacs = activeOldUserMacs;
		}

		public int getActiveNewUserMacs()
		{
			return activeNewUserMacs;
		}

		public void setActiveNewUserMacs(int activeNewUserMacs)
		{
			this.activeNewUserMacs = activeNewUserMacs;
		}

		/**
		 * Share of old-user active devices that returned, or 0 when there are none; for example 30
		 * returning devices out of 120 active gives 0.25.
		 */
		public double getOldUserMacRate()
		{
			return activeOldUserMacs == 0 ? 0 : dayMacOldUser * 1.0 / activeOldUserMacs;
		}

		/**
		 * Same ratio for users created on day; 0 active devices gives 0 rather than a division by
		 * zero.
		 */
		public double getNewUserMacRate()
		{
			return activeNewUserMacs == 0 ? 0 : dayMacNewUser * 1.0 / activeNewUserMacs;
		}

		@Override
		public String toString()
		{
			return "BackMacDTO [dayMacOldUser=" + dayMacOldUser + ", dayMacNewUser=" + dayMacNewUser + ", activeOldUserMacs=" + activeOldUserMacs + ", activeNewUserMacs=" + activeNewUserMacs + "]";
		}
	}
}
