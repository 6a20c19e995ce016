/*
 * Counts, per local hour of one day in a timezone, the users whose first cash event that day falls
 * in that hour and who have no creation row in that timezone before the day. The query result is
 * passed to RealTimeComputeUtil.getNewUserAddcashUserMapByHourByAll, which returns an
 * hour-to-count map. One summary row is written per map entry, with serverid, channelid and
 * platformid "0". Existing summary rows for the day and timezone are deleted on the insert's
 * connection before the batch is executed and committed.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeNewUserAddCashUserByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_addcash_user_by_hour";
    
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
			// The subquery keeps each user's earliest cash event of the day. After the shift of
			// (timezone − 8) hours, left(…,13) keeps "yyyy-MM-dd HH", so "… 14:37:05" groups under
			// "… 14". Users with no row in totalusercreate also pass b.userid is null.
			selectStatement = getMysqlReadStatement("select left(date_add(FROM_UNIXTIME(a.eventtime),interval ((?-8)*60) minute),13) as hour, count(distinct a.userid) "+
					"from "+
					"(select userid, min(eventtime) as eventtime from realtime_addcash where logday >= "+lastDay+" and logday <= "+nextDay+" and eventtime >= "+startTimestamp+" and eventtime <= "+endTimestamp+" group by userid) a "+
					"left join totalusercreate b on a.userid = b.userid and b.createday < ? and b.timezone = ? "+
					"where b.userid is null group by hour");
            // The first placeholder is the hour offset, and the next two are the day and timezone
            // for the earlier-creation join.
            selectStatement.setString(1, timezone);
            selectStatement.setString(2, day);
            selectStatement.setString(3, timezone);
            resultSet = selectStatement.executeQuery();
			// The result set is read by the utility together with the day, so the rows written
			// follow the returned map rather than the raw query rows.
			Map<Integer, Integer> newUserAddcashUserMapByHour = RealTimeComputeUtil.getNewUserAddcashUserMapByHourByAll(resultSet, day);
			insertStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,new_user_addcash_user) values (?,?,?,?,?,?,?)");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            // Each map entry becomes one row, with the key used as the hour column and the value
            // as the count.
            for(Map.Entry<Integer, Integer> entry: newUserAddcashUserMapByHour.entrySet()){
				Integer hour = entry.getKey();
				Integer newUserAddCash = entry.getValue();
				insertStatement.setTimestamp(1,timestamp);
				insertStatement.setString(2, timezone);
				insertStatement.setInt(3, hour);
				insertStatement.setString(4, "0");
				insertStatement.setString(5,"0");
				insertStatement.setString(6,"0");
				insertStatement.setInt(7, newUserAddCash);
				insertStatement.addBatch();
            }
            // The delete covers every hour of this day and timezone. An hour missing from the new
            // map has no row left after the run.
            PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'");
            try {
                deleteStatement.setString(1, day);
                deleteStatement.setString(2, timezone);
                deleteStatement.executeUpdate();
            } finally {
                deleteStatement.close();
            }
            insertStatement.executeBatch();
            // The delete and the batch share the insert statement's connection, and this commit
            // ends that work.
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes the query, the insert and the result set even if an exception occurs.
            closeAllConnection(selectStatement,insertStatement,resultSet);
        }
    }
    
    public static void main(String[] args) throws Exception{
    	// Runs only for exactly three arguments with a date that parses first, and statementId is
    	// only logged.
    	if(args.length == 3 && DateUtil.getDay(args[0]) != null){
        	new RealTimeNewUserAddCashUserByHour().selectAndInsertMysql(args[0],args[1],args[2]);
    	}
    }
}
