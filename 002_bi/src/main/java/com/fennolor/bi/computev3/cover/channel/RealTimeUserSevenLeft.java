/*
 * Counts, per channel and for one timezone, the users created six days before the given day and
 * how many of them were active on that day, then rewrites those rows in MySQL.
 * selectAndInsertMysql sends two queries through one big-data statement. The first gives the
 * creation count per group and the second gives the active count, and ComputeUtil fills both into
 * one shared map. One prepared batch then holds a delete of the old rows for the creation day and
 * one insert per map entry, and a single commit applies it. The ifornot_spark flag decides whether
 * tagvalue is part of each group.
 */
package com.fennolor.bi.computev3.cover.channel;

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
 * 用户渠道七日留存
 */
public class RealTimeUserSevenLeft extends SQLBase {
    /**
     * Per-channel retention written to realtime_user_seven_left. Rows are keyed by logTime, the
     * creation day.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Reads creation and login counts, then replaces that day's per-channel rows for this
     * timezone.
     */
    @Override
    public void selectAndInsertMysql(String day, String hiveName, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, hiveName, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement ps = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;
        ResultSet rs1 = null;

        // The timezone is normalised to plain decimal text because it is pasted into every SQL
        // string below. A null or non-numeric value throws here, before any statement is opened; "
        // +8 " becomes "8" and "1E1" becomes "10".
        timezone = toNumericLiteral(timezone);
        // logTime is six days before `day`. Users created on logTime are checked for activity on
        // `day`.
        String logTime = DateUtil.getFewDaysAgoString(day, -6);

        try {
            // With "1", rows are grouped by channel and tagvalue. Otherwise they are grouped by
            // channel only.
            if (ifornot_spark.equals("1")){

                // One statement serves both queries, but each query keeps its own result set, rs
                // and rs1.
                bigDataStatement = getBigDataStatement(hiveName);

                // Channel '0' is left out here, matching the delete below, which leaves channelid
                // 0 rows alone.
                String sql = "select channel, tagvalue, count(distinct userid) from totalusercreate where dt = '" + logTime + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0' group by channel,tagvalue";
                rs = bigDataStatement.executeQuery(sql);
                Map<String, UserDayLeftBean> map = new HashMap<>();
                // The same map goes to the login pass below, so each group's bean carries both
                // counts that the insert loop reads.
                ComputeUtil.computeLeftUserCreateNumById(rs, map);

                // The inner join keeps only created users who are also in dayuseractive on day.
                // Groups with no active user do not appear in this result.
                String sql1 = "select a.channel, a.tagvalue, count(distinct a.userid) from (select distinct channel, tagvalue, userid from totalusercreate where dt = '" + logTime + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0') as a inner join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone +") as b on a.userid = b.userid group by a.channel,a.tagvalue";
                rs1 = bigDataStatement.executeQuery(sql1);
                ComputeUtil.computeLeftLoginUserNumById(rs1, map);

                // Timezone, serverid and platformid are fixed in the SQL text. The six
                // placeholders are day, channel, tagvalue, the two counts and the retention value.
                String insertSql = "insert into realtime_user_seven_left (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_seven_left) values (?," + timezone + ",0,?,0,?,?,?,?)";
                ps = getMysqlStatement(insertSql);
                // The delete is keyed by logTime, not day, so a rerun replaces the rows for that
                // creation day.
                String delSql = "delete from realtime_user_seven_left where day = '" + logTime + "' and timezone = " + timezone + " and platformid = 0 and channelid != 0 and serverid = 0";
                // The delete is queued ahead of every insert in the same batch, so the commit
                // applies removal and new rows together.
                ps.addBatch(delSql);
                // Every row is stamped with midnight of logTime, the creation day.
                Timestamp timestamp = new Timestamp(DateUtil.getDay(logTime).getTime());
                for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                    UserDayLeftBean userDayLeftBean = entry.getValue();
                    String id = userDayLeftBean.getId();
                    // The id is expected to be "channel_tagvalue"; it is split at its first '_' only.
                    String pId = id.split("_", 2)[0];
                    // For the id "12_a_b" this gives channel "12" and tag "a_b". An id with no '_'
                    // makes index 1 throw before executeBatch, so nothing is written.
                    String chId = id.split("_", 2)[1];
                    ps.setTimestamp(1, timestamp);
                    ps.setString(2, pId);
                    ps.setString(3, chId);
                    ps.setInt(4, userDayLeftBean.getUserCreateNum());
                    ps.setInt(5, userDayLeftBean.getLoginUserNum());
                    ps.setFloat(6, userDayLeftBean.getDayLeft());
                    ps.addBatch();
                }
                // If any statement in the batch fails, the exception skips the commit and the
                // finally block still closes everything.
                ps.executeBatch();
                ps.getConnection().commit();
            }else {
                // Groups by channel only, so each bean id is the channel itself and no tagvalue
                // column is written.
                bigDataStatement = getBigDataStatement(hiveName);

                String sql = "select channel,count(distinct userid) from totalusercreate where dt = '" + logTime + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel != '0' group by channel";
                rs = bigDataStatement.executeQuery(sql);
                Map<String, UserDayLeftBean> map = new HashMap<>();
                ComputeUtil.computeLeftUserCreateNum(rs, map);

                // A left join filtered on b.userid is not null keeps the same rows an inner join
                // would.
                String sql1 = "select a.channel, count(distinct a.userid) from  "
                        + "(select distinct channel,userid from totalusercreate where dt = '" + logTime + "' and timezone = " + timezone + " and platform = 0 and serverid=0 and channel != '0') as a "
                        + " left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone +") b "
                        + " on a.userid = b.userid where b.userid is not null group by a.channel ";
                rs1 = bigDataStatement.executeQuery(sql1);
                ComputeUtil.computeLeftLoginUserNum(rs1, map);

                // There are five placeholders here, because the tagvalue column is absent.
                String insertSql = "insert into realtime_user_seven_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_seven_left) values (?," + timezone + ",0,?,0,?,?,?)";
                ps = getMysqlStatement(insertSql);
                Timestamp timestamp = new Timestamp(DateUtil.getDay(logTime).getTime());

                // Same rows as the tag branch's delete, with the conditions in a different order.
                String delSql = "delete from realtime_user_seven_left where day = '" + logTime + "' and timezone = " + timezone + " and serverid = 0 and channelid != 0 and platformid = 0";
                ps.addBatch(delSql);
                for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                    UserDayLeftBean userDayLeftBean = entry.getValue();
                    ps.setTimestamp(1, timestamp);
                    ps.setString(2, userDayLeftBean.getId());
                    ps.setInt(3, userDayLeftBean.getUserCreateNum());
                    ps.setInt(4, userDayLeftBean.getLoginUserNum());
                    ps.setFloat(5, userDayLeftBean.getDayLeft());
                    ps.addBatch();
                }
                ps.executeBatch();
                ps.getConnection().commit();
            }
            // Logged only on success.
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(ps, bigDataStatement, rs, rs1);
        }
    }

    /**
     * Trims, parses as BigDecimal and prints without an exponent.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Expects day, statement id and timezone. With any other argument count, or a day
     * DateUtil.getDay returns null for, it exits without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeUserSevenLeft realTimeUserSevenLeft = new RealTimeUserSevenLeft();
            realTimeUserSevenLeft.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
