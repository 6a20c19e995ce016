/*
 * Counts, for one day and timezone, the distinct users who were active and have a tag in
 * realtime_tag but have no creation row in totalusercreate before that day in that timezone,
 * grouped by tag value. selectAndInsertMysql builds the SQL by concatenation, picking an eventtime
 * window or a plain logday match, and switches to reading totalusercreate alone when
 * realtime_compute_byHour is "true". The counts are upserted into realtime_new_user_tag under a
 * five-minute "HH:mm" label, with serverid, channelid and platformid fixed to "0", in one
 * committed batch.
 */
package com.fennolor.bi.computev2.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewUser extends SQLBase
{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_tag";
	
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
			String selectSql;
			String sql;
    	    String table = "";
			String condition = "";
			
			// The null check comes first, so an unset remove_userid leaves the removal filter off;
			// rows in remove_userid with usertype 1 and a day from mOpenDate on are excluded.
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
				// Floors the latest eventtime to 300 seconds, e.g. 1000 becomes 900, then shifts
				// it by (timezone-8) hours.
				selectSql =" date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+ timezone +"-8)*60) minute) as fiveMinute ";
				sql = " a.logday >="+prevDay+" and a.logday <="+afterDay+" and a.eventtime >="+minTime+" and a.eventtime <="+maxTime+" ";
			}else{
				String row = day.replaceAll("-", "");
				selectSql =" from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) ";
				sql = " a.logday = "+row+" ";
			}
			// Unlike the device count, createday has no lower bound here, so any earlier creation
			// in this timezone excludes the user. The removal join is appended right after the
			// totalusercreate join, and its "is null" test goes after the day filter.
			String sql1 = "select (select "+selectSql+" from realtime_activeuser a force index(activeuser_logday_index) where "+sql+") as fiveminute,"
					+ " b.tagvalue, count(distinct a.userid) as nums from "
					+ "realtime_activeuser a force index(activeuser_logday_index) inner join realtime_tag b on a.userid=b.userid left join totalusercreate c on a.userid=c.userid and c.createday <'"
					+ day + "' and c.timezone = " + timezone
					+ table
					+ " where "+sql
					+ condition + " and c.userid is null group by b.tagvalue";
			// Counts users created on day straight from totalusercreate, skipping empty tag
			// values; the label comes from that table's latest logtime.
			if ("true".equals(realtime_compute_byHour)){
				sql1 = "select (select from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) from totalusercreate where createday = '" + day + "' and timezone = " + timezone + 
						") as fiveminute, tagvalue, count(distinct userid) from totalusercreate where createday = '" + day + "' and timezone = " + timezone + " and tagvalue != '' group by tagvalue";
			}
            selectPstatement = getMysqlReadStatement(sql1);
            rs =selectPstatement.executeQuery();
            // On an existing key, only new_user is replaced, so reruns overwrite instead of
            // failing.
            String insertSql = "insert into realtime_new_user_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,new_user) values (?,"+timezone+",?,?,?,?,?,?) " +
                    "ON DUPLICATE KEY UPDATE new_user=VALUES(new_user)";
            pStatement = getMysqlStatement(insertSql);
            Timestamp timestamp =new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()){
                pStatement.setTimestamp(1, timestamp);
                // Keeps characters 11 to 15 of the label, e.g. "... 10:05:00" becomes "10:05".
                pStatement.setString(2, rs.getString(1).substring(11,16));
                pStatement.setString(3, "0" );
                pStatement.setString(4,"0");
                pStatement.setString(5,"0");
                // A null tag value is written as "Unknown".
                pStatement.setString(6,rs.getString(2)==null?"Unknown":rs.getString(2));
                pStatement.setInt(7,rs.getInt(3));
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
	 * Does anything only with exactly three arguments and a first one that DateUtil.getDay accepts
	 * as non-null.
	 */
	public static void main(String[] args)throws Exception
	{
		if(args.length == 3 && DateUtil.getDay(args[0]) != null)
		{
			new RealTimeCountryNewUser().selectAndInsertMysql(args[0],args[1], args[2]);
		}
	}

}
