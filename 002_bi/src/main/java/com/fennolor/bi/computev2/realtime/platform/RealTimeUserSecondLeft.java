/*
 * Computes next-day retention per platform for users created the day before day, and stores the
 * result under that earlier date in realtime_user_second_left. A first query counts that cohort
 * per platform: from tagtotalusercreate when ComputeUtil.country30Left() holds, and otherwise from
 * totalusercreate users with no earlier creation in the timezone. A second query counts how many
 * of the cohort appear in realtime_activeuser during day. ComputeUtil fills one userLeftMap from
 * both result sets, and each entry becomes one row after the old platform-level rows for that date
 * are deleted.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSecondLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_user_second_left";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timetools = new TimeUtil();
		PreparedStatement ps = null;
		PreparedStatement selcu = null;
		PreparedStatement selau = null;
		ResultSet rs = null;
		ResultSet arsu = null;
		// The cohort queries, the delete and the stored date all use this earlier date; only the
		// realtime_activeuser filter uses day itself.
		java.lang.String yesterday = DateUtil.getFewDaysAgoString(day, -1);
		try {
			String sql = "";
			String logday = null;
			// Here only is_multi_timezone chooses the filter; time_zone is not checked.
			if (is_multi_timezone.equals("true")) {
				String beforeday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String afterday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long time_s = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long time_e = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// The a. prefix is the alias of realtime_activeuser in both activity queries.
				sql = " a.logday >=" + beforeday + " and a.logday <=" + afterday + " and a.eventtime >=" + time_s + " and a.eventtime <=" + time_e + " ";
			} else {
				String date = day.replaceAll("-", "");
				sql = " a.logday = ? ";
				logday = date;
			}
			ComputeUtil computeUtil = new ComputeUtil();
			if (computeUtil.country30Left()){
				selcu = getMysqlReadStatement("select platform, count(distinct userid) from tagtotalusercreate where createDay = ? and timezone = ? and platform != 0 and serverid = 0 and channel = '0' group by platform");
				selcu.setString(1,yesterday);
				selcu.setString(2,timezone);
			}else {
				// b.createDay < yesterday together with b.userid is null keeps users whose
				// earliest creation in this timezone is that date, so users created before it are
				// not counted again.
				selcu = getMysqlReadStatement("select a.platform,count(distinct a.userid) from totalusercreate a left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay < ? where a.createDay = ?  and a.timezone = ? and b.userid is null group by a.platform");
				selcu.setString(1,timezone);
				selcu.setString(2,yesterday);
				selcu.setString(3,yesterday);
				selcu.setString(4,timezone);
			}
			rs = selcu.executeQuery();
			Map<String,UserDayLeftBean> userLeftMap = new HashMap<>();
			// Both result sets feed the same userLeftMap: the created counts go in here, and the
			// login counts go in after the second query.
			ComputeUtil.computeLeftUserCreateNum(rs,userLeftMap);
			if (computeUtil.country30Left()){
				// The activity filter sits at the end of the statement, so its optional logday
				// placeholder is parameter 3 here and parameter 5 in the other query.
				selau = getMysqlReadStatement("select a.platform, count(distinct a.userid) from (select distinct platform, userid from tagtotalusercreate where createDay = ? and timezone = ? and platform != 0 and serverid = 0 and channel = '0')a inner join (select distinct userid from realtime_activeuser a where " + sql + ")b on a.userid = b.userid group by a.platform");
				selau.setString(1,yesterday);
				selau.setString(2,timezone);
				if (logday != null) {
					selau.setString(3,logday);
				}
			}else {
				// Grouping by b.platform counts a returning user under the platform of creation.
				// b.userid is not null ties the user to the cohort, and c.userid is null excludes
				// users created earlier.
				selau = getMysqlReadStatement("select b.platform,count(distinct a.userid) from realtime_activeuser a left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay = ? left join totalusercreate c on c.userid = b.userid and c.timezone = ? and c.createDay < ? where " + sql + " and b.userid is not null and c.userid is null group by b.platform");
				selau.setString(1,timezone);
				selau.setString(2,yesterday);
				selau.setString(3,timezone);
				selau.setString(4,yesterday);
				if (logday != null) {
					selau.setString(5,logday);
				}
			}
			arsu = selau.executeQuery();
			ComputeUtil.computeLeftLoginUserNum(arsu,userLeftMap);
			ps = getMysqlStatement("insert into realtime_user_second_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,'0','0',?,?,?,?)");
			try (PreparedStatement del = ps.getConnection().prepareStatement("delete from realtime_user_second_left where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'")) {
				del.setString(1, yesterday);
				del.setString(2, timezone);
				del.executeUpdate();
			}
			// Rows carry the creation date, so a run for day rewrites the retention of the day
			// before it.
			Timestamp mdate = new Timestamp(DateUtil.getDay(yesterday).getTime());
			for (Map.Entry<String,UserDayLeftBean> it : userLeftMap.entrySet()) {
				//serverid  channelid   platformid 新用户数  活跃用户数
				UserDayLeftBean bean = it.getValue();
				ps.setTimestamp(1,mdate);
				ps.setString(2,timezone);
				ps.setString(3,bean.getId());
				ps.setInt(4,bean.getUserCreateNum());
				ps.setInt(5,bean.getLoginUserNum());
				ps.setFloat(6,bean.getDayLeft());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timetools.getTimeAndReset());
		} finally {
			closeAllConnection(ps,selcu,selau, rs,arsu);
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only with exactly day, statementId and timezone, and a day that DateUtil.getDay
		// returns a date for.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		RealTimeUserSecondLeft run = new RealTimeUserSecondLeft();
		run.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
