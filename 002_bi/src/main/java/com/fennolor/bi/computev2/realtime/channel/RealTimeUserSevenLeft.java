/*
 * Computes per-channel seven-day retention for the users created on one cohort day and writes it
 * to realtime_user_seven_left. selectAndInsertMysql first counts the cohort per channel, then
 * counts how many of those users appear in realtime_activeuser on the given day. ComputeUtil fills
 * both counts into one map of UserDayLeftBean. ComputeUtil.country30Left() picks the source
 * tables, and the inherited is_multi_timezone flag picks the login time filter. Old rows for the
 * cohort day and timezone are deleted before the batch insert, and the work is committed at the
 * end.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserSevenLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("manager");
	private static final String TABLE = "realtime_user_seven_left";
	
	@Override
	public void selectAndInsertMysql( String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		// Throws NumberFormatException unless the timezone parses as a BigDecimal, because the
		// value is concatenated straight into the SQL text below.
		timezone = requireNumericTimezone(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);
		
		// The cohort day. Offset -6 has the same sign used for lastDay below, so for day D the
		// cohort is D-6 and D is the seventh day counted inclusively. It is computed before day
		// loses its dashes, so it keeps the dashed form used for createDay and the delete.
		String startDay = DateUtil.getFewDaysAgoString(day, -6);

		PreparedStatement insertStmt = null;
		PreparedStatement prestat = null;
		PreparedStatement prestat2 = null;
		
		ResultSet resultSet = null;
		ResultSet resultSet2 = null;
        
        try {
        	String whereString;
        	// A local day in another zone can overlap neighbouring logday partitions, so logday is
        	// widened to D-1..D+1 and eventtime is bounded by the local day's start and end from
        	// TimeUtil.strToTimestamp. In single-zone mode one logday match is enough, and day is
        	// stripped to the compact logday form.
        	if(is_multi_timezone.equals("true")) {
        		String lastDay =  DateUtil.getFewDaysAgoString(day, -1).replaceAll( "-", "");
        		String nextDay =  DateUtil.getFewDaysAgoString(day, 1).replaceAll( "-", "");
        		long starttime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
        		long endtime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
        			whereString = " a.logday >="+lastDay+" and a.logday <="+nextDay+" and a.eventtime >="+starttime+" and a.eventtime <="+endtime+" ";
        	}
        	else {
        		day = day.replaceAll( "-", "");
        		whereString = " a.logday = "+day+" ";
        	}
        	
        	//计算新增
        	ComputeUtil computeUtil = new ComputeUtil();
			// The tagtotalusercreate path reads cohort users per channel from the platform 0,
			// serverid 0 rows and leaves out channel '0'.
			if (computeUtil.country30Left()) {
				StringBuilder userCreateSql = new StringBuilder()
                        .append("select channel, count(distinct userid) from ")
                        .append("tagtotalusercreate ")
                        .append("where createDay = ? and timezone = ").append(timezone)
                        .append(" and platform = 0 and serverid = 0 and channel != '0' group by channel" );
	            prestat = getMysqlReadStatement(userCreateSql.toString());
	            prestat.setString(1, startDay);
			}else {
				// Self anti-join: a user counts as new on startDay only when no row for the same
				// user and timezone has an earlier createDay (b.userid is null). Both placeholders
				// bind to startDay.
				StringBuilder userCreateSql = new StringBuilder()
		                .append("select a.channel,count(distinct a.userid) from ")
		                .append("totalusercreate a left join ")
		                .append("totalusercreate b ")
		                .append("on a.userid = b.userid and b.timezone = ").append(timezone)
		                .append(" and b.createDay < ? ")
		                .append("where a.createDay = ? ")
		                .append(" and a.timezone = ").append(timezone)
		                .append(" and b.userid is null group by a.channel");
		        prestat = getMysqlReadStatement(userCreateSql.toString());
		        prestat.setString(1, startDay);
		        prestat.setString(2, startDay);
			}
	        
	        resultSet = prestat.executeQuery();
	        Map<String, UserDayLeftBean> userDayLeftBeanMap = new HashMap<>();
	        // Stores the cohort size per channel in the map; the second ComputeUtil call below
	        // works on the same map, so this must run first.
	        ComputeUtil.computeLeftUserCreateNum(resultSet, userDayLeftBeanMap);
	        //计算新增用户当天是否登录过
	        if (computeUtil.country30Left()) {
	        	// Inner join of the cohort with the distinct users active on day, so each cohort
	        	// user counts at most once per channel however many activity rows it has.
	        	StringBuilder loginCntSql = new StringBuilder()
		                .append("select a.channel, count(distinct a.userid) from ")
		                .append(" (select distinct channel, userid from ")
		                .append("tagtotalusercreate ")
		                .append("where createDay = ? and timezone = ").append(timezone)
		                .append(" and platform = 0 and serverid = 0 and channel != '0')a " )
		                .append("inner join (select distinct userid ")
		                .append("from realtime_activeuser a where ")
		                .append(whereString)
		                .append(" )b ")
		                .append("on a.userid = b.userid group by a.channel");
		        prestat2 = getMysqlReadStatement(loginCntSql.toString());
		        prestat2.setString(1, startDay);
			}else {
		        // Starts from the activity on day and keeps users created on startDay (b not null)
		        // with no earlier creation in the timezone (c null), the same cohort rule as the
		        // first query. Counts are grouped by the creation channel b.channel.
		        StringBuilder loginCntSql = new StringBuilder()
		                .append("select b.channel,count(distinct a.userid) from ")
		                .append("realtime_activeuser a ")
		                .append(" left join totalusercreate b ")
		                .append("on a.userid = b.userid and b.timezone = ").append(timezone)
		                .append(" and b.createDay = ? ")
		                .append("left join totalusercreate c on c.userid = b.userid and c.timezone = ").append(timezone)
		                .append(" and c.createDay < ? ")
		                .append("where ").append(whereString)
		                .append(" and b.userid is not null and c.userid is null group by b.channel");
		        prestat2 = getMysqlReadStatement(loginCntSql.toString());
		        prestat2.setString(1, startDay);	
		        prestat2.setString(2, startDay);
			}
	        resultSet2 = prestat2.executeQuery();
	        ComputeUtil.computeLeftLoginUserNum(resultSet2, userDayLeftBeanMap);

            StringBuilder insertMysqlSql = new StringBuilder()
                    .append("insert into ").append(TABLE)
                    .append(" (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_seven_left)")
                    .append(" values (?,").append(timezone).append(",'0',?,'0',?,?,?)");
            insertStmt = getMysqlStatement(insertMysqlSql.toString());
            // Clears earlier rows for this cohort day, timezone and non-zero channels so a rerun
            // replaces results instead of adding to them. The day column holds startDay, not the
            // day passed in.
            insertStmt.execute("delete from " + TABLE + " where day = '" + startDay + "' and timezone = " + timezone + " and serverid = '0' and platformid = '0' and channelid != '0' ");
            Timestamp ts = new Timestamp(DateUtil.getDay(startDay).getTime());
		    Set<Map.Entry<String, UserDayLeftBean>> entrySet = userDayLeftBeanMap.entrySet();
	        for (Map.Entry<String, UserDayLeftBean> entry : entrySet) {
	        	UserDayLeftBean bean = entry.getValue();
	        	insertStmt.setTimestamp(1, ts);
            	insertStmt.setString(2, bean.getId());
            	insertStmt.setInt(3, bean.getUserCreateNum());
            	insertStmt.setInt(4, bean.getLoginUserNum());
            	// The retention value is taken from the bean as ComputeUtil filled it; nothing is
            	// derived here.
            	insertStmt.setFloat(5, bean.getDayLeft());
            	insertStmt.addBatch();
	        }
	        insertStmt.executeBatch();
            insertStmt.getConnection().commit();
        }finally {
        	// Runs even when a query throws, so statements opened before the failure are still
        	// handed to closeAllConnection.
        	closeAllConnection(insertStmt,prestat,prestat2,resultSet,resultSet2);
        }
        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
	}
	
	/**
	 * Returns the input unchanged; building the BigDecimal only checks it. Values like "8", "-5"
	 * or "5.5" pass, while "8a" throws NumberFormatException.
	 */
	private static String requireNumericTimezone(String timezone) {
		new BigDecimal(timezone);
		return timezone;
	}
	
	/**
	 * Expects day, statementId and timezone. With any other argument count, or a day for which
	 * DateUtil.getDay returns null, it returns without doing anything.
	 */
	public static void main(String[] args) throws Exception{
		//执行时传入参数，day/statementId/timeZone
		if(args.length == 3 &&  DateUtil.getDay(args[0]) != null) {
			RealTimeUserSevenLeft realTimeUserSevenLeft = new RealTimeUserSevenLeft();
			realTimeUserSevenLeft.selectAndInsertMysql( args[0], args[1], args[2]);
		}
	}
	
}
