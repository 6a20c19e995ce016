/*
 * Counts, for one day and timezone, the users active that day who are returning after at least 7,
 * 14 or 30 days away, plus the VIP subset of each, and writes one row per window to its own MySQL
 * table. selectAndInsertMysql asks getBackUserInfo for each window over the same big-data
 * Statement. For each non-null result it deletes that day's row and inserts the new one.
 * getBackUserInfo runs four count queries and fills a BackUserDTO, whose getters derive the two
 * return rates. A window whose start date DateUtil.isOpenedDate rejects yields null, and its table
 * is left untouched.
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
 * 回流用户：7日、14日、30日
 * 回流用户定义：今日活跃，且上次登录在n（n=7,14,30）日前
 */
public class BackUserDays extends SQLBase
{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String bigdata, String timezone) throws Exception
	{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, bigdata, timezone);
		
		TimeUtil tim = new TimeUtil();
		Statement bigdataStatement   = null;
		ResultSet rs = null;
		PreparedStatement insertPreparedStatement7 = null;
		PreparedStatement insertPreparedStatement14 = null;
		PreparedStatement insertPreparedStatement30 = null;
		// The same tsDay goes into the day column of all three tables.
		Timestamp tsDay = new Timestamp(DateUtil.getDay(day).getTime());
		try {
			bigdataStatement = getBigDataStatement(bigdata);
			// Offsets are negative, so the window start lies 7, 14 or 30 days before day. All
			// three calls reuse one Statement, so they run strictly one after another.
			BackUserDTO bud7 = getBackUserInfo(bigdataStatement, rs, day, -7,timezone);
			BackUserDTO bud14 = getBackUserInfo(bigdataStatement, rs, day, -14,timezone);
			BackUserDTO bud30 = getBackUserInfo(bigdataStatement, rs, day, -30,timezone);
			// Nothing is written only when all three windows were skipped. If any window is
			// present, the null ones are simply passed over below.
			if (null == bud7 && null == bud14 && null == bud30) {
				LOGGER.info("result is empty, skip!");
				return;
			}
			
			if (null != bud7) {
				// The timezone is spliced into the SQL text while the day and counts are bound.
				// serverid, platformid and channelid are fixed at '0', which marks the all-server
				// total row.
				insertPreparedStatement7 = getMysqlStatement("insert into back_user_7day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,"+timezone+",'0','0','0',?,?,?,?,?,?)");
				// The delete is queued ahead of the insert in the same batch, so rerunning a day
				// replaces its row instead of adding a second one.
				insertPreparedStatement7.addBatch("delete from back_user_7day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+timezone+"");
				insertPreparedStatement7.setTimestamp(1, tsDay);
				insertPreparedStatement7.setInt(2, bud7.getDayUserActive());
				insertPreparedStatement7.setInt(3, bud7.getDayBackUser());
				insertPreparedStatement7.setInt(4, bud7.getDayVipUserActive());
				insertPreparedStatement7.setInt(5, bud7.getDayVipBackUser());
				// Rates come from the DTO: 40 returning of 200 active gives 0.2, and a zero
				// denominator gives 0.
				insertPreparedStatement7.setDouble(6, bud7.getDayBackRate());
				insertPreparedStatement7.setDouble(7, bud7.getDayVipBackRate());
				insertPreparedStatement7.addBatch();
				insertPreparedStatement7.executeBatch();
				// Each table is committed on its own, so a failure in a later window leaves the
				// earlier tables already written.
				insertPreparedStatement7.getConnection().commit();
			}
			
			if (null != bud14) {
				insertPreparedStatement14 = getMysqlStatement("insert into back_user_14day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,"+timezone+",'0','0','0',?,?,?,?,?,?)");
				insertPreparedStatement14.addBatch("delete from back_user_14day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+timezone+"");
				insertPreparedStatement14.setTimestamp(1, tsDay);
				insertPreparedStatement14.setInt(2, bud14.getDayUserActive());
				insertPreparedStatement14.setInt(3, bud14.getDayBackUser());
				insertPreparedStatement14.setInt(4, bud14.getDayVipUserActive());
				insertPreparedStatement14.setInt(5, bud14.getDayVipBackUser());
				insertPreparedStatement14.setDouble(6, bud14.getDayBackRate());
				insertPreparedStatement14.setDouble(7, bud14.getDayVipBackRate());
				insertPreparedStatement14.addBatch();
				insertPreparedStatement14.executeBatch();
				insertPreparedStatement14.getConnection().commit();
			}
			
			if (null != bud30) {
				insertPreparedStatement30 = getMysqlStatement("insert into back_user_30day (day,timezone,serverid,platformid,channelid,activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?,"+timezone+",'0','0','0',?,?,?,?,?,?)");
				insertPreparedStatement30.addBatch("delete from back_user_30day where day = '" + day + "' and serverid ='0' and platformid = '0' and channelid='0' and timezone="+timezone+"");
				insertPreparedStatement30.setTimestamp(1, tsDay);
				insertPreparedStatement30.setInt(2, bud30.getDayUserActive());
				insertPreparedStatement30.setInt(3, bud30.getDayBackUser());
				insertPreparedStatement30.setInt(4, bud30.getDayVipUserActive());
				insertPreparedStatement30.setInt(5, bud30.getDayVipBackUser());
				insertPreparedStatement30.setDouble(6, bud30.getDayBackRate());
				insertPreparedStatement30.setDouble(7, bud30.getDayVipBackRate());
				insertPreparedStatement30.addBatch();
				insertPreparedStatement30.executeBatch();
				insertPreparedStatement30.getConnection().commit();
			}
			
			LOGGER.info("end, useTime={}", tim.getTimeAndReset());
		} finally {
			// Also runs on the early return, closing whatever was opened.
			closeAllConnection(insertPreparedStatement7, insertPreparedStatement14, insertPreparedStatement30, bigdataStatement, rs);
		}
	}
	
	/**
	 * Returns null when the window start date fails DateUtil.isOpenedDate. Otherwise every count
	 * starts at 0 and is overwritten by its query's single row.
	 */
	private BackUserDTO getBackUserInfo(Statement stmt, ResultSet rs, String day, int lastLoginDayBeforeNow,String timezone) throws SQLException {
		
		if (!DateUtil.isOpenedDate(DateUtil.getFewDaysAgoString(day, lastLoginDayBeforeNow))) {
			return null;
		}
		BackUserDTO bud = new BackUserDTO();
		String frontDay = DateUtil.getFewDaysAgoString(day, lastLoginDayBeforeNow);
		// For day D and window 7 the cutoff is D-7 23:59:59. A user whose recorded last login is
		// before that cutoff counts as returning.
		String lastLoginDateTime = frontDay + " 23:59:59";
		// front1 is the day before D. totaluserlastlogin is read at that dt, so the last login
		// reflects activity before today.
		String front1 = DateUtil.getFewDaysAgoString(day, -1);
		String vipLevelUpCondition = "";
		// In multi-timezone mode, VIP level-ups are scanned up to the dt after D and cut at the
		// end of D in the given timezone. Otherwise only dt values before D are used.
		if (is_multi_timezone.equals("true")) {
			String eventday1 = DateUtil.getFewDaysAgoString(day, 1);

			String vipLevelLeUntimestamp = day + " 23:59:59";
			long longvipLevelLeUntimestamp = TimeUtil.strToTimestamp(vipLevelLeUntimestamp, timezone);
			vipLevelUpCondition = " dt>='"+mOpenDate+"' and dt<='" + eventday1 + "' and eventtime <= " +longvipLevelLeUntimestamp+ " ";
		} else {
			vipLevelUpCondition = " dt>='" + mOpenDate + "' and dt<'" + day + "' ";
		}
		
		// 去掉金主
		String gucjoin1 = "";
		String gucwhere1 = "";
		// Excluded users are handled by a left join to remove_userid_kudu with usertype 1, keeping
		// only rows with no match. Any user listed there drops out of every count below.
		if (remove_userid !=null && remove_userid.equals("true")) {
			gucjoin1 = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
			gucwhere1 = " and c.userid is null ";
		}
		
		//【当日活跃用户】
		String dayUserActiveSql = "select count(distinct a.userid) from dayuseractive a "+gucjoin1+" where a.dt = '" + day + "' and a.timezone="+timezone+gucwhere1+" limit 1;";
		// The query returns one aggregate row, and the loop takes its value. Closing rs before the
		// next query frees the shared Statement for reuse.
		rs = stmt.executeQuery(dayUserActiveSql);
		while (rs.next()) {
			bud.setDayUserActive(rs.getInt(1));
		}
		rs.close();
		rs = null;
		//【7、14、30日回流用户】
		String dayBackUserSql ="select count(distinct a.userid) from ("
				+ "select distinct a.userid from dayuseractive a "+gucjoin1+" where a.dt = '" + day + "' and a.timezone="+timezone+gucwhere1+""
				+ ") as a join ("
				+ "select distinct userid from totaluserlastlogin where dt = '" + front1 + "' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel ='0'"
				+ " and lastlogintime<'" + lastLoginDateTime + "'"
				+ ") b on a.userid = b.userid;";
		
		rs = stmt.executeQuery(dayBackUserSql);
		while (rs.next()) {
			bud.setDayBackUser(rs.getInt(1));
		}
		rs.close();
		rs = null;
		//【当日VIP活跃用户】
		String dayVipUserActiveSql = "select count(distinct a.userid) from ("
				+ "select distinct a.userid from dayuseractive a "+gucjoin1+" where a.dt = '" + day + "' and a.timezone="+timezone+gucwhere1+""
				+ ") as a join (select distinct userid from viplevelup where "+vipLevelUpCondition+" and afterlevel>0) b on a.userid = b.userid;";
		
		rs = stmt.executeQuery(dayVipUserActiveSql);
		while (rs.next()) {
			bud.setDayVipUserActive(rs.getInt(1));
		}
		rs.close();
		rs = null;
		//【7、14、30日VIP回流用户】
		String dayVipBackUserSql ="select count(distinct a.userid) from ("
				+ "select distinct a.userid from dayuseractive a "+gucjoin1+" where a.dt = '" + day + "' and a.timezone="+timezone+gucwhere1+""
				+ ") as a join ("
				+ "select distinct userid from totaluserlastlogin where dt = '" + front1 + "' and timezone="+timezone+" and serverid = 0 and platform = 0 and channel ='0'"
				+ " and lastlogintime<='" + lastLoginDateTime + "'"
				+ ") b on a.userid = b.userid join ("
				+ "select distinct userid from viplevelup where "+vipLevelUpCondition+" and afterlevel>0 "
				+ ") c on a.userid = c.userid;";
		
		rs = stmt.executeQuery(dayVipBackUserSql);
		while (rs.next()) {
			bud.setDayVipBackUser(rs.getInt(1));
		}
		rs.close();
		rs = null;
		
		return bud;
	}

	/**
	 * Holds the four counts for one window. All start at 0, so a query with no row leaves its
	 * count at 0.
	 */
	private static final class BackUserDTO {
		private int dayUserActive = 0;//当日活跃
		private int dayBackUser = 0;//当日回流
		private int dayVipUserActive = 0;//当日VIP活跃
		private int dayVipBackUser = 0;//当日VIP回流
		public BackUserDTO() {
			super();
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
		public double getDayBackRate() {
			// Share of active users who returned: 40 / 200 = 0.2. Returns 0 rather than dividing
			// when nobody was active.
			return dayUserActive == 0 ? 0 : dayBackUser * 1.0 / dayUserActive;
		}
		public double getDayVipBackRate() {
			// Same rule for VIP users: 5 VIP returning of 25 VIP active gives 0.2.
			return dayVipUserActive == 0 ? 0 : dayVipBackUser * 1.0 / dayVipUserActive;
		}
		@Override
		public String toString() {
			return "BackUserDTO [dayUserActive=" + dayUserActive + ", dayBackUser=" + dayBackUser + ", dayVipUserActive="
					+ dayVipUserActive + ", dayVipBackUser=" + dayVipBackUser + "]";
		}

	}
	
	public static void main(String[] args) throws Exception
	{
        // Runs only with exactly three arguments (day, statement id, timezone) and a day that
        // DateUtil.getDay parses.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null)
        {
        	BackUserDays bud = new BackUserDays();
        	bud.selectAndInsertMysql(args[0], args[1], args[2]);
        }
	}
}
