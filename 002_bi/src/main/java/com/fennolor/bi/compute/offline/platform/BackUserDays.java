/*
 * Computes, per platform, how many users active on a given day had been away since before each of
 * 7-, 14- and 30-day lookback windows, overall and among VIPs, and writes one row per platform
 * into the matching back_user table. selectAndInsertMysql opens one big-data statement, builds a
 * platform-keyed map of BackUserDTO counters for each window with getBackUserInfo, then for each
 * non-empty map runs a batched delete of that day's platform rows, the inserts and a commit.
 * Windows whose start date fails DateUtil.isOpenedDate return null and are skipped; BackUserDTO
 * derives the return rates.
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

public class BackUserDays extends SQLBase
{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Rows carry serverid and channelid as the literal '0' and the platform as platformid, with
	 * day stored as the parsed dayTime.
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
		Timestamp dayTime = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
		try
		{
			statement = getBigDataStatement(statementId);
			// All three windows are read before anything is written, so a query failure leaves
			// every table unchanged.
			Map<String, BackUserDTO> result7Day = getBackUserInfo(statement, rs, day, -7);
			Map<String, BackUserDTO> result14Day = getBackUserInfo(statement, rs, day, -14);
			Map<String, BackUserDTO> result30Day = getBackUserInfo(statement, rs, day, -30);
			// Both null and empty maps skip the table, so an empty result leaves any earlier rows
			// for that day in place.
			if (null != result7Day && !result7Day.isEmpty())
			{
				String sql = "insert into back_user_7day (day,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,'0',?,'0',?,?,?,?,?,?)";
				preStatement7 = getMysqlStatement(sql);
				String sql1 = "delete from back_user_7day where day = '" + day + "' and serverid ='0' and platformid != '0' and channelid='0'";
				// Queued ahead of the inserts so the batch first removes that day's rows with
				// platformid other than '0'; rerunning a day replaces its rows instead of adding
				// duplicates.
				preStatement7.addBatch(sql1);
				for (Entry<String, BackUserDTO> entry : result7Day.entrySet())
				{
					preStatement7.setTimestamp(1, dayTime);
					preStatement7.setString(2, entry.getKey());
					preStatement7.setInt(3, entry.getValue().getDayUserActive());
					preStatement7.setInt(4, entry.getValue().getDayBackUser());
					preStatement7.setInt(5, entry.getValue().getDayVipUserActive());
					preStatement7.setInt(6, entry.getValue().getDayVipBackUser());
					preStatement7.setDouble(7, entry.getValue().getDayBackRate());
					preStatement7.setDouble(8, entry.getValue().getDayVipBackRate());
					preStatement7.addBatch();
				}
				preStatement7.executeBatch();
				// Each table's batch gets its own commit on the statement's connection.
				preStatement7.getConnection().commit();
			}
			if (null != result14Day && !result14Day.isEmpty())
			{
				String sql = "insert into back_user_14day (day,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,'0',?,'0',?,?,?,?,?,?)";
				preStatement14 = getMysqlStatement(sql);
				String sql1 = "delete from back_user_14day where day = '" + day + "' and serverid ='0' and platformid != '0' and channelid='0'";
				preStatement14.addBatch(sql1);
				for (Entry<String, BackUserDTO> entry : result14Day.entrySet())
				{
					preStatement14.setTimestamp(1, dayTime);
					preStatement14.setString(2, entry.getKey());
					preStatement14.setInt(3, entry.getValue().getDayUserActive());
					preStatement14.setInt(4, entry.getValue().getDayBackUser());
					preStatement14.setInt(5, entry.getValue().getDayVipUserActive());
					preStatement14.setInt(6, entry.getValue().getDayVipBackUser());
					preStatement14.setDouble(7, entry.getValue().getDayBackRate());
					preStatement14.setDouble(8, entry.getValue().getDayVipBackRate());
					preStatement14.addBatch();
				}
				preStatement14.executeBatch();
				preStatement14.getConnection().commit();
			}
			if (null != result30Day && !result30Day.isEmpty())
			{
				String sql = "insert into back_user_30day (day,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,'0',?,'0',?,?,?,?,?,?)";
				preStatement30 = getMysqlStatement(sql);
				String sql1 = "delete from back_user_30day where day = '" + day + "' and serverid ='0' and platformid != '0' and channelid='0'";
				preStatement30.addBatch(sql1);
				for (Entry<String, BackUserDTO> entry : result30Day.entrySet())
				{
					preStatement30.setTimestamp(1, dayTime);
					preStatement30.setString(2, entry.getKey());
					preStatement30.setInt(3, entry.getValue().getDayUserActive());
					preStatement30.setInt(4, entry.getValue().getDayBackUser());
					preStatement30.setInt(5, entry.getValue().getDayVipUserActive());
					preStatement30.setInt(6, entry.getValue().getDayVipBackUser());
					preStatement30.setDouble(7, entry.getValue().getDayBackRate());
					preStatement30.setDouble(8, entry.getValue().getDayVipBackRate());
					preStatement30.addBatch();
				}
				preStatement30.executeBatch();
				preStatement30.getConnection().commit();
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}
		finally
		{
			// Runs on success or failure; statements for skipped windows are still null.
			closeAllConnection(preStatement7, preStatement14, preStatement30, statement, rs);
		}
	}

	/** 获取回流信息 */
	private Map<String, BackUserDTO> getBackUserInfo(Statement statement, ResultSet rs, String day, int beforeDays) throws SQLException
	{
		// Null when the window's start date, at offset beforeDays from day, fails
		// DateUtil.isOpenedDate; otherwise four per-platform counts are merged by platform key,
		// and a platform absent from a query keeps 0 for that counter.
		if (!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, beforeDays)))
		{
			return null;
		}
		// 回流用户统计
		Map<String, BackUserDTO> map = new HashMap<>();
		// Snapshot date of totaluserlastlogin, offset -1 from day.
		String lastLoginDt = DateUtil.getFewDaysAgoString(day, -1);
		// Cutoff at the last second of the window's start date; these queries require
		// lastlogintime strictly before it, unlike the '<=' used for devices in BackMacDays.
		String lastLoginEnd = DateUtil.getFewDaysAgoString(day, beforeDays) + " 23:59:59";
		// dayUserActive: distinct active users per platform on day, with no server or channel
		// filter; it is the overall rate's denominator.
		String sql = "select platform,count(distinct userid) from dayuseractive " + "where dt = '" + day + "'  group by platform;";
		rs = statement.executeQuery(sql);
		while (rs.next())
		{
			String m = rs.getString(1);
			BackUserDTO dto = map.get(m);
			if (null == dto)
			{
				dto = new BackUserDTO();
				map.put(m, dto);
			}
			dto.setDayUserActive(rs.getInt(2));
		}
		rs.close();
		rs = null;
		// dayBackUser: users active on day whose last login on the same platform, in the serverid
		// 0, channel '0', platform > 0 snapshot, falls before the cutoff.
		String sql1 = "select a.platform,count(distinct a.userid) from " + "(select distinct platform,userid from dayuseractive where dt = '" + day + "') as a "
				+ "join (select distinct platform,userid from totaluserlastlogin where dt = '" + lastLoginDt + "'" + " and serverid = 0 and platform > 0 and channel ='0' and lastlogintime<'" + lastLoginEnd
				+ "') b " + "on a.userid = b.userid and a.platform = b.platform " + "group by a.platform;";
		rs = statement.executeQuery(sql1);
		while (rs.next())
		{
			String m = rs.getString(1);
			BackUserDTO dto = map.get(m);
			if (null == dto)
			{
				dto = new BackUserDTO();
				map.put(m, dto);
			}
			dto.setDayBackUser(rs.getInt(2));
		}
		rs.close();
		rs = null;
		// dayVipUserActive: users active on day who reached afterlevel > 0 in viplevelup on the
		// same platform on a date from mOpenDate up to, but not including, day; the VIP rate's
		// denominator.
		String sql2 = "select a.platform,count(distinct a.userid) from " + "(select distinct platform,userid from dayuseractive where dt = '" + day + "' ) as a "
				+ "join (select distinct platform,userid from viplevelup where dt>='" + mOpenDate + "' and dt<'" + day + "' and afterlevel>0) b "
				+ "on a.userid = b.userid and a.platform = b.platform " + "group by a.platform;";
		rs = statement.executeQuery(sql2);
		while (rs.next())
		{
			String m = rs.getString(1);
			BackUserDTO dto = map.get(m);
			if (null == dto)
			{
				dto = new BackUserDTO();
				map.put(m, dto);
			}
			dto.setDayVipUserActive(rs.getInt(2));
		}
		rs.close();
		rs = null;
		// dayVipBackUser: users meeting both the returning condition of sql1 and the VIP condition
		// of sql2, each matched on platform.
		String sql3 = "select a.platform,count(distinct a.userid) from " + "(select distinct platform,userid from dayuseractive where dt = '" + day + "') as a "
				+ "join (select distinct platform,userid from totaluserlastlogin "
				+ "where dt = '" + lastLoginDt + "' and serverid = 0 and platform > 0 and channel ='0' and lastlogintime<'" + lastLoginEnd + "') b " + "on a.userid = b.userid and a.platform = b.platform  "
				+ "join (select distinct platform,userid from viplevelup where dt>='" + mOpenDate + "' and dt<'" + day + "' and afterlevel>0) c "
				+ "on a.userid = c.userid and a.platform = c.platform " + "group by a.platform;";
		rs = statement.executeQuery(sql3);
		while (rs.next())
		{
			String m = rs.getString(1);
			BackUserDTO dto = map.get(m);
			if (null == dto)
			{
				dto = new BackUserDTO();
				map.put(m, dto);
			}
			dto.setDayVipBackUser(rs.getInt(2));
		}
		rs.close();
		rs = null;
		return map;
	}

	/**
	 * Runs only with exactly two arguments whose first parses with DateUtil.getDay; otherwise
	 * returns silently.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length == 2 && DateUtil.getDay(args[0]) != null)
		{
			BackUserDays backUserCount = new BackUserDays();
			backUserCount.selectAndInsertMysql(args[0], args[1]);
		}
	}

	/**
	 * 用户回流
	 */
	private static final class BackUserDTO
	{
		/** 当天活跃用户 */
		private int	dayUserActive		= 0;
		/** 流失用户在当天回流数 */
		private int	dayBackUser			= 0;
		/** 当天活跃VIP用户 */
		private int	dayVipUserActive	= 0;
		/** VIP流失用户在当天回流数 */
		private int	dayVipBackUser		= 0;

		public int getDayUserActive()
		{
			return dayUserActive;
		}

		public void setDayUserActive(int dayUserActive)
		{
			this.dayUserActive = dayUserActive;
		}

		public int getDayBackUser()
		{
			return dayBackUser;
		}

		public void setDayBackUser(int dayBackUser)
		{
			this.dayBackUser = dayBackUser;
		}

		public int getDayVipUserActive()
		{
			return dayVipUserActive;
		}

		public void setDayVipUserActive(int dayVipUserActive)
		{
			this.dayVipUserActive = dayVipUserActive;
		}

		public int getDayVipBackUser()
		{
			return dayVipBackUser;
		}

		public void setDayVipBackUser(int dayVipBackUser)
		{
			this.dayVipBackUser = dayVipBackUser;
		}

		/**
		 * Returning share of active users, 0 when none were active; for example 12 returning out
		 * of 400 active gives 0.03.
		 */
		public double getDayBackRate()
		{
			return dayUserActive == 0 ? 0 : dayBackUser * 1.0 / dayUserActive;
		}

		/**
		 * VIP returning share, with the same zero guard when no VIP was active.
		 */
		public double getDayVipBackRate()
		{
			return dayVipUserActive == 0 ? 0 : dayVipBackUser * 1.0 / dayVipUserActive;
		}

		@Override
		public String toString()
		{
			return "BackUserDTO [dayUserActive=" + dayUserActive + ", dayBackUser=" + dayBackUser + ", dayVipUserActive=" + dayVipUserActive + ", dayVipBackUser=" + dayVipBackUser + "]";
		}
	}
}
