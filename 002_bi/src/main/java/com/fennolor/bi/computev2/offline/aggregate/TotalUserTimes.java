/*
 * Keeps running per-channel, per-user totals of online time, login count and latest login time in
 * totalusertimes, with one dt/timezone partition per day. selectAndInsertMysql builds the day
 * filter. One overwrite statement then merges the day's logout and login rows with the previous
 * day's partition. The statement is closed in finally.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalUserTimes extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bigdataStatement = null;
        ResultSet resultSet = null;
        // Offset -1 gives the previous partition that is added onto; in multi-timezone mode it is
        // also the lower dt bound.
        String dayBegin = DateUtil.getFewDaysAgoString(day, -1);
        try{
            String date = " max(logtime) AS lastlogintime ";
            String where = " dt = '" + day + "' ";
            // Spans three dt partitions and trims them by eventtime to the local day. The same
            // filter is applied to both userlogout and userlogin.
            if(is_multi_timezone.equals("true")){
                String dayEnd = DateUtil.getFewDaysAgoString(day, 1);
                long tsBegin = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long tsEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                date = " max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String)) as lastlogintime ";
                where = " dt >= '" + dayBegin + "' and dt <= '" + dayEnd + "' and eventtime >= " + tsBegin + " and eventtime <= " + tsEnd + " ";
            }
            bigdataStatement = getBigDataStatement(statementId);
            // All three union branches use the layout channel, userid, onlinetime, logintimes,
            // lastlogintime, with 0 or '0' where a branch has no value. Grouping sums the time and
            // counts and takes the max login time, so each day adds onto yesterday's totals.
            // Logins are counted as distinct logid per channel and user, and the previous
            // partition is read for every channel.
            bigdataStatement.execute("INSERT overwrite TABLE totalusertimes PARTITION(dt='" + day+"',timezone="+timezone + ") SELECT a.channel,a.userid,"+
                    "sum(a.onlinetime) AS onlinetime, "+
                    "sum(a.logintimes) AS logintimes,"+
                    "max(lastlogintime) AS lastlogintime FROM ("+
                    "SELECT CHANNEL,userid,sum(playtime) AS onlinetime, 0 AS logintimes,'0' AS lastlogintime FROM userlogout WHERE " + where + " GROUP BY CHANNEL,userid "+
                    "UNION ALL "+
                    "SELECT CHANNEL,userid,0 AS onlinetime, COUNT(DISTINCT logid) AS logintimes,"+ date + " FROM userlogin WHERE " + where + " GROUP BY CHANNEL,userid "+
                    "UNION ALL "+
                    "SELECT CHANNEL,userid,onlinetime,logintimes,lastlogintime FROM totalusertimes WHERE dt = '" + dayBegin + "' and timezone=" + timezone + ") AS a "+
                    "GROUP BY a.channel,a.userid");
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            closeAllConnection(null, bigdataStatement,resultSet);
        }
    }
    public static void main(String[] args) throws Exception {
        // This requires args[0] to parse as a day. Otherwise the job does
        // nothing.
        if (args.length == 3 && null != DateUtil.getDay(args[0])) {
            new TotalUserTimes().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
