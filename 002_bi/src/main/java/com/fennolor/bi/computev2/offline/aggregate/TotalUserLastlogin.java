/*
 * Builds a running per-user last-login table, totaluserlastlogin, with one dt/timezone partition
 * per day. For each user it takes the latest login time from the day's source rows and from the
 * previous day's partition, and keeps the larger. selectAndInsertMysql first returns early on days
 * before the open date. It then picks the source table and filter, runs four statements on one
 * big-data statement, and closes that statement in finally. The first statement writes the total
 * rows; the next three add per-server, per-platform and per-channel rows to the same partition.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalUserLastlogin extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bigdataStatement = null;
        // Offset -1 gives the previous snapshot partition that is merged below; in multi-timezone
        // mode it is also the lower dt bound.
        String dayBegin = DateUtil.getFewDaysAgoString(day, -1);
        // This return comes before any statement is opened, so there is nothing to close on this
        // path.
        if(!DateUtil.isOpenedDate(day)){
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        DateUtil.formatTime(DateUtil.getEndingOfMonth(DateUtil.formatDateStr(day, "yyyy-MM-dd")), "yyyy-MM-dd");
        try {

            String table = " userlogin ";
            String mysqlDate = " max(logtime) as lastlogintime ";
            String dateStr = " dt = '" + day + "' ";
            // The real-device flag is checked before multi-timezone mode. When the flag is set,
            // dayuseractive is read with a single-day dt filter, whatever the timezone setting.
            if(computeWithRealdeviceid){
                table = " dayuseractive ";
                mysqlDate = " max(logtime) as lastlogintime ";
                dateStr = " dt = '" + day + "' ";
            }else if(is_multi_timezone.equals("true")) {
                String dayEnd = DateUtil.getFewDaysAgoString(day, 1);
                long tsBegin = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long tsEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                mysqlDate = " max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as lastlogintime ";
                dateStr = " dt >= '" + dayBegin + "' and dt <= '" + dayEnd + "' and eventtime >= " + tsBegin + " and eventtime <= " + tsEnd + " ";
            }

            bigdataStatement = getBigDataStatement(statementId);
            // Overwrite empties the partition, so it must run before the three inserts below, or
            // their rows would be lost. The 0, 0, '0' values mark the all-server, all-platform,
            // all-channel total. The union with yesterday's total row, followed by max per user,
            // keeps a user's last login on days with no login.
            bigdataStatement.execute("insert overwrite table totaluserlastlogin partition(dt='" + day +"',timezone="+timezone + ") " +
                    "select 0,0,'0',a.userid,max(lastlogintime) as lastlogintime from ("+
                    "select userid," + mysqlDate + " from "+ table +" where " + dateStr + " group by userid "+
                    "union all "+
                    "select userid,lastlogintime from totaluserlastlogin where dt = '" + dayBegin + "' and timezone = " + timezone +" and serverid = 0 and platform = 0 and channel='0') as a "+
                    "group by a.userid;");

            // Per-server rows get platform 0 and channel '0', and are merged with yesterday's rows
            // where serverid is above 0. The platform and channel statements below follow the same
            // pattern with their own key.
            bigdataStatement.execute("insert into table totaluserlastlogin partition(dt='" + day + "',timezone="+timezone +") " +
                    "select a.serverid,0,'0',a.userid,max(lastlogintime) as lastlogintime from ("+
                    "select serverid,userid," + mysqlDate + " from "+ table +" where " + dateStr + " group by serverid,userid "+
                    "union all "+
                    "select serverid,userid,lastlogintime from totaluserlastlogin where dt = '" + dayBegin + "' and timezone = " + timezone +" and serverid > 0) as a " +
                    "group by a.serverid,a.userid;");

            bigdataStatement.execute("insert into table totaluserlastlogin partition(dt='" + day + "',timezone="+timezone +") " +
                    "select 0,a.platform,'0',a.userid,max(lastlogintime) as lastlogintime from ("+
                    "select platform,userid," + mysqlDate + " from "+ table +" where " + dateStr + " group by platform,userid "+
                    "union all "+
                    "select platform,userid,lastlogintime from totaluserlastlogin where dt = '" + dayBegin + "' and timezone = " + timezone +" and platform > 0) as a " +
                    "group by a.platform,a.userid;");

            bigdataStatement.execute("insert into table totaluserlastlogin partition(dt='" + day + "',timezone="+timezone +") " +
                    "select 0,0,a.channel,a.userid,max(lastlogintime) as lastlogintime from ("+
                    "select channel,userid," + mysqlDate + " from "+ table +" where " + dateStr + " group by channel,userid "+
                    "union all "+
                    "select channel,userid,lastlogintime from totaluserlastlogin where dt = '" + dayBegin + "' and timezone = " + timezone +" and channel !='0') as a " +
                    "group by a.channel,a.userid;");

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            closeAllConnection(null, bigdataStatement);
        }
    }

    public static void main(String[] args) throws Exception{
        // Runs only with exactly day, statement id and timezone, and only when DateUtil.getDay
        // accepts the day.
        if(args.length == 3 && null != DateUtil.getDay(args[0])){
            new TotalUserLastlogin().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }

}
