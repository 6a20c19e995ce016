/*
 * Builds the cumulative created-user partition for one day and timezone. It first resets the
 * partition to a copy of the 1970-01-01 base partition. It then appends users active that day who
 * have no earlier row since mOpenDate, at four levels: per server, per channel, per platform and
 * overall. Each level fills its unused dimensions with 0 or '0', and the anti-joins rely on that
 * pattern to tell the levels apart. All five statements run in order on the one big-data statement
 * chosen by statementID.
 */
package com.fennolor.bi.compute_timezone.realtime.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 截至某一天累计新增的用户
 *
 */
public class TotalUserCreate extends SQLBase{
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementID, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                day, statementID, timezone);
        TimeUtil tu = new TimeUtil();
        Statement statement = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;
        try {
            // The overwrite must run before the appends, so a rerun for the same day replaces the
            // partition instead of piling new rows onto rows from an earlier run.
            statement = getBigDataStatement(statementID);
            // 以 1970-01-01 分区的数据为基础覆盖当天分区
            statement.execute("insert overwrite table totalusercreate" +
                    " partition(dt=\'" + day  + "\',timezone=" + timezone +  ")" +
                    "  select null,serverid,platform,channel,userid,logtime,tagvalue" +
                    " from totalusercreate where dt = \'" + "1970-01-01" + "\' and timezone = " + timezone);
                                   
            
            // Server level: each server and user pair active today gets its earliest logtime of
            // the day. It is kept only if the left join finds no server-level row for it from
            // mOpenDate up to the day before. Grouping also by tagvalue means a user seen with two
            // tagvalues yields two rows.
            statement.execute("insert into table totalusercreate partition(dt='" + day + "',timezone=" + timezone + ") "
                    + " select null,A.serverid,0,'0',A.userid,A.logtime,tagvalue from " + " (select serverid,userid,tagvalue,min(logtime) as logtime from dayuseractive where dt = "
                    + "'" + day + "' and timezone = " + timezone + " group by serverid,userid,tagvalue) as A left join "
                    + " (select distinct serverid,userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + day + "' and timezone = " + timezone + " and serverid!=0 and platform=0 and channel='0') as B"
                    + " on A.userid = B.userid and A.serverid = B.serverid where b.userid is null");
            
            // Channel level: first_value takes the channel of each user's earliest event today, so
            // a user seen on channel X and then Y is counted once, under X. A channel-level row
            // for the user on any channel before today excludes them.
            statement.execute("insert into table totalusercreate partition(dt='" + day + "',timezone=" + timezone + ") "
                    + " select null,0,0,A.channel,A.userid,A.logtime,tagvalue from "
                    + " (select channel, userid,tagvalue, min(logtime) as logtime from "
                    + " (select first_value(channel) over (partition by userid order by logtime) as channel,userid,tagvalue,logtime from dayuseractive where dt='" + day + "' and timezone = " + timezone + ")a group by channel,tagvalue,userid) as A left join "
                    + " (select userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + day + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel!='0') as B"
                    + " on A.userid = B.userid where b.userid is null");
            
            // Platform level works like the channel level: the platform comes from the user's
            // earliest event, and platform-level history is matched by userid alone.
            statement.execute("insert into table totalusercreate partition(dt='" + day + "',timezone=" + timezone + ") "
                    + " select null,0,A.platform,'0',A.userid,A.logtime,tagvalue from "
                    + " (select platform, userid,tagvalue, min(logtime) as logtime from "
                    + " (select first_value(platform) over (partition by userid order by logtime) as platform,userid,tagvalue,logtime from dayuseractive where dt='" + day + "' and timezone = " + timezone + ")a group by platform,userid,tagvalue) as A left join "
                    + " (select userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + day + "' and timezone = " + timezone + " and serverid=0 and platform!=0 and channel='0') as B"
                    + " on A.userid = B.userid where b.userid is null");

            // Overall level ignores server, platform and channel, so a user is new here only if no
            // all-zero row exists for them before today.
            statement.execute("insert into table totalusercreate partition(dt='" + day + "',timezone=" + timezone + ") "
                    + " select null,0,0,'0',A.userid,A.logtime,tagvalue from "
                    + " (select userid,tagvalue,min(logtime) as logtime from dayuseractive where dt = "
                    + "'" + day + "' and timezone = " + timezone + " group by userid, tagvalue) as A left join "
                    + " (select distinct userid from totalusercreate where dt >= '" + mOpenDate + "' and dt < '" + day + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel='0') as B"
                    + " on A.userid = B.userid where b.userid is null");
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(bigDataStatement,statement,rs);
        }
    }

    /**
     * Needs exactly three arguments (day, statement id, timezone) and a day that DateUtil.getDay
     * accepts; otherwise it returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            return;
        }
        if (DateUtil.getDay(args[0]) == null) {
            return;
        }
        new TotalUserCreate().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
