/*
 * Counts new users per five-minute slot for one local day in a timezone. A user is new when active
 * that day with no creation row in totalusercreate for that timezone before the day, and is placed
 * in the slot of that day's first event. Each non-empty slot becomes one summary row. The job
 * deletes the day's existing summary rows for the timezone, then executes the batch and commits.
 * main runs it for three arguments with a parseable date first.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每日新增用户
 *
 */
public class RealTimeNewUser extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user";
    
    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        String lastDay = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-", "");
        String nextDay = DateUtil.getFewDaysAgoString(day,1).replaceAll("-", "");
        long startTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
        long endTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
        try {
            // The inner query reduces each user to its earliest eventtime of the day and drops
            // users with an earlier creation row. Users missing from totalusercreate are kept. The
            // outer query floors to 300-second slots, so an event at 10:07:42 falls in the 10:05
            // slot. It then shifts the rendered time by (timezone − 8) hours.
            selectStatement = getMysqlReadStatement("select date_add(from_unixtime(floor(eventtime/300)*300),interval ((?-8)*60) minute) as fiveMinute," +
            		" count(distinct c.userid) from (select min(a.eventtime)eventtime,a.userid from realtime_activeuser a " +
                    "left join totalusercreate b on a.userid = b.userid and b.createday < ? and b.timezone = ? " +
                    "where a.logday >= "+lastDay+" and a.logday <= "+nextDay+" and a.eventtime >= "+startTimestamp+" and a.eventtime <= "+endTimestamp+" " +
                    "and b.userid is null group by a.userid)c group by fiveMinute");
            // The placeholders are the hour offset, then the day and timezone limits on earlier
            // creation rows. The day is passed as given and compared with createday.
            selectStatement.setString(1, timezone);
            selectStatement.setString(2, day);
            selectStatement.setString(3, timezone);
            resultSet = selectStatement.executeQuery();
            insertStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,new_user) values (?,?,?,?,?,?,?)");
            // Every slot row of this run carries the same day value.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                insertStatement.setTimestamp(1, timestamp);
                insertStatement.setString(2, timezone);
                // substring(11,16) keeps "HH:mm" from the "yyyy-MM-dd HH:mm:ss" text, so only
                // slots that returned a row are written.
                insertStatement.setString(3, resultSet.getString(1).substring(11,16));
                insertStatement.setString(4, "0");
                insertStatement.setString(5, "0");
                insertStatement.setString(6, "0");
                insertStatement.setInt(7, resultSet.getInt(2));
                insertStatement.addBatch();
            }
            // The delete clears all summary slot rows for the day and timezone before the batch is
            // executed, so slots that are now empty do not linger.
            PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'");
            try {
                deleteStatement.setString(1, day);
                deleteStatement.setString(2, timezone);
                deleteStatement.executeUpdate();
            } finally {
                deleteStatement.close();
            }
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes the query, the insert and the result set on every exit.
            closeAllConnection(selectStatement,insertStatement,resultSet);
        }
    }
    
    public static void main(String[] args) throws Exception{
    	// main does nothing unless it gets three arguments and a first argument that parses as a
    	// date.
    	if(args.length == 3 && DateUtil.getDay(args[0]) != null){
        	new RealTimeNewUser().selectAndInsertMysql(args[0],args[1],args[2]);
    	}
    }
}
