/*
 * Counts the distinct roles created within one local day of a timezone and stores the total as a
 * single summary row with serverid, channelid and platformid "0". A read query produces the count.
 * The existing summary row for the day and timezone is then deleted on the insert's connection,
 * and the new row is batched, executed and committed. main runs it for three arguments with a
 * valid date first.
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
 * rolecreate 当日角色总数
 */
public class RealTimeNewRole extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_rolecreate_num";
    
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
            // The logday bounds are the neighbouring days and only narrow the scan, while the
            // eventtime bounds from the local midnight to 23:59:59 select the rows. All four
            // values are concatenated into the SQL text rather than bound.
            selectStatement = getMysqlReadStatement("select count(distinct roleid) from realtime_rolecreate where logday >= "+lastDay+" " +
                    "and logday <= "+nextDay+" and eventtime >= "+startTimestamp+" and eventtime <= "+endTimestamp);
            resultSet = selectStatement.executeQuery();
            insertStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,serverid,channelid,platformid,rolecreate_num) values (?,?,?,?,?,?)");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            // A count query returns one row, so this loop adds exactly one insert to the batch,
            // even when the count is 0.
            while (resultSet.next()) {
                insertStatement.setTimestamp(1, timestamp);
                insertStatement.setString(2, timezone);
                insertStatement.setString(3, "0");
                insertStatement.setString(4, "0");
                insertStatement.setString(5, "0");
                insertStatement.setInt(6, resultSet.getInt(1));
                insertStatement.addBatch();
            }
            // The delete targets the summary row for this day and timezone and runs before
            // executeBatch, so the new total takes the place of the old one.
            PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ? and serverid = '0' and channelid = '0'" +
            		" and platformid = '0'");
            try {
                deleteStatement.setString(1, day);
                deleteStatement.setString(2, timezone);
                deleteStatement.executeUpdate();
            } finally {
                deleteStatement.close();
            }
            insertStatement.executeBatch();
            // The delete and the batch both run on the insert statement's connection, and this
            // commit ends that work.
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes the query, the insert and the result set even when a step throws.
            closeAllConnection(selectStatement,insertStatement,resultSet);
        }
    }
    
    public static void main(String[] args) throws Exception{
    	// Any other argument shape leaves main without doing anything.
    	if(args.length == 3 && DateUtil.getDay(args[0]) != null){
        	new RealTimeNewRole().selectAndInsertMysql(args[0],args[1],args[2]);
    	}
    }
}
