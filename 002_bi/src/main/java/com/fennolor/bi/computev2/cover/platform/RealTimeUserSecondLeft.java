/*
 * Computes per-platform next-day retention for one timezone and stores it in MySQL. It counts
 * distinct users created on logTime from totalusercreate, then counts how many of those users
 * appear in dayuseractive on day. Both counts and their ratio go into realtime_user_second_left.
 * The inherited ifornot_spark flag picks the grouping: "1" groups by platform and tagvalue, and
 * any other value groups by platform alone. In each branch one map is passed to ComputeUtil first
 * with the creation rows and then with the login rows, so the creation query must run first, and
 * the insert loop reads the counts and ratio from the map's beans.
 */
package com.fennolor.bi.computev2.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户渠道次日留存
 */
public class RealTimeUserSecondLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * day is the activity day and hiveName selects the big-data statement; rows are written under
     * the creation day logTime, not under day.
     */
    @Override
    public void selectAndInsertMysql(String day, String hiveName, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, hiveName, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement ps = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;
        ResultSet rs1 = null;

        // The timezone is placed unquoted into every SQL string, so it is first rewritten as a
        // plain decimal literal: " 8 " becomes "8" and "1E1" becomes "10", while a non-numeric
        // value throws NumberFormatException before any statement is opened.
        timezone = toNumericLiteral(timezone);
        // logTime is the creation day, offset by -1 from day; users created then count as retained
        // when they are active on day.
        String logTime = DateUtil.getFewDaysAgoString(day, -1);

        try {
            // Only the exact string "1" selects the tagvalue branch; every other value takes the
            // platform-only one.
            if (ifornot_spark.equals("1")){

                bigDataStatement = getBigDataStatement(hiveName);

                // Denominator per platform and tagvalue: distinct creators on logTime, leaving out
                // platform 0 and keeping only rows with serverid 0 and channel '0'.
                String sql = "select platform, tagvalue, count(distinct userid) from totalusercreate where dt = '" + logTime + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform,tagvalue";
                rs = bigDataStatement.executeQuery(sql);
                Map<String, UserDayLeftBean> map = new HashMap<>();
                // The map starts empty and its keys are set by ComputeUtil; the second call must
                // get this same map so that login counts land on the beans built from these rows.
                ComputeUtil.computeLeftUserCreateNumById(rs, map);

                // Numerator: creation rows of logTime whose userid is active on day; the join is
                // on userid only, so a user active anywhere counts for every platform and tagvalue
                // they were created under.
                String sql1 = "select a.platform, a.tagvalue, count(distinct a.userid) from (select distinct platform, tagvalue, userid from totalusercreate where dt = '" + logTime + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0') as a inner join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone +") as b on a.userid = b.userid group by a.platform,a.tagvalue";

                rs1 = bigDataStatement.executeQuery(sql1);
                ComputeUtil.computeLeftLoginUserNumById(rs1, map);

                // The six placeholders follow the column order day, platformid, tagvalue,
                // usercreatenum, loginusernum, user_second_left; timezone, serverid '0' and
                // channelid '0' are fixed in the SQL text.
                String insertSql = "insert into realtime_user_second_left (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_second_left) values (?," + timezone + ",'0','0',?,?,?,?,?)";
                ps = getMysqlStatement(insertSql);
                // The delete covers the creation day, the timezone and every non-zero platform,
                // and it is queued ahead of the insert rows so that a rerun for the same day
                // replaces those rows instead of adding to them.
                String delSql = "delete from realtime_user_second_left where day = '" + logTime + "' and timezone = " + timezone + " and platformid != '0' and channelid = '0' and serverid = '0'";
                ps.addBatch(delSql);
                // One Timestamp, parsed from logTime by DateUtil.getDay, is shared by every row in
                // the batch.
                Timestamp timestamp = new Timestamp(DateUtil.getDay(logTime).getTime());
                for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                    UserDayLeftBean userDayLeftBean = entry.getValue();
                    String id = userDayLeftBean.getId();
                    // The id is expected to be "platform_tagvalue"; it is split at its first '_' only.
                    String pId = id.split("_", 2)[0];
                    // Index 1 exists only when the id holds a '_': "3_ab_c" yields platform "3"
                    // and tagvalue "ab_c", while a bare "3" throws ArrayIndexOutOfBoundsException.
                    String chId = id.split("_", 2)[1];
                    ps.setTimestamp(1, timestamp);
                    ps.setString(2, pId);
                    ps.setString(3, chId);
                    ps.setInt(4, userDayLeftBean.getUserCreateNum());
                    ps.setInt(5, userDayLeftBean.getLoginUserNum());
                    ps.setFloat(6, userDayLeftBean.getDayLeft());
                    ps.addBatch();
                }
                // The whole queue runs in one executeBatch call, and the statement's connection is
                // committed only after it returns, so an exception skips the commit.
                ps.executeBatch();
                ps.getConnection().commit();
            }else {
                bigDataStatement = getBigDataStatement(hiveName);

                // Same denominator as the tagvalue branch, but counted per platform only.
                String sql = "select platform,count(distinct userid) from totalusercreate where dt = '" + logTime + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform";
                rs = bigDataStatement.executeQuery(sql);
                Map<String, UserDayLeftBean> map = new HashMap<>();
                ComputeUtil.computeLeftUserCreateNum(rs, map);

                // The left join followed by "b.userid is not null" keeps only matched creators,
                // which gives the same count as an inner join.
                String sql1 = "select a.platform, count(distinct a.userid) from  " + "(select distinct platform,userid from totalusercreate where dt = '" + logTime + "' and timezone = " + timezone + " and platform!=0 and serverid=0 and channel='0') as a " + " left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") b " + " on a.userid = b.userid where b.userid is not null group by a.platform ";

                rs1 = bigDataStatement.executeQuery(sql1);
                ComputeUtil.computeLeftLoginUserNum(rs1, map);

                // Five placeholders here: day, platformid, usercreatenum, loginusernum and
                // user_second_left, with no tagvalue column.
                String insertSql = "insert into realtime_user_second_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?," + timezone + ",'0','0',?,?,?,?)";
                ps = getMysqlStatement(insertSql);
                // The condition ignores tagvalue, so it clears rows of that day and timezone
                // written by either branch.
                String delSql = "delete from realtime_user_second_left where day = '" + logTime + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'";
                ps.addBatch(delSql);
                Timestamp timestamp = new Timestamp(DateUtil.getDay(logTime).getTime());
                for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                    UserDayLeftBean userDayLeftBean = entry.getValue();
                    ps.setTimestamp(1, timestamp);
                    // In this branch the bean id is the platform value itself and is written
                    // without splitting.
                    ps.setString(2, userDayLeftBean.getId());
                    ps.setInt(3, userDayLeftBean.getUserCreateNum());
                    ps.setInt(4, userDayLeftBean.getLoginUserNum());
                    ps.setFloat(5, userDayLeftBean.getDayLeft());
                    ps.addBatch();
                }
                ps.executeBatch();
                ps.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs on success and on failure; any resource not yet opened when an exception was
            // thrown is still null when passed here.
            closeAllConnection(ps, bigDataStatement, rs, rs1);
        }
    }

    /**
     * Parses through BigDecimal and returns toPlainString, so exponent forms are expanded and
     * surrounding spaces are dropped; a null argument throws NullPointerException.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Expects day, hiveName and timezone in that order; with any other argument count, or a day
     * for which DateUtil.getDay returns null, it returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeUserSecondLeft realTimeUserSecondLeft = new RealTimeUserSecondLeft();
            realTimeUserSecondLeft.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
