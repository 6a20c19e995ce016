/*
 * Computes third-day retention by channel. It counts the users created two days before the given
 * day and how many of them were active on that day, then replaces the matching rows of
 * realtime_user_third_left in MySQL. Both counts come from the big-data store through one
 * Statement and are merged per id in a single map by ComputeUtil. The map's entries then become
 * one insert batch, headed by a delete and committed once. When ifornot_spark is "1" the counts
 * are also split by tagvalue; otherwise they are per channel only. Rows are stored under the
 * creation day, not the activity day.
 */
package com.fennolor.bi.computev2.cover.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算三日留存（自然时间）
 */
public class RealTimeUserThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    // USED TABLE:
    // totalusercreate
    // dayuseractive
    @Override
    public void selectAndInsertMysql(String day, String sparkid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, sparkid, timezone);
        // timezone is pasted unquoted into every SQL text below. So only a signed integer or
        // decimal such as "8", "-5" or "+5.5" passes, and anything else, null included, stops the
        // run before any query is sent.
        if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("timezone must be numeric: " + timezone);
        }
        TimeUtil time = new TimeUtil();
        PreparedStatement preparedStatementInsert1 = null;
        Statement statement = null;
        ResultSet set_1 = null;
        ResultSet set_2 = null;
        // Cohort day, two days before day: users created on D-2 and seen again on D give the
        // third-day figure (D-2, D-1, D).
        String oldday = DateUtil.getFewDaysAgoString(day,-2);
        try {
            if (ifornot_spark.equals("1")) {
                // Cohort size per (channel, tagvalue): distinct users created on oldday, from
                // platform 0 and serverid 0 rows only. Channel '0' is left out, matching the
                // delete below, which keeps channelid '0' rows untouched.
                String newuser1 = "select channel, tagvalue, count(distinct userid) from totalusercreate where dt = '" + oldday + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0' group by channel,tagvalue";
                statement = getBigDataStatement(sparkid);
                // 计算分渠道的留存
                set_1 = statement.executeQuery(newuser1);
                // Shared by both ComputeUtil calls, which merge the creation count and the login
                // count of each group into one bean; getDayLeft on that bean gives the stored
                // rate.
                Map<String, UserDayLeftBean> map = new HashMap<>();
                ComputeUtil.computeLeftUserCreateNumById(set_1, map);

                // Retained users: distinct cohort users of oldday who also appear in dayuseractive
                // on day, counted per (channel, tagvalue). A user with two tagvalues is counted
                // under each.
                String loginuser1 = "select a.channel, a.tagvalue,count(distinct a.userid) from (" +
                        "select distinct channel, tagvalue, userid from totalusercreate " +
                        "where dt = '"+oldday+"' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0') as a  " +
                        "inner join (" +
                        "select distinct userid from dayuseractive where dt = '"+day+"' and timezone = " + timezone + ") as b " +
                        " on a.userid = b.userid group by a.channel, a.tagvalue";
                // Under JDBC rules, running a second query on the same Statement closes set_1.
                // This works only because ComputeUtil has already read it in full.
                set_2 = statement.executeQuery(loginuser1);
                ComputeUtil.computeLeftLoginUserNumById(set_2, map);
                // 计算渠道的留存
                preparedStatementInsert1 = getMysqlStatement("insert into realtime_user_third_left (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_third_left) values "
                        + "(?," + timezone + ",'0',?,'0',?,?,?,?)");
                // The delete is queued ahead of the inserts, so a rerun for the same day and
                // timezone first clears every non-zero channel row of oldday, whatever its
                // tagvalue. The whole replacement is then committed together at the end.
                String delete = "delete from realtime_user_third_left where day = '"+oldday+"' and timezone = " + timezone + " and platformid = '0' and channelid != '0' and serverid = '0'";
                preparedStatementInsert1.addBatch(delete);

                // Every row carries the cohort day at midnight, as parsed by DateUtil.getDay, not
                // the activity day.
                Timestamp timestamp = new Timestamp(DateUtil.getDay(oldday).getTime());
                //跟根id放入realtime_user_third_left
                for (Map.Entry<String, UserDayLeftBean> entity1 : map.entrySet()) {
                    UserDayLeftBean value = entity1.getValue();
                    // The id must contain "_". Without one, index 1 does not exist and the split
                    // throws before executeBatch, so nothing is written or committed.
                    String key = value.getId();
                    // The id is split at its first "_" only, into channel and tagvalue, so a tag that
                    // itself contains "_" stays whole.
                    String channelId = key.split("_", 2)[0];
                    String tagValue =  key.split("_", 2)[1];
                    // Parameter order follows the insert text: day, channelid, tagvalue, the two
                    // counts, then the rate. Timezone, serverid and platformid are literals in the
                    // SQL.
                    preparedStatementInsert1.setTimestamp(1, timestamp);
                    preparedStatementInsert1.setString(2, channelId);
                    preparedStatementInsert1.setString(3, tagValue);
                    preparedStatementInsert1.setInt(4, value.getUserCreateNum());
                    preparedStatementInsert1.setInt(5, value.getLoginUserNum());
                    preparedStatementInsert1.setFloat(6, value.getDayLeft());
                    preparedStatementInsert1.addBatch();
                }
                preparedStatementInsert1.executeBatch();
                preparedStatementInsert1.getConnection().commit();
            } else {
                // Same cohort count without tags, giving one row per channel.
                String newuser1 = "select channel,count(distinct userid) from totalusercreate where dt = '"+oldday+"' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0' group by channel";
                statement = getBigDataStatement(sparkid);
                set_1 = statement.executeQuery(newuser1);
                Map<String, UserDayLeftBean> map = new HashMap<>();
                ComputeUtil.computeLeftUserCreateNum(set_1, map);
                // The left join filtered on b.userid is not null keeps only cohort users active on
                // day, the same set the inner join gives in the tag branch.
                String loginuser1 = "select a.channel,count(distinct a.userid) from " +
                        "(select distinct channel,userid from totalusercreate where dt = '"+oldday+"' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0') as a " +
                        "left join " +
                        "(select distinct userid from dayuseractive where dt = '"+day+"' and timezone = "  + timezone + ") b " +
                        "on a.userid = b.userid " +
                        "where b.userid is not null " +
                        "group by a.channel";
                set_2 = statement.executeQuery(loginuser1);
                ComputeUtil.computeLeftLoginUserNum(set_2, map);

                // Five parameters here, since tagvalue is not inserted. The delete below has no
                // tagvalue condition, so it clears tagged and untagged channel rows alike.
                preparedStatementInsert1 = getMysqlStatement("insert into realtime_user_third_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values "
                        + "(?," + timezone + ",'0',?,'0',?,?,?)");
                String delete = "delete from realtime_user_third_left where day = '"+oldday+"' and timezone = " + timezone + " and serverid = '0' and platformid = '0' and channelid != '0'";
                preparedStatementInsert1.addBatch(delete);

                //跟根id放入realtime_user_third_left
                Timestamp timestamp = new Timestamp(DateUtil.getDay(oldday).getTime());
                for (Map.Entry<String, UserDayLeftBean> entity1 : map.entrySet()) {
                    UserDayLeftBean value = entity1.getValue();
                    preparedStatementInsert1.setTimestamp(1, timestamp);
                    // In this branch the id is the channel itself and is stored as channelid
                    // unchanged.
                    preparedStatementInsert1.setString(2, value.getId());
                    preparedStatementInsert1.setInt(3, value.getUserCreateNum());
                    preparedStatementInsert1.setInt(4, value.getLoginUserNum());
                    preparedStatementInsert1.setFloat(5, value.getDayLeft());
                    preparedStatementInsert1.addBatch();
                }
                preparedStatementInsert1.executeBatch();
                preparedStatementInsert1.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            // Runs whether or not a query failed. Handles still null because the failure came
            // early are passed along as null.
            closeAllConnection(preparedStatementInsert1, statement, set_1, set_2);
        }

    }

    /**
     * Command-line entry taking day, sparkid and timezone in that order. A wrong argument count,
     * or a day DateUtil.getDay cannot parse, ends the run silently with nothing written.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeUserThirdLeft realTimeUserThirdLeft = new RealTimeUserThirdLeft();
        realTimeUserThirdLeft.selectAndInsertMysql(args[0], args[1],args[2]);
    }

}
