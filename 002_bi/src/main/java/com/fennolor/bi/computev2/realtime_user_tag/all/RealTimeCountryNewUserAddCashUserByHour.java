/*
 * Counts, for each hour of a day and each tag value, the distinct new users who also have rows in
 * realtime_addcash on that day. A new user is active on the day, has a realtime_tag row and has no
 * totalusercreate row before the day in the timezone. selectAndInsertMysql builds one grouped
 * query, or in realtime_compute_byHour mode takes new users from totalusercreate instead. It turns
 * the rows into UserResultObj items through RealTimeComputeUtil.getByHour. Then it deletes the
 * day's rows for this timezone where all three ids are "0", batch-inserts the hourly counts and
 * commits.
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

public class RealTimeCountryNewUserAddCashUserByHour extends SQLBase
{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_addcash_user_tag_by_hour";
	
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
			String sql2 = "";
			String sql3 = "";

			// multi-timezone: scan the neighbouring logdays and keep only events inside the local day
			if(is_multi_timezone.equals("true")){
				// Both the activity filter (sql) and the addcash filter (sql2) use the same
				// neighbouring-logday range and eventtime bounds, so both sides cover the same day
				// in timezone.
				String prevDay =DateUtil.getFewDaysAgoString(day,-1).replaceAll("-", "");
				String afterDay =DateUtil.getFewDaysAgoString(day,1).replaceAll("-", "");
				long minTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long maxTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				// The hour key is the first 13 characters, "yyyy-MM-dd HH", of the addcash
				// eventtime shifted by (timezone-8) hours.
				sql3 =" substring(date_add(FROM_UNIXTIME(ac.eventtime),interval (("+ timezone +"-8)*60) minute),1,13) as hour ";
				sql =" a.logday >="+prevDay+" and a.logday <="+afterDay+" and a.eventtime >="+minTime+" and a.eventtime <="+maxTime+" ";
				sql2 =" ac.logday >="+prevDay+" and ac.logday <="+afterDay+" and ac.eventtime >="+minTime+" and ac.eventtime <="+maxTime+" ";
			}else{
				String row = day.replaceAll("-", "");
				// The hour key is the first 13 characters of the addcash logtime, i.e. date plus
				// hour.
				sql3 =" substring(ac.logtime,1,13) as hour ";
				sql =" a.logday = "+row+" ";
				sql2 =" ac.logday = "+row+" ";
			}

			// uc lists distinct (userid, tagvalue) pairs of new, tagged, active users. The comma
			// join keeps only addcash rows whose user is in uc, so a user is counted in every hour
			// in which they have an addcash row.
			String sql1 = "select "+sql3+", uc.tagvalue,count(distinct ac.userid) from "
					+ "realtime_addcash as ac,"
		    	   	+ "(select distinct a.userid,b.tagvalue from "
		    	   	+ "realtime_activeuser a left join "
		    	   	+ "realtime_tag b on a.userid=b.userid left join totalusercreate c on a.userid=c.userid and "
		    	   	+ "c.createday <'"+day+"' and timezone = "+timezone+" "
		    	   	+ " where "+sql+" and b.userid is not null and c.userid is null) as uc where ac.userid = uc.userid "
		    	   	+ "and "+sql2+" group by hour,uc.tagvalue";
			// Here the new users are totalusercreate rows created on day with a non-empty tag, and
			// the hour comes from that creation logtime, not from the addcash time.
			if ("true".equals(realtime_compute_byHour)){
				sql1 = "select substring(uc.logtime,1,13) as hour, uc.tagvalue, count(distinct ac.userid) from realtime_addcash as ac, " + 
							"(select distinct userid, tagvalue, logtime from totalusercreate where createday = '" + day + "' and timezone = "+timezone+" and tagvalue != '') as uc " + 
							"where ac.userid = uc.userid and " + sql2 + " group by hour, uc.tagvalue";
			}
            selectPstatement = getMysqlReadStatement(sql1);

            rs = selectPstatement.executeQuery();
            // getByHour receives the result set and day, and returns the hour, tag value and count
            // objects that the loop below inserts.
            List<UserResultObj> hourRes = RealTimeComputeUtil.getByHour(rs, day);

            String insertSql = "insert into realtime_new_user_addcash_user_tag_by_hour "
                    + "(day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_addcash_user) "
                    + "values (?,"+timezone+",?,?,?,?,?,?)";

            pStatement = getMysqlStatement(insertSql);

            // The insert has no ON DUPLICATE KEY clause, so the day's rows for this timezone at
            // the all-"0" level are deleted first. This lets a rerun replace the earlier counts
            // instead of adding second copies.
            pStatement.execute("delete from realtime_new_user_addcash_user_tag_by_hour where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");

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
	 * Runs only with three arguments and a first one that DateUtil.getDay parses to non-null.
	 */
	public static void main(String[] args)throws Exception
	{
		if(args.length == 3 && DateUtil.getDay(args[0]) != null)
		{
			new RealTimeCountryNewUserAddCashUserByHour().selectAndInsertMysql(args[0],args[1], args[2]);
		}
	}

}
