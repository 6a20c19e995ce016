/*
 * Works out, per channel and occupation ("school"), how many roles created on an earlier creation
 * date are active on the given day, and records created count, active count and ratio in
 * role_school_six_left. selectAndInsertMysql turns the day into that creation date, builds a
 * rolecreate filter for it, and runs two grouped queries on the big-data statement. Their results
 * are kept as channel-to-occupation maps. The creation map then drives one batch that removes the
 * date's stored rows, inserts replacements, and is committed at the end.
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

public class RoleSchoolSixLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Day offset, negated for DateUtil.getFewDaysAgoString, that moves day back to the cohort's
     * creation date; 5 here.
     */
    private int beforeDay = 5;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmtInsert = null;
        Statement statement = null;
        ResultSet resultSetActive = null;
        ResultSet resultSetFirst = null;
        String computeDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
        // A creation date before the opened date stops the run before any query.
        if (!DateUtil.isOpenedDate(computeDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            String whereCon;
            // Multi-timezone data is read from dt one day either side of computeDay, then trimmed
            // by eventtime to computeDay's local bounds in timeZone.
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
            // Distinct created roles per channel and occupation; the insert loop iterates these
            // pairs only.
            resultSetFirst = statement.executeQuery("select channel, occupation, count(distinct roleid) from rolecreate where " + whereCon + " group by channel, occupation");
            Map<String, Map<Integer,Integer>> map1 = new HashMap<>();
            while (resultSetFirst.next()) {
                String channel = resultSetFirst.getString(1);
                Map<Integer, Integer> map2 = map1.get(channel);
                if (map2 == null) {
                    map2 = new HashMap<>();
                    map1.put(channel, map2);
                }
                map2.put(resultSetFirst.getInt(2), resultSetFirst.getInt(3));
            }
            // Each distinct role active on day is matched to its creation row under whereCon;
            // unmatched roles have null occupation and are excluded, so only the cohort's
            // survivors are counted.
            resultSetActive = statement.executeQuery("select c.channel, c.occupation, count(c.roleid) from  " +
                    "(select distinct roleid from dayroleactive where dt = '" + day + "' and timezone = " + timeZone + ") as b " +
                    "left join  (select distinct channel,roleid,occupation from rolecreate where " + whereCon + ") as c  on b.roleid = c.roleid  " +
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

            pstmtInsert = getMysqlStatement("insert into role_school_six_left (day,timezone,channelid,school,rolecreate,roleactive,leftrate) values (?," + timeZone + ",?,?,?,?,?)");
            // Runs before the queued inserts, replacing the date's rows for this timezone.
            pstmtInsert.addBatch("delete from role_school_six_left where day = '" + computeDay + "' and timezone = " + timeZone + " and serverid = '0' and platformid = '0' and channelid != '0' ");

            Timestamp ts = new Timestamp(DateUtil.getDay(computeDay).getTime());
            for (Map.Entry<String,Map<Integer,Integer>> entry1 : map1.entrySet()) {
                String channel = entry1.getKey();
                for (Map.Entry<Integer,Integer> entry2 : entry1.getValue().entrySet()) {
                    int school = entry2.getKey();
                    int rc = entry2.getValue();

                    // No survivor entry means ra is 0.
                    int ra = (map2.get(channel) == null || map2.get(channel).get(school) == null) ? 0 : map2.get(channel).get(school);
                    pstmtInsert.setTimestamp(1, ts);
                    pstmtInsert.setString(2, channel);
                    pstmtInsert.setInt(3, school);
                    pstmtInsert.setInt(4, rc);
                    pstmtInsert.setInt(5, ra);
                    // Example: 80 created and 12 active give 12 / 80 = 0.15 before
                    // ComputeUtil.retainFourDecimal; a zero rc stores 0.
                    pstmtInsert.setFloat(6, rc == 0 ? 0 : ComputeUtil.retainFourDecimal((float) (ra * 1.0 / rc)).floatValue());
                    pstmtInsert.addBatch();
                }
            }
            pstmtInsert.executeBatch();
            // The commit is issued once the whole batch has run.
            pstmtInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmtInsert, statement, resultSetFirst, resultSetActive);
        }
    }

    public static void main(String[] args) throws Exception {
        // Ignores calls without exactly three arguments or with an unparsable date.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RoleSchoolSixLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
