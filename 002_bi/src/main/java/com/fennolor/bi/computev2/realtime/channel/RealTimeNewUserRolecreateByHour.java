/*
 * Counts, for one day and time zone, users whose first realtime_rolecreate record falls in that
 * day and who have no totalusercreate row with an earlier createday in the same time zone. The
 * counts are grouped by the hour of that first record and by the user's earliest channel.
 * selectAndInsertMysql builds the query from inherited settings, binds three parameters and
 * deletes the day's channel-level rows. It then batch-inserts one row per hour and channel and
 * commits.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewUserRolecreateByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate"); 
	private static final String TABLE = "realtime_newuser_rolecreate_byhour";
	
	@Override
	public void selectAndInsertMysql(String calDay, String statementId, String timeZone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", calDay, statementId, timeZone);
		
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement psInsert = null;
		PreparedStatement psSelect = null;
		ResultSet rs = null;
		
		try{

			String removeUseridRelateClause = "";
			String removeUseridWhereClause = "";
			
			// When remove_userid is "true", users listed in remove_userid from mOpenDate on with
			// usertype 1 are dropped: the left join leaves c.userid null only for users not in
			// that list.
			if(null != remove_userid && remove_userid.equals("true")){
				removeUseridRelateClause = " left join remove_userid c on a.userid = c.userid and c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
				removeUseridWhereClause = " and c.userid is null ";
			}
			
			String loganDay = "";
			String eventStr = "";
			String whereStr = "";
			String firstParam;
			// Each mode puts exactly one ? before the join's two, so the binding order stays
			// firstParam, calDay, timeZone. In multi-timezone mode that ? is in the select list
			// and shifts FROM_UNIXTIME(eventtime) by (timeZone − 8) hours, so timeZone 9 adds 60
			// minutes. logday is bounded by the neighbouring days, and eventtime by calDay's
			// 00:00:00 and 23:59:59 in timeZone.
			if(is_multi_timezone.equals("true")){
				loganDay = DateUtil.getFewDaysAgoString(calDay,-1).replaceAll("-", "");
				String logan2Day = DateUtil.getFewDaysAgoString(calDay,1).replaceAll("-", "");
				long timestamp1 =  TimeUtil.strToTimestamp(calDay+" 00:00:00", timeZone);
				long timestamp2 =  TimeUtil.strToTimestamp(calDay+" 23:59:59", timeZone);
				eventStr = " eventtime ";
				whereStr = " min(date_add(FROM_UNIXTIME(eventtime),interval ((?-8)*60) minute))logtime ";
				loganDay = " logday >="+loganDay+" and logday <="+logan2Day+" and eventtime >="+timestamp1+" and eventtime <="+timestamp2+" ";
				firstParam = timeZone;
			}else{
				// In single-zone mode the ? moves to a logday filter written without dashes, and
				// logtime is used as stored.
				loganDay = calDay.replaceAll("-", "");
				eventStr = " logtime ";
				whereStr = " min(logtime)logtime ";
				firstParam = loganDay;
				loganDay = " logday = ? ";
			}
			
			// Characters 12–13 of a 'yyyy-MM-dd HH:mm:ss' logtime are the hour. The subquery keeps
			// one row per user, with the earliest time and the first distinct channel in time
			// order.
			String sql = "select substring(a.logtime,12,2) as hour, a.channelid,count(distinct a.userid) from";
			sql += " (select userid, "+whereStr+", substring_index(group_concat(distinct channelid order by "+eventStr+"),',',1) as channelid from realtime_rolecreate";
			sql += " where "+loganDay+" group by userid) a";
			sql += " left join totalusercreate b on a.userid = b.userid and b.createday < ? and b.timezone = ?"+removeUseridRelateClause+" where b.userid is null "+removeUseridWhereClause;
			sql += " group by hour,a.channelid";
			
			psSelect = getMysqlReadStatement(sql);
			psSelect.setString(1, firstParam);
			psSelect.setString(2, calDay);
			psSelect.setString(3, timeZone);
			rs = psSelect.executeQuery();
			
			psInsert = getMysqlStatement("insert into " + TABLE + " (day,hour,timezone,serverid,channelid,platformid,newuser_rolecreate) values (?,?,?,?,?,?,?)");
			// Deleting this day's rows for the time zone with serverid and platformid '0' and a
			// non-'0' channel lets a rerun replace them rather than add duplicates.
			PreparedStatement psDelete = psInsert.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid != '0' and platformid = '0'");
			try {
				psDelete.setString(1, calDay);
				psDelete.setString(2, timeZone);
				psDelete.execute();
			} finally {
				psDelete.close();
			}
			
			Timestamp day = new Timestamp(DateUtil.getDay(calDay).getTime());
			while (rs.next()) {
				String hour = rs.getString(1);
				// Integer.parseInt would throw on a null hour, so such rows are skipped.
				if (hour == null) {
					continue;
				}
				psInsert.setTimestamp(1, day);
				psInsert.setInt(2, Integer.parseInt(hour));
				psInsert.setString(3, timeZone);
				psInsert.setString(4, "0");
				psInsert.setString(5, rs.getString(2));
				psInsert.setString(6, "0");
				psInsert.setInt(7, rs.getInt(3));
				psInsert.addBatch();
			}
			psInsert.executeBatch();
			psInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		}finally{
			closeAllConnection(psSelect, psInsert, rs);
		}
	}
	
	public static void main(String[] args) throws Exception{
		// Needs exactly three arguments (day, statement id, time zone) and a day that
		// DateUtil.getDay accepts; otherwise it returns without doing anything.
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}

		new RealTimeNewUserRolecreateByHour().selectAndInsertMysql(args[0], args[1], args[2]);
	}
	
}
