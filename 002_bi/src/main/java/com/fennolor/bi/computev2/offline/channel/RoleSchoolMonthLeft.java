/*
 * Counts, per channel and occupation ("school"), how many roles created on one earlier date are
 * still active on the given day, and stores those counts and their ratio in
 * role_school_month_left. selectAndInsertMysql first works out that creation date and builds a row
 * filter for rolecreate. It then runs a creation count and an active-role join on the big-data
 * statement, keeping each result as a channel-to-occupation map. Finally it replaces the stored
 * rows for that date and timezone with one row per created pair, sent in a single batch.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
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

public class RoleSchoolMonthLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Day offset handed (negated) to DateUtil.getFewDaysAgoString to turn the reporting day into
     * the cohort's creation date computeDay; 29 here.
     */
    private int beforeDay = 29;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmtInsert = null;
        Statement statement = null;
        ResultSet resultSetActive = null;
        ResultSet resultSetFirst = null;
        String computeDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
        // A creation date before the opened date returns at once, so no query runs and no stored
        // row is deleted.
        if (!DateUtil.isOpenedDate(computeDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            String whereCon;
            // With several timezones the dt partitions one day either side of computeDay are
            // scanned, and eventtime is then bounded to computeDay 00:00:00–23:59:59 in timeZone,
            // so rows of that local day filed under a neighbouring dt are still counted.
            if (is_multi_timezone.equals("true")) {
                String date1 = DateUtil.getFewDaysAgoString(computeDay, -1);
                String date2 = DateUtil.getFewDaysAgoString(computeDay, 1);
                long starttime = TimeUtil.strToTimestamp(computeDay + " 00:00:00",timeZone);
                long endtime = TimeUtil.strToTimestamp(computeDay + " 23:59:59",timeZone);
                whereCon = " dt >= '" + date1 + "' and dt <= '" + date2 + "' and eventtime >= " +
                        starttime + " and eventtime <= " + endtime + " ";
            } else {
                whereCon = " dt = '" + computeDay + "' ";
            }
            statement = getBigDataStatement(statementId);
            // Distinct roles created per channel and occupation on the creation date; this is the
            // rolecreate figure and the set of pairs the insert loop writes.
            resultSetFirst = statement.executeQuery("select channel, occupation, count(distinct roleid) from rolecreate where " + whereCon + "  group by channel, occupation");
            Map<String, Map<Integer,Integer>> map1 = new HashMap<>();
            while (resultSetFirst.next()) {
                String channel = resultSetFirst.getString(1);
                Map<Integer, Integer> map2 = map1.get(channel);
                if (map2 == null) {
                    map2 = new HashMap<>();
                    map1.put(channel, map2);
                }
                // GROUP BY yields each channel/occupation pair once, so put never overwrites here.
                map2.put(resultSetFirst.getInt(2), resultSetFirst.getInt(3));
            }
            // Roles active on day are left-joined to roles created under whereCon; the
            // occupation-not-null filter drops active roles with no matching creation, leaving
            // only the surviving cohort per channel and occupation.
            resultSetActive = statement.executeQuery("select c.channel, c.occupation, count(c.roleid) from  " +
                    "(select distinct roleid from dayroleactive where dt = '" + day + "' and timezone = " + timeZone + ") as b " +
                    "left join " +
                    " (select distinct channel,roleid,occupation from rolecreate where " + whereCon + " )" +
                    " as c  on b.roleid = c.roleid  " +
                    "where c.occupation is not null group by c.channel, c.occupation");
            Map<String, Map<Integer,Integer>> map2 = new HashMap<>();
            while (resultSetActive.next()) {
                String channel = resultSetActive.getString(1);
                Map<Integer, Integer> map3 = map2.get(channel);
                if (map3 == null) {
                    map3 = new HashMap<>();
                    map2.put(channel, map3);
                }
                map3.put(resultSetActive.getInt(2), resultSetActive.getInt(3));
            }

            pstmtInsert = getMysqlStatement("insert into role_school_month_left (day,timezone,channelid,school,rolecreate,roleactive,leftrate) values (?," + timeZone + ",?,?,?,?,?)");
            // The delete is queued before any insert row, so it runs first in the batch and clears
            // that date and timezone before the new rows go in.
            pstmtInsert.addBatch("delete from role_school_month_left where day = '" + computeDay + "' and timezone = " + timeZone + " and serverid = '0' and platformid = '0' and channelid != '0' ");

            Timestamp ts = new Timestamp(DateUtil.getDay(computeDay).getTime());
            for (Map.Entry<String,Map<Integer,Integer>> entry1 : map1.entrySet()) {
                String channel = entry1.getKey();
                for (Map.Entry<Integer,Integer> entry2 : entry1.getValue().entrySet()) {
                    int school = entry2.getKey();
                    int rc = entry2.getValue();

                    // A created pair with no surviving roles gets 0 rather than a null from the
                    // nested lookup.
                    int ra = (map2.get(channel) == null || map2.get(channel).get(school) == null) ? 0 : map2.get(channel).get(school);
                    pstmtInsert.setTimestamp(1, ts);
                    pstmtInsert.setString(2, channel);
                    pstmtInsert.setInt(3, school);
                    pstmtInsert.setInt(4, rc);
                    pstmtInsert.setInt(5, ra);
                    // Example: rc = 200 and ra = 37 give 37 / 200 = 0.185 before
                    // ComputeUtil.retainFourDecimal; the rc == 0 guard keeps division by zero out
                    // of the ratio.
                    pstmtInsert.setFloat(6, rc == 0 ? 0 : ComputeUtil.retainFourDecimal((float) (ra * 1.0 / rc)).floatValue());
                    pstmtInsert.addBatch();
                }
            }
            pstmtInsert.executeBatch();
            // The commit follows executeBatch, so the delete and inserts are committed together on
            // that connection.
            pstmtInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmtInsert, statement, resultSetFirst, resultSetActive);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments (day, statementId, timezone) whose first parses
        // as a date; any other input does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RoleSchoolMonthLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
