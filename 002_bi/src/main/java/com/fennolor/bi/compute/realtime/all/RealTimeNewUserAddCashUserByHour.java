/*
 * Counts, for each hour of the given day, the users whose first payment of the day fell in that
 * hour and who have no creation row before the day. One grouped read produces hour-and-count rows,
 * and RealTimeComputeUtil turns them into an hour-to-count map. Each map entry is batched as an
 * all-zero server, channel and platform row. The day's old all-zero rows are deleted just before
 * the batch runs, under the same commit.
 */
package com.fennolor.bi.compute.realtime.all;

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

/**
 * New users who made a payment on day, counted per hour of each user's first payment, one
 * all-server, all-channel, all-platform row per hour.
 */
public class RealTimeNewUserAddCashUserByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_addcash_user_by_hour";
    
    @Override
    public void selectAndInsertMysql(String day,String statementId) throws Exception{
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        // logday is spliced into the SQL text as a bare yyyyMMdd number rather than bound as a
        // parameter.
        String logday = day.replaceAll("-", "");
        try {
			// left(...,13) keeps "yyyy-MM-dd HH".
			selectStatement = getMysqlReadStatement("select left(a.logtime,13) as hour, count(distinct a.userid) "+
					"from "+
					"(select userid, min(logtime) as logtime from realtime_addcash where logday = "+logday+" group by userid) a "+
					"left join totalusercreate b on a.userid = b.userid and b.createday < ? "+
					"where b.userid is null group by hour");
            // Users created on day itself still count as new; only a creation before day
            // excludes them.
            selectStatement.setString(1, day);
            resultSet = selectStatement.executeQuery();
			Map<Integer, Integer> newUserAddcashUserMapByHour = RealTimeComputeUtil.getNewUserAddcashUserMapByHourByAll(resultSet, day);
			insertStatement = getMysqlStatement("insert into "+TABLE+" (day,hour,serverid,channelid,platformid,new_user_addcash_user) values (?,?,?,?,?,?)");
            // Every hour row shares the same day timestamp; the hour goes in its own column.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            for(Map.Entry<Integer, Integer> entry: newUserAddcashUserMapByHour.entrySet()){
				Integer hour = entry.getKey();
				Integer newUserAddCash = entry.getValue();
				insertStatement.setTimestamp(1,timestamp);
				insertStatement.setInt(2, hour);
				insertStatement.setString(3, "0");
				insertStatement.setString(4,"0");
				insertStatement.setString(5,"0");
				insertStatement.setInt(6, newUserAddCash);
				insertStatement.addBatch();
            }
            // Every row for this day is deleted before the insert, in the same
            // commit, so a rerun leaves no stale hours.
            PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and serverid = '0' and channelid = '0' and platformid = '0'");
            try {
                deleteStatement.setString(1, day);
                deleteStatement.executeUpdate();
            } finally {
                deleteStatement.close();
            }
            // If the map is empty the delete still runs, so the day ends up with no all-zero rows.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes the statements and the result set whether or not the work succeeded.
            closeAllConnection(selectStatement,insertStatement,resultSet);
        }
    }
    
    public static void main(String[] args) throws Exception{
    	if(args.length == 2 && DateUtil.getDay(args[0]) != null){
        	new RealTimeNewUserAddCashUserByHour().selectAndInsertMysql(args[0], args[1]);
    	}
    }
}
