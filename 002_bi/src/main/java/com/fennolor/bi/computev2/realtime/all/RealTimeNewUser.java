/*
 * Counts accounts first seen active on a local day that have no totalusercreate row created before
 * that day, groups them into five-minute slots, and rewrites the all-server rows of
 * realtime_new_user for the day and timezone. selectAndInsertMysql shapes its query from inherited
 * flags: account exclusion through remove_userid, a single- or multi-timezone day filter, and an
 * hourly mode. Hourly mode reads totalusercreate directly and only replaces slots from the current
 * window's hour on. The method then deletes, batch-inserts one row per slot and commits.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时表
 * 新增用户数
 */
public class RealTimeNewUser extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user";
	
	public RealTimeNewUser() {}
	
	/**
     * 
     * @param day = "2015-01-10"
     * @param statementId
     * @throws Exception 
     */
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    	day = new SimpleDateFormat("yyyy-MM-dd").format(DateUtil.getDay(day));
    	// Throws NumberFormatException for a non-numeric timezone before it is spliced into SQL.
    	new BigDecimal(timezone); // timezone is a numeric hour offset
    	TimeUtil tu = new TimeUtil();
        PreparedStatement pstmt = null; //write
        PreparedStatement rstmt = null;		//read
        ResultSet rs = null;
        
        // Rounds eventtime down to a 300-second bucket and shifts it by (timezone-8) hours; with
        // timezone 0 the bucket moves back 480 minutes.
        String fiveMinuteItem = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((" + timezone
				+ "-8)*60) minute) as fiveMinute ";
        try {
        	String fromRemoveUserIdSql = "";
        	String filterRemoveUserIdSql = "";
        	// Exclusion applies only when remove_userid is the string "true"; userids listed with
        	// usertype 1 on or after mOpenDate are then dropped through the left join and is-null
        	// filter.
        	if(remove_userid != null && remove_userid.equals("true")){
    			fromRemoveUserIdSql = " left join remove_userid c on a.userid = c.userid and c.day >= '"+mOpenDate+"' and c.usertype = 1 ";
    			filterRemoveUserIdSql = " and c.userid is null ";
        	}
        	
        	//活跃账号中去掉当天前创建的账号，得到新增账号数；按小时计算时直接使用totalusercreate
			String filterDaySql;
			// Multi-timezone mode bounds logday by the DateUtil -1 and +1 offsets and eventtime by
			// the local day's first and last second; otherwise one dash-free logday is read.
			if (is_multi_timezone.equals("true")) {
				String sameDayBegin = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String sameDayEnd = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				filterDaySql = " a.logday >=" + sameDayBegin + " and a.logday <=" + sameDayEnd + " and a.eventtime >="
						+ beginTimestamp + " and a.eventtime <=" + endTimestamp + " ";
			} else {
				String formattedDay = day.replaceAll("-", "");
				filterDaySql = " a.logday = " + formattedDay + " ";
			}
			// Each account's earliest eventtime picks its slot, so an account active in several
			// slots counts once; the is-null check drops accounts created before day in this
			// timezone.
			String selectSql = "select " + fiveMinuteItem
					+ ", count(distinct c.userid) from (select min(a.eventtime) as eventtime, a.userid "
					+ "from realtime_activeuser a left join totalusercreate b on a.userid = b.userid and b.createday < '" + day + "' and b.timezone = " + timezone
					+ fromRemoveUserIdSql + " where "
					+ filterDaySql + filterRemoveUserIdSql + " and b.userid is null group by a.userid)c group by " + "fiveMinute";
			String trimRealTimeSql = "";
			// Hourly mode reads totalusercreate rows created on day within the begin|end window
			// from ComputeUtil.computeLogtime. A begin of '2015-01-10 14:00:00' gives hour 14, so
			// the delete spares slots before '14:00'.
			if("true".equals(realtime_compute_byHour)){
				String computeDuration = ComputeUtil.computeLogtime(day, timezone);
				String beginTime = computeDuration.split("\\|")[0];
				String endTime = computeDuration.split("\\|")[1];
				selectSql = "select from_unixtime(floor(unix_timestamp(logtime)/300)*300) as " 
						+ "fiveMinute, " + "count(distinct userid) from totalusercreate where createday = '" + day 
						+ "' and timezone = " + timezone + " and logtime >= '" + beginTime +"' and logtime <= '" + endTime + "' group by fiveMinute";
				String hour = beginTime.split(" ")[1].split(":")[0];
				trimRealTimeSql = " and time >='"+hour+":00'";
			}
			rstmt = getMysqlReadStatement(selectSql);
			rs = rstmt.executeQuery();

            String insertSql = "insert into " + TABLE
    				+ " (day,timezone,time,serverid,channelid,platformid,new_user)"
    				+ " values (?,"+timezone+",?,?,?,?,?)";
            pstmt = getMysqlStatement(insertSql);
            
            // Only all-server rows for day and timezone are removed, narrowed in hourly mode to
            // slots at or after the window hour.
            String deleteSql = "delete from " + TABLE + " where day = '" + day + "' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'" + trimRealTimeSql;
            pstmt.execute(deleteSql);
            
            Timestamp dayTmp = new Timestamp(DateUtil.getDay(day).getTime());
            while(rs.next()) {
            	// Characters 11 to 16 of a slot such as '2015-01-10 13:05:00' give '13:05'.
            	String time = rs.getString(1).substring(11,16);
            	pstmt.setTimestamp(1, dayTmp);
            	pstmt.setString(2, time);
            	pstmt.setString(3, "0");
            	pstmt.setString(4, "0");
            	pstmt.setString(5, "0");
            	pstmt.setInt(6, rs.getInt(2));
            	pstmt.addBatch();
            }
            
            pstmt.executeBatch();
            pstmt.getConnection().commit();

            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(rstmt, pstmt, rs);
        }
    }

    /**
     * @param args
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception {
    	// Needs exactly day, statementId and timezone with a parseable day, otherwise it returns
    	// silently; statementId is only logged.
    	if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
        RealTimeNewUser rtnu = new RealTimeNewUser();
        rtnu.selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
