/*
 * For look-back offsets of 7, 14 and 30 days, counts devices active on day whose last login was no
 * later than the end of the offset's target day, split between older accounts and accounts created
 * on day. It also gives their share of all active devices in each group. selectAndInsertMysql
 * calls getBackMacInfo once per offset on the same big-data statement; four count queries fill a
 * BackMacDTO. Each non-null result goes to back_mac_7day, back_mac_14day or back_mac_30day with
 * its own delete, insert and commit, so a failure on a later window leaves earlier ones committed.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>描述：</b> 回流马甲比例图<br>
 *
 */
public class BackMacDays extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementKey, String tz) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementKey, tz);
		TimeUtil tu = new TimeUtil();
		Statement statement = null;
		ResultSet rs = null;
		PreparedStatement psStatement7Day = null;
		PreparedStatement psStatement14Day = null;
		PreparedStatement psStatement30Day = null;
		// Built before the try, so day must parse; main checks this before calling.
		Timestamp daytamp = new Timestamp(DateUtil.getDay(day).getTime());

		try {
			statement = getBigDataStatement(statementKey);
			BackMacDTO dayDto = getBackMacInfo(statement, rs, day, -7, tz);
			BackMacDTO day14Dto = getBackMacInfo(statement, rs, day, -14, tz);
			BackMacDTO day30Dto = getBackMacInfo(statement, rs, day, -30, tz);

			// A window is null only when its target day is not an opened date, so when all three
			// are null nothing is written and no table is cleared.
			if (null == dayDto && null == day14Dto && null == day30Dto) {
				LOGGER.info("result is empty, skip!");
				return;
			}

			if (null != dayDto) {
				psStatement7Day = getMysqlStatement("insert into back_mac_7day "
						+ "(day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values "
						+ "(?," + tz + ",'0','0','0',?,?,?,?,?,?)");
				// The delete for that day, timezone and zero dimensions runs before the single
				// insert, so a rerun replaces the window's row.
				psStatement7Day.execute("delete from back_mac_7day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone=" + tz + "");
				psStatement7Day.setTimestamp(1, daytamp);
				psStatement7Day.setInt(2, dayDto.getDayMacOldUser());
				psStatement7Day.setInt(3, dayDto.getDayMacNewUser());
				psStatement7Day.setInt(4, dayDto.getActiveOldUserMacs());
				psStatement7Day.setInt(5, dayDto.getActiveNewUserMacs());
				psStatement7Day.setDouble(6, dayDto.getOldUserMacRate());
				psStatement7Day.setDouble(7, dayDto.getNewUserMacRate());
				psStatement7Day.addBatch();
				psStatement7Day.executeBatch();
				psStatement7Day.getConnection().commit();
			}

			if (null != day14Dto) {
				psStatement14Day = getMysqlStatement("insert into back_mac_14day "
						+ "(day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values "
						+ "(?," + tz + ",'0','0','0',?,?,?,?,?,?)");
				psStatement14Day.execute("delete from back_mac_14day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone=" + tz + "");
				psStatement14Day.setTimestamp(1, daytamp);
				psStatement14Day.setInt(2, day14Dto.getDayMacOldUser());
				psStatement14Day.setInt(3, day14Dto.getDayMacNewUser());
				psStatement14Day.setInt(4, day14Dto.getActiveOldUserMacs());
				psStatement14Day.setInt(5, day14Dto.getActiveNewUserMacs());
				psStatement14Day.setDouble(6, day14Dto.getOldUserMacRate());
				psStatement14Day.setDouble(7, day14Dto.getNewUserMacRate());
				psStatement14Day.addBatch();
				psStatement14Day.executeBatch();
				psStatement14Day.getConnection().commit();
			}

			if (null != day30Dto) {
				psStatement30Day = getMysqlStatement("insert into back_mac_30day "
						+ "(day,timezone,serverid,platformid,channelid,macOldUser,macNewUser,activeOldUserMacs,activeNewUserMacs,oldUserMacRate,newUserMacRate) values "
						+ "(?," + tz + ",'0','0','0',?,?,?,?,?,?)");
				psStatement30Day.execute("delete from back_mac_30day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone=" + tz + "");
				psStatement30Day.setTimestamp(1, daytamp);
				psStatement30Day.setInt(2, day30Dto.getDayMacOldUser());
				psStatement30Day.setInt(3, day30Dto.getDayMacNewUser());
				psStatement30Day.setInt(4, day30Dto.getActiveOldUserMacs());
				psStatement30Day.setInt(5, day30Dto.getActiveNewUserMacs());
				psStatement30Day.setDouble(6, day30Dto.getOldUserMacRate());
				psStatement30Day.setDouble(7, day30Dto.getNewUserMacRate());
				psStatement30Day.addBatch();
				psStatement30Day.executeBatch();
				psStatement30Day.getConnection().commit();
			}

			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
		} finally {
			closeAllConnection(psStatement7Day, psStatement14Day, psStatement30Day, statement, rs);
		}
	}

	/**
	 * repeatDays is the offset given to getFewDaysAgoString to find the target day, and a target
	 * outside the opened dates yields null. The rs argument is only a local slot: each result set
	 * is closed here, and reassigning the parameter never reaches the caller's variable.
	 */
	private BackMacDTO getBackMacInfo(Statement statement, ResultSet rs, String day, int repeatDays, String tz) throws SQLException {
		String targetDay = DateUtil.getFewDaysAgoString(day, repeatDays);
		if (!DateUtil.isOpenedDate(targetDay)) {
			return null;
		}

		BackMacDTO backDto = new BackMacDTO();

		String dayLast = DateUtil.getFewDaysAgoString(day, -1);
		// Devices pass the cutoff when their lastlogintime in the dayLast snapshot of
		// totalmaclastlogin is not later than this end-of-target-day string.
		String tranLastDay = DateUtil.getFewDaysAgoString(day, repeatDays) + " 23:59:59";
		// 老马甲当日登录数从 马甲表里再取出来一次
		rs = statement.executeQuery("select count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
				+ day + "' and timezone=" + tz + ") as a  join (select distinct deviceid from totalmaclastlogin where dt = '" + dayLast
				+ "' and timezone=" + tz + " and serverid = 0 and platform = 0 and channel ='0' and lastlogintime<='" + tranLastDay
				+ "') b on a.deviceid = b.deviceid  join (select userid from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '"
				+ dayLast + "' and timezone=" + tz + " and serverid = 0 and platform = 0 and channel = '0' ) as c on a.userid = c.userid;");
		// A count without grouping yields one row; if none arrived the field would keep its
		// default 0.
		while (rs.next()) {
			backDto.setDayMacOldUser(rs.getInt(1));
		}
		rs.close();
		rs = null;

		// Denominator for older accounts: the same active devices without the cutoff, so it
		// ignores repeatDays and is equal in all three windows.
		rs = statement.executeQuery("select count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
				+ day + "' and timezone=" + tz + ") as a  join (select userid from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '"
				+ dayLast + "' and timezone=" + tz + " and serverid = 0 and platform = 0 and channel = '0') as b on a.userid = b.userid limit 1;");
		while (rs.next()) {
			backDto.setActiveOldUserMacs(rs.getInt(1));
		}
		rs.close();
		rs = null;

		// Numerator for new accounts: like the first query but for users whose creation partition
		// is day itself.
		rs = statement.executeQuery(
				"select count(distinct a.deviceid) from (select distinct userid, deviceid from dayuseractive where dt = '" + day
						+ "' and timezone=" + tz + ") as a  join (select distinct deviceid from totalmaclastlogin where dt = '" + dayLast
						+ "' and timezone=" + tz + " and serverid = 0 and platform = 0 and channel ='0' and lastlogintime<='" + tranLastDay
						+ "') b on a.deviceid = b.deviceid  join (select userid from totalusercreate where dt='" + day + "' and timezone=" + tz
						+ " and serverid = 0 and platform = 0 and channel = '0') as c on a.userid = c.userid;");
		while (rs.next()) {
			backDto.setDayMacNewUser(rs.getInt(1));
		}
		rs.close();
		rs = null;

		// Denominator for new accounts; like the second query it ignores repeatDays.
		rs = statement.executeQuery("select count(distinct a.deviceid) from (select distinct userid,deviceid from dayuseractive where dt = '"
				+ day + "' and timezone=" + tz + " ) as a  join (select userid from totalusercreate where dt='" + day + "' and timezone=" + tz
				+ " and serverid = 0 and platform = 0 and channel = '0') as b on a.userid = b.userid limit 1;");
		while (rs.next()) {
			backDto.setActiveNewUserMacs(rs.getInt(1));
		}
		rs.close();
		rs = null;

		return backDto;
	}

	/**
	 * Runs only with exactly three arguments and a day DateUtil can parse; otherwise it returns
	 * without output.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3
				|| DateUtil.getDay(args[0]) == null) {
			return;
		}

		new BackMacDays().selectAndInsertMysql(args[0], args[1], args[2]);
	}

	/**
	 * Holds one window's four counts; fields start at 0, and the two rates are derived on read
	 * rather than stored.
	 */
	private static final class BackMacDTO {
		/**
		 * 回流马甲 老用户
		 */
		private int dayMacOldUser = 0;
		/**
		 * 回流马甲 新用户
		 */
		private int dayMacNewUser = 0;

		/**
		 * 当日活跃老用户的马甲数
		 */
		private int activeOldUserMacs = 0;
		/**
		 * 当日活跃新用户的马甲数
		 */
		private int activeNewUserMacs = 0;

		public BackMacDTO() {
		}

		/**
		 * @return the dayMacOldUser
		 */
		public int getDayMacOldUser() {
			return dayMacOldUser;
		}

		/**
		 * @param dayMacOldUser the dayMacOldUser to set
		 */
		public void setDayMacOldUser(int dayMacOldUser) {
			this.dayMacOldUser = dayMacOldUser;
		}

		/**
		 * @return the dayMacNewUser
		 */
		public int getDayMacNewUser() {
			return dayMacNewUser;
		}

		/**
		 * @param dayMacNewUser the dayMacNewUser to set
		 */
		public void setDayMacNewUser(int dayMacNewUser) {
			this.dayMacNewUser = dayMacNewUser;
		}

		/**
		 * @return the activeOldUserMacs
		 */
		public int getActiveOldUserMacs() {
			return activeOldUserMacs;
		}

		/**
		 * @param activeOldUserMacs the activeOldUserMacs to set
		 */
		public void setActiveOldUserMacs(int activeOldUserMacs) {
			this.activeOldUserMacs = activeOldUserMacs;
		}

		/**
		 * @return the activeNewUserMacs
		 */
		public int getActiveNewUserMacs() {
			return activeNewUserMacs;
		}

		/**
		 * @param activeNewUserMacs the activeNewUserMacs to set
		 */
		public void setActiveNewUserMacs(int activeNewUserMacs) {
			this.activeNewUserMacs = activeNewUserMacs;
		}

		public double getOldUserMacRate() {
			// Share of active older-account devices that pass the cutoff, e.g. 12 of 48 gives
			// 0.25; a zero denominator returns 0 rather than Infinity or NaN.
			return activeOldUserMacs == 0 ? 0 : dayMacOldUser *1.0/ activeOldUserMacs;
		}

		public double getNewUserMacRate() {
			// Same ratio for devices of accounts created on day.
			return activeNewUserMacs == 0 ? 0 : dayMacNewUser *1.0/ activeNewUserMacs;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "BackMacDTO [dayMacOldUser=" + dayMacOldUser + ", dayMacNewUser=" + dayMacNewUser + ", activeOldUserMacs="
					+ activeOldUserMacs + ", activeNewUserMacs=" + activeNewUserMacs + "]";
		}

	}

}
