/*
 * Computes, for roles created on one past day, what share of each platform and occupation group
 * was still active on the run day, and writes those rates to role_school_60day_left. Two queries
 * on the big-data statement run in order. The first counts created roles. The second counts those
 * same roles found in dayroleactive on the run day. Each result is folded into a platform to
 * occupation to count map. The creation map drives the output, so every created group gets a row,
 * with zero active when the second map lacks it. A delete for the same day and timezone is queued
 * ahead of the inserts in one batch, then committed.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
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
 * 60日留存率散点图
 */
public class RoleSchool60DayLeft extends SQLBase{

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Going back 59 days means the creation day and the run day span 60 days counting both ends; a
     * run on day D compares roles created on D-59 with activity on D.
     */
    private int beforeDay = 59;

    @Override
    public void selectAndInsertMysql(String now, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", now, statementId, timezone);
        TimeUtil t = new TimeUtil();
        PreparedStatement mysqlPs = null;
        Statement bigDataStat = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;

        String beforeDayStr = DateUtil.getFewDaysAgoString(now, -1 * beforeDay);
        String nowStr = DateUtil.getFewDaysAgoString(now, 0);
        // The timezone is checked here because it is spliced into several SQL strings below as a
        // bare number.
        String timezoneSql = numericLiteral(timezone);
        // Returns before any connection is opened when the cohort day falls before the open date,
        // so nothing is deleted or written.
        if (!DateUtil.isOpenedDate(beforeDayStr)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        //sql组装
        String sql;
        Map<String, Map<Integer, Integer>> rolecreateDataMap = null;
        Map<String, Map<Integer, Integer>> roleactiveDataMap = null;
        String part1;
        // With several timezones, the local cohort day can straddle two dt partitions. The scan
        // therefore takes dt from the day before to the day after, and the eventtime bounds cut it
        // back to local 00:00:00 through 23:59:59 in the given timezone.
        if(is_multi_timezone.equals("true")) {
            String prevDayStr = DateUtil.getFewDaysAgoString(beforeDayStr, -1);
            String afterDayStr = DateUtil.getFewDaysAgoString(beforeDayStr, 1);
            long bt = TimeUtil.strToTimestamp(beforeDayStr + " 00:00:00", timezone);
            long et = TimeUtil.strToTimestamp(beforeDayStr + " 23:59:59", timezone);
            part1 = " dt >= '" + prevDayStr + "' and dt <= '" + afterDayStr + "' and eventtime >= "
                    + bt + " and eventtime <= " + et + " ";
        } else {
            // Otherwise the single dt partition stands for the cohort day.
            part1 = " dt = '" + beforeDayStr + "' ";
        }

        try {
            bigDataStat = this.getBigDataStatement(statementId);
            sql = "select platform, occupation, count(distinct roleid) from rolecreate where " + part1 + " group by platform, occupation";
            rs1 = bigDataStat.executeQuery(sql);
            rolecreateDataMap = new HashMap<>();
            while (rs1.next()) {
                String platform = rs1.getString(1);
                Map<Integer, Integer> map = rolecreateDataMap.get(platform);
                if (map == null) {
                    map = new HashMap<>();
                    rolecreateDataMap.put(platform, map);
                }
                // The map is keyed by platform, then occupation; the group by yields each pair at
                // most once.
                map.put(rs1.getInt(2), rs1.getInt(3));
            }

            // The not-null test on c.occupation drops active roles that have no creation row in
            // the cohort window. This makes the left join act as a match, so count(c.roleid)
            // counts only cohort roles seen active on the run day in this timezone.
            sql = "select c.platform, c.occupation, count(c.roleid) from " +
                    "  (select distinct roleid from dayroleactive where dt = '" + nowStr + "' and timezone = " + timezoneSql + ") as b " +
                    " left join " +
                    "  (select distinct platform,roleid,occupation from rolecreate where " + part1 + ") as c " +
                    " on b.roleid = c.roleid " +
                    " where c.occupation is not null group by c.platform, c.occupation";
            rs2 = bigDataStat.executeQuery(sql);
            roleactiveDataMap = new HashMap<>();
            while (rs2.next()) {
                String platform = rs2.getString(1);
                Map<Integer, Integer> map = roleactiveDataMap.get(platform);
                if (map == null) {
                    map = new HashMap<>();
                    roleactiveDataMap.put(platform, map);
                }
                map.put(rs2.getInt(2), rs2.getInt(3));
            }

            // The timezone is written as a literal column value. The six placeholders are day,
            // platform, school, created count, active count and rate.
            sql = "insert into role_school_60day_left (day,timezone,platformid,school,rolecreate,roleactive,leftrate) values (?," + timezoneSql + ",?,?,?,?,?)";
            mysqlPs = this.getMysqlStatement(sql);
            // This is queued first in the batch so it runs before the inserts, removing rows it
            // matches from an earlier run for the same day and timezone.
            mysqlPs.addBatch("delete from role_school_60day_left where day = '" + beforeDayStr + "' and timezone = " + timezoneSql + " and serverid = '0' and channelid = '0' and platformid != '0' ");

            // Rows are dated by the cohort creation day, not by the run day.
            Timestamp dt = new Timestamp(DateUtil.getDay(beforeDayStr).getTime());
            int roleactive;
            int rolecreate;
            int school;
            for (Map.Entry<String, Map<Integer, Integer>> entry : rolecreateDataMap.entrySet()) {
                String platform = entry.getKey();
                for (Map.Entry<Integer, Integer> entry2 : entry.getValue().entrySet()) {
                    school = entry2.getKey();
                    rolecreate = entry2.getValue();
                    // Defaults to 0 when the platform or occupation never showed up among active
                    // roles.
                    roleactive = 0;
                    if (roleactiveDataMap.get(platform) != null
                            && roleactiveDataMap.get(platform).get(school) != null) {
                        roleactive = roleactiveDataMap.get(platform).get(school);
                    }

                    mysqlPs.setTimestamp(1, dt);
                    mysqlPs.setString(2, platform);
                    mysqlPs.setInt(3, school);
                    mysqlPs.setInt(4, rolecreate);
                    mysqlPs.setInt(5, roleactive);
                    // The rate is active over created, kept to four decimals. For example, 37
                    // active of 150 created gives 0.246666..., stored to four places. A zero
                    // created count stores 0 instead of dividing.
                    mysqlPs.setFloat(6, rolecreate == 0 ? 0 : ComputeUtil.retainFourDecimal((float) (roleactive * 1.0 / rolecreate)));
                    mysqlPs.addBatch();
                }
            }
            mysqlPs.executeBatch();
            // Commits on the MySQL statement's connection so the queued delete and inserts take
            // effect.
            mysqlPs.getConnection().commit();
        } finally {
            // Runs whether the queries succeed or throw, handing back the statements and result
            // sets opened so far.
            this.closeAllConnection(mysqlPs, bigDataStat, rs1, rs2);
        }
        LOGGER.info("end, useTime={}", t.getTimeAndReset());
    }

    /**
     * Builds a BigDecimal only so that a non-numeric timezone throws NumberFormatException before
     * any SQL is built; the input string is returned unchanged.
     */
    private static String numericLiteral(String value) {
        new BigDecimal(value);
        return value;
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments (day, statementId, timezone) and a parsable
        // day; otherwise it exits silently.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RoleSchool60DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
