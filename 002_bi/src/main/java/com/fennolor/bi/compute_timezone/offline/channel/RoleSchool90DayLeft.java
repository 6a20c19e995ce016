/*
 * Computes, for each channel and occupation, how many roles created on one cohort day were still
 * active on the input day, and writes those counts and their ratio to role_school_90day_left.
 * selectAndInsertMysql finds the cohort day from beforeDay. It reads creation counts and active
 * counts through the big-data statement into two maps, each keyed by channel and then by
 * occupation. It then replaces the cohort day's rows in MySQL with one batch: a delete first, then
 * one insert for each created group. main runs it once from the command line.
 */
package com.fennolor.bi.compute_timezone.offline.channel;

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
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleSchool90DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Offset from the input day back to the cohort day. With 89, the cohort day lies 89 days
     * earlier, so the input day is day 90 if the cohort day counts as day 1.
     */
    private int beforeDay = 89;

    public RoleSchool90DayLeft() {
        super();
    }

    @Override
    public void selectAndInsertMysql(String inputDay, String inputDB, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", inputDay, inputDB, timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet rsTmp1 = null;
        ResultSet rsTmp2 = null;
        String sqlStr;

        // Cohort day D is inputDay minus beforeDay. Its neighbours D-1 and D+1 bound the dt filter
        // in both queries.
        String day = DateUtil.getFewDaysAgoString(inputDay, -beforeDay);
        String beforeDayString = DateUtil.getFewDaysAgoString(inputDay, -beforeDay - 1);
        String afterDayString = DateUtil.getFewDaysAgoString(inputDay, -beforeDay + 1);

        // Bounds of D's first and last second in the given timezone. eventtime is compared against
        // these, so the exact cut follows the local day, while dt only narrows the scan to three
        // days.
        long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        // Stops before any query when DateUtil does not treat D as an opened date, so the table is
        // left untouched.
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            statement = getBigDataStatement(inputDB);

            // Cohort size: the number of distinct roles created within D's local day, for each
            // channel and occupation.
            sqlStr = "select channel, occupation, count(distinct roleid) from " +
                    "rolecreate where dt >= '" + beforeDayString + "' and dt <= '" + afterDayString + "' and eventtime >= " + beginTime +
                    " and eventtime <= " + endTime +  " group by channel, occupation";
            rsTmp1 = statement.executeQuery(sqlStr);
            Map<String, Map<Integer, Integer>> roleCreateMap = new HashMap<String, Map<Integer, Integer>>();
            // Builds a map from channel to (occupation to count). The group by yields one row per
            // pair, so put never replaces an earlier count.
            while (rsTmp1.next()) {
                String channel = rsTmp1.getString(1);
                Map<Integer, Integer> map = roleCreateMap.get(channel);
                if (map == null) {
                    map = new HashMap<Integer, Integer>();
                    roleCreateMap.put(channel, map);
                }
                map.put(rsTmp1.getInt(2), rsTmp1.getInt(3));
            }
            // Joins the roles active on the input day in this timezone to the cohort's roles. The
            // not-null filter on occupation drops active roles with no cohort match, so each count
            // is cohort roles still active.
            sqlStr = "select c.channel, c.occupation, count(c.roleid) from " +
                    " (select distinct roleid from dayroleactive where dt = '" + inputDay + "' and timezone = " + timezone + ") as b " +
                    "left join " +
                    " (select distinct channel,roleid,occupation from rolecreate where dt >= '" + beforeDayString + "' and dt <= '" + afterDayString + "' and eventtime >= " + beginTime
                    + " and eventtime <= " + endTime + ") as c " +
                    " on b.roleid = c.roleid " +
                    " where c.occupation is not null group by c.channel, c.occupation";
            rsTmp2 = statement.executeQuery(sqlStr);
            Map<String, Map<Integer, Integer>> roleActiveMap = new HashMap<String, Map<Integer, Integer>>();
            while (rsTmp2.next()) {
                String channel = rsTmp2.getString(1);
                Map<Integer, Integer> map = roleActiveMap.get(channel);
                if (map == null) {
                    map = new HashMap<Integer, Integer>();
                    roleActiveMap.put(channel, map);
                }
                map.put(rsTmp2.getInt(2), rsTmp2.getInt(3));
            }

            // The timezone is placed in the SQL text rather than bound. The placeholders are
            // therefore 1 to 6: day, channel, school, rolecreate, roleactive, leftrate.
            preparedStatement = getMysqlStatement("insert into role_school_90day_left (day,timezone,channelid,school,rolecreate,roleactive,leftrate) "
                    + "values (?," + timezone + ",?,?,?,?,?)");
            // Removes earlier results for D and this timezone on non-zero channels. It is added to
            // the batch first, so it runs before the inserts.
            sqlStr = "delete from role_school_90day_left where day = '" + day + "' and timezone = " + timezone
                    + " and serverid = '0' and platformid = '0' and channelid != '0' ";
            preparedStatement.addBatch(sqlStr);
            // D as a Timestamp from DateUtil.getDay, used for every inserted row.
            Timestamp timeStamp = new Timestamp(DateUtil.getDay(day).getTime());

            Set<Entry<String, Map<Integer, Integer>>> roleCreateSet = roleCreateMap.entrySet();
            // Only the creation map is walked, so a channel or occupation seen only by the active
            // query writes no row.
            for (Entry<String, Map<Integer, Integer>> roleCreate : roleCreateSet) {
                String channel = roleCreate.getKey();
                Set<Entry<Integer, Integer>> set2 = roleCreate.getValue().entrySet();
                for (Entry<Integer, Integer> e : set2) {
                    int school = e.getKey();
                    int roleCreateCount = e.getValue();
                    // A channel or occupation missing from the active map counts as 0 active
                    // roles.
                    int roleActiveCount = ((roleActiveMap.get(channel) != null) && (roleActiveMap.get(channel).get(school) != null)) ?
                            roleActiveMap.get(channel).get(school) : 0;
                    preparedStatement.setTimestamp(1, timeStamp);
                    preparedStatement.setString(2, channel);
                    preparedStatement.setInt(3, school);
                    preparedStatement.setInt(4, roleCreateCount);
                    preparedStatement.setInt(5, roleActiveCount);
                    // The rate is active over created, computed in double and cast to float before
                    // ComputeUtil.retainFourDecimal. For example, 1 active out of 3 created gives
                    // 0.3333…. A zero cohort writes 0 instead of dividing.
                    preparedStatement.setFloat(6, roleCreateCount == 0 ? 0F : ComputeUtil.retainFourDecimal((float) (roleActiveCount * 1.0 / roleCreateCount)));
                    preparedStatement.addBatch();
                }
            }
            // Runs the delete and all inserts in one batch, then commits once on the MySQL
            // connection.
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            // Closes both statements and both result sets whether the run finishes or throws. The
            // early return above happens before anything is opened.
            closeAllConnection(preparedStatement, statement, rsTmp1, rsTmp2);
        }
    }

    /**
     * Needs exactly three arguments: the input day, the big-data statement id and the timezone. It
     * returns silently if the count differs or DateUtil.getDay cannot parse the day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        RoleSchool90DayLeft ordinaryRoleRetainRate = new RoleSchool90DayLeft();
        ordinaryRoleRetainRate.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
