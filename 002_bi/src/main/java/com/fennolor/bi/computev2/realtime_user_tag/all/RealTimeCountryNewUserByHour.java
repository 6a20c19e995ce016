/*
 * Counts, for each hour of a day and each tag value, the new users: users active on the day with a
 * realtime_tag row and no totalusercreate row before the day in that timezone. Each user is placed
 * in the hour of their earliest activity. selectAndInsertMysql builds the grouped query, or reads
 * creation hours from totalusercreate when realtime_compute_byHour is "true". It converts the rows
 * with RealTimeComputeUtil.getByHour, deletes the day's all-"0" rows for the timezone,
 * batch-inserts the new counts into realtime_new_user_tag_by_hour and commits.
 */
package com.fennolor.bi.computev2.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewUserByHour extends SQLBase
{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_tag_by_hour";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception
	{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement pStatement = null;
        PreparedStatement selectPstatement =null;
        ResultSet rs = null;
        try
        {  
            String sql = "";
    	    String table = "";
			String condition = "";
			String sql3 = "";
			String sql4 = "";
			// A non-null remove_userid equal to "true" adds an anti-join against remove_userid
			// (usertype 1, day from mOpenDate on).
			if(null != remove_userid && remove_userid.equals("true"))
			{
				table = " left join remove_userid e on a.userid = e.userid and e.day >= '" + mOpenDate + "' and e.usertype = 1 ";
				condition = " and e.userid is null ";
			}
			// multi-timezone: scan the neighbouring logdays and keep only events inside the local day
			if(is_multi_timezone.equals("true")){
				String prevDay =DateUtil.getFewDaysAgoString(day,-1).replaceAll("-", "");
				String afterDay =DateUtil.getFewDaysAgoString(day,1).replaceAll("-", "");
				long minTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long maxTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				// sql4 is both the column read with min() and its alias in the derived table, so
				// the hour expression in sql3 reads the earliest time through a.
				sql4 =" eventtime ";
				// The hour key is the first 13 characters, "yyyy-MM-dd HH", of the eventtime
				// shifted by (timezone-8) hours.
				sql3 =" substring(date_add(FROM_UNIXTIME(a.eventtime),interval (("+ timezone +"-8)*60) minute),1,13) as hour ";
				sql =" a.logday >="+prevDay+" and a.logday <="+afterDay+" and a.eventtime >="+minTime+" and a.eventtime <="+maxTime+" ";
			}else{
				String row = day.replaceAll("-", "");
				sql4 =" logtime ";
				sql3 =" substring(a.logtime,1,13) as hour ";
				sql =" a.logday = "+row+" ";
			}
			// The inner query groups by userid and keeps each user's earliest time, so a user
			// active at 09:10 and 14:30 is counted once, in hour 09. The outer query then counts
			// users per hour and tag.
			String sql1 = "select "+sql3+", a.tagvalue,count(distinct a.userid) from"
					+ " (select min(a."+sql4+") "+sql4+",b.tagvalue,a.userid from realtime_activeuser a force index(activeuser_logday_index) left join"
					+ " realtime_tag b on a.userid=b.userid left join totalusercreate c on a.userid=c.userid "
					+ "and c.createday <'"+day+"' and c.timezone = "+timezone+" "
					+ table
					+ " where "+sql
					+ condition
					+ " and b.userid is not null and c.userid is null group by a.userid)a group by hour,a.tagvalue";
			// Each user is counted in the hour of their totalusercreate logtime for day, and empty
			// tag values are skipped.
			if ("true".equals(realtime_compute_byHour)){
				sql1 = "select substring(logtime,1,13) as hour, tagvalue, count(distinct userid) from totalusercreate " + 
							"where createday = '" + day + "' and timezone = " + timezone + " and tagvalue != '' group by hour, tagvalue";
			}
            selectPstatement = getMysqlReadStatement(sql1);

            rs = selectPstatement.executeQuery();
            List<UserResultObj> hourRes = RealTimeComputeUtil.getByHour(rs, day);

            String insertSql = "insert into realtime_new_user_tag_by_hour "
                    + "(day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user) "
                    + "values (?,"+timezone+",?,?,?,?,?,?)";

            pStatement = getMysqlStatement(insertSql);

            // Because the insert has no upsert clause, the all-"0" rows for this day and timezone
            // are deleted before the batch, so a rerun replaces the earlier counts.
            pStatement.execute("delete from realtime_new_user_tag_by_hour where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");

            Timestamp timestamp =new Timestamp(DateUtil.getDay(day).getTime());
            for(UserResultObj hourObj : hourRes){
            	Integer hour = hourObj.getHour();
            	String tagValue = hourObj.getTagvalue();
            	Integer res = hourObj.getRes();

                pStatement.setTimestamp(1, timestamp);
                pStatement.setInt(2, hour );
                pStatement.setString(3,"0");
                pStatement.setString(4,"0");
                pStatement.setString(5,"0");
                pStatement.setString(6,tagValue);
                pStatement.setInt(7,res);
                pStatement.addBatch();
            }
            pStatement.executeBatch();
            pStatement.getConnection().commit();
	        LOGGER.info("end, useTime={}", tu.getTimeAndReset());	
        }
        finally
        {
            closeAllConnection(selectPstatement,pStatement,rs);
        }
	}
	/**
	 * Does anything only with exactly three arguments and a first one that DateUtil.getDay parses
	 * to non-null.
	 */
	public static void main(String[] args)throws Exception
	{
		if(args.length == 3 && DateUtil.getDay(args[0]) != null)
		{
			new RealTimeCountryNewUserByHour().selectAndInsertMysql(args[0],args[1], args[2]);
		}
	}

}
