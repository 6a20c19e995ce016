/*
 * Builds the day's totalusercreate partition for one timezone. The partition is reset to a fixed
 * base partition's rows. Users first seen that day are then appended at server, channel, platform
 * and overall level, each found by anti-joining the day's dayuseractive rows against partitions
 * from mOpenDate up to, but not including, the day. Rows are (createday null, serverid, platform,
 * channel, userid, first logtime, tagvalue), with tagvalue taken from dayuseractive itself, and
 * the level of a row is told by which of serverid, platform and channel are zero. When
 * remove_userid is "true", a last overwrite drops users listed in remove_userid_kudu.
 */
package com.fennolor.bi.computev3.realtime.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算totalusercreate表
 *
 * @Title TotalUserCreate.java
 * @Package com.fennolor.bi.computev2.offline.aggregate
 */
public class TotalUserCreate extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();

        Statement statement = null;
        try {
            statement = getBigDataStatement(statementId);

            // Must run first: overwriting with the base rows discards earlier runs' appends, so a
            // rerun of the same day gives the same partition.
            String sql = "insert overwrite table totalusercreate partition(dt='"
                    + day
                    + "',timezone="
                    + timezone
                    + ") "
                    + " select null,serverid,platform,channel,userid,logtime,tagvalue from totalusercreate where dt = '"
                    + "1970-01-01" + "' and timezone = " + timezone;
            statement.execute(sql);

            // Server level takes the earliest logtime per serverid, userid and tagvalue, and only
            // serverid -1 is left out. The anti-join uses dt < day and matches on both userid and
            // serverid, so a user known on one server is still new on another.
            sql = " insert into table totalusercreate partition(dt='"
                    + day
                    + "',timezone="
                    + timezone
                    + ")"
                    + " select null,A.serverid,0,'0',A.userid,A.logtime,tagvalue from "
                    + " (select serverid,userid,tagvalue,min(logtime) as logtime from dayuseractive where dt = '"
                    + day
                    + "' and timezone = " + timezone + "" + " " +
                    " and serverid != -1 group by serverid,userid,tagvalue) as A left join "
                    + " (select distinct serverid,userid from totalusercreate where dt >= '"
                    + mOpenDate
                    + "' and dt < '"
                    + day
                    + "' and timezone = "
                    + timezone
                    + " and serverid!=0 and platform=0 and channel='0') as B on A.userid = B.userid and A.serverid = B.serverid where b.userid is null";

            statement.execute(sql);


            // first_value stamps all of a user's rows with the channel of its earliest record. For
            // example, (logtime 30, channel a) and (logtime 80, channel b) give channel a with
            // logtime 30, one row per tagvalue the user had that day. The anti-join ignores
            // channel, so a user becomes new at this level on one day only.
            sql = " insert into table totalusercreate partition(dt='"
                    + day
                    + "',timezone="
                    + timezone
                    + ")"
                    + " select null,0,0,A.channel,A.userid,A.logtime,tagvalue from "
                    + " (select channel, userid,tagvalue, min(logtime) as logtime from "
                    + " (select first_value(channel) over (partition by userid order by logtime) as channel,userid,tagvalue,logtime from dayuseractive where dt='"
                    + day + "' and timezone = "
                    + timezone + ")a group by channel,tagvalue,userid) as A left join "
                    + " (select userid from totalusercreate where dt >= '"
                    + mOpenDate
                    + "' and dt < '"
                    + day
                    + "' and timezone = "
                    + timezone
                    + " and serverid=0 and platform=0 and channel!='0') as B on A.userid = B.userid where b.userid is null";

            statement.execute(sql);

            // Platform level, same pattern keyed on platform. An earlier row with platform != 0,
            // serverid 0 and channel '0' excludes the user.
            sql = " insert into table totalusercreate partition(dt='"
                    + day
                    + "',timezone="
                    + timezone
                    + ")"
                    + " select null,0,A.platform,'0',A.userid,A.logtime,tagvalue from "
                    + " (select platform, userid,tagvalue, min(logtime) as logtime from "
                    + " (select first_value(platform) over (partition by userid order by logtime) as platform,userid,tagvalue,logtime from dayuseractive where dt='"
                    + day + "' and timezone = "
                    + timezone + ")a group by platform,userid,tagvalue) as A left join "
                    + " (select userid from totalusercreate where dt >= '"
                    + mOpenDate
                    + "' and dt < '"
                    + day
                    + "' and timezone = "
                    + timezone
                    + " and serverid=0 and platform!=0 and channel='0') as B on A.userid = B.userid where b.userid is null";
            statement.execute(sql);


            // Overall level: one row per user and tagvalue with the earliest logtime, skipped when
            // an earlier all-zero row exists.
            sql = " insert into table totalusercreate partition(dt='"
                    + day
                    + "',timezone="
                    + timezone
                    + ")"
                    + " select null,0,0,'0',A.userid,A.logtime,tagvalue from "
                    + " (select userid,tagvalue,min(logtime) as logtime from dayuseractive "
                    + "where dt = '"
                    + day
                    + "' and timezone = "
                    + timezone
                    + " group by userid, tagvalue) as A left join "
                    + " (select distinct userid from totalusercreate where dt >= '"
                    + mOpenDate
                    + "' and dt < '"
                    + day
                    + "' and timezone = "
                    + timezone
                    + " and serverid=0 and platform=0 and channel='0') as B on A.userid = B.userid where b.userid is null";
            statement.execute(sql);

            // The null check comes before equals, so a missing flag just skips this step. It runs
            // last so it filters the base rows and all four appends, keeping only users with no
            // usertype 1 entry in remove_userid_kudu since mOpenDate; createday is kept as stored.
            if (remove_userid != null && remove_userid.equals("true")) {
                sql = "insert overwrite table totalusercreate partition (dt = '" + day + "', timezone = " + timezone + ") " +
                        " select a.createday,a.serverid,a.platform,a.channel,a.userid,a.logtime,a.tagvalue from " +
                        "(select createday,serverid,platform,channel,userid, logtime, tagvalue from totalusercreate where dt = '" + day +
                        "' and timezone=" + timezone + ")a " +
                        " left join " +
                        "(select distinct userid from remove_userid_kudu where dt >= '" + mOpenDate +
                        "' and usertype = 1)b on a.userid = b.userid where b.userid is null";
                statement.execute(sql);
            }

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // The statement goes to closeAllConnection on success and on failure.
            closeAllConnection(statement);
        }
    }

    /**
     * Does nothing unless given exactly three arguments, with a first argument that
     * DateUtil.getDay parses.
     */
    public static void main(String[] args) throws Exception {

        if (args.length == 3) {
            java.util.Date date = DateUtil.getDay(args[0]);

            if (date != null) {
                new TotalUserCreate().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
