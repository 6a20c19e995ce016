/*
 * Computes, per server and occupation, how many roles created on a cohort day were active on a
 * later run day, and writes the counts and their ratio into role_school_six_left. The cohort day
 * is derived from the run day by beforeDay. Two queries run on one big-data statement: creation
 * totals first, then active roles. Each is folded into a serverid → occupation → count map. Only
 * the totals map drives the insert loop. An old-rows delete and the insert rows go into one batch,
 * followed by a single commit.
 */
package com.fennolor.bi.computev2.offline.server;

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

/**
 * 6系职业留存率
 * 默认算t-5的留存率
 */
public class RoleSchoolSixLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Offset applied to the run day to reach the cohort day; the class comment calls the result
     * t-5.
     */
    private int beforeDay = 5;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement insertMysqlStatement = null;
        Statement selectStatement = null;
        ResultSet totalResultSet = null;
        ResultSet activeResultSet = null;
        // Cohort day: the run day shifted by -beforeDay through DateUtil.getFewDaysAgoString; both
        // queries and the stored day column use it.
        String shouldComputeDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
        // Returns before the try block, so no statement is opened and no cleanup is needed when
        // the cohort day is not an opened date.
        if (!DateUtil.isOpenedDate(shouldComputeDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            String selectCondition = null;
            // In multi-timezone mode the dt partition range is widened by one day on each side.
            // eventtime is then cut to the cohort day's 00:00:00–23:59:59 in the given timezone,
            // so events whose local day falls in a neighbouring partition are still caught.
            if (is_multi_timezone.equals("true")) {
                String subLeftDay = DateUtil.getFewDaysAgoString(shouldComputeDay, -1);
                String addRightDay = DateUtil.getFewDaysAgoString(shouldComputeDay, 1);
                Long leftTime = TimeUtil.strToTimestamp(shouldComputeDay + " 00:00:00", timezone);
                Long rightTime = TimeUtil.strToTimestamp(shouldComputeDay + " 23:59:59", timezone);
                selectCondition = " dt >= '" + subLeftDay + "' and dt <= '" + addRightDay + "' and eventtime >= " + leftTime + " and eventtime <= " + rightTime + " ";
            } else {
                // Single-timezone mode trusts the dt partition alone.
                selectCondition = " dt = '" + shouldComputeDay + "' ";
            }
            selectStatement = getBigDataStatement(statementId);
            // Distinct roles created per server and occupation in the cohort window; these are the
            // denominators.
            String selectTotalSql = "select serverid, occupation, count(distinct roleid) from rolecreate where " + selectCondition + " group by serverid, occupation";
            totalResultSet = selectStatement.executeQuery(selectTotalSql);
            // serverid → occupation → created-role count; a later row for the same pair would
            // overwrite, but the GROUP BY yields one row per pair.
            Map<String, Map<Integer, Integer>> totalMap = new HashMap<>();
            while (totalResultSet.next()) {
                String serverid = totalResultSet.getString(1);
                Map<Integer, Integer> innerMap = totalMap.get(serverid);
                if (innerMap == null) {
                    innerMap = new HashMap<>();
                    totalMap.put(serverid, innerMap);
                }
                innerMap.put(totalResultSet.getInt(2), totalResultSet.getInt(3));
            }

            // Roles active on the run day (dayroleactive for this timezone) joined to roles
            // created in the cohort window. Filtering on c.occupation not null drops active roles
            // with no creation row there, so only cohort roles are counted.
            String sql = "select c.serverid, c.occupation, count(c.roleid) from  (select distinct roleid from dayroleactive where dt = '" + day + "' and timezone = " + timezone + ") as b left join " +
                    " (select distinct serverid,roleid,occupation from rolecreate where " + selectCondition + ") as c  on b.roleid = c.roleid" +
                    " where c.occupation is not null group by c.serverid, c.occupation";
            // The totals result set is fully read before this call; by JDBC, a new executeQuery on
            // the same Statement closes its earlier result set.
            activeResultSet = selectStatement.executeQuery(sql);
            Map<String, Map<Integer, Integer>> serverMap = new HashMap<>();
            while (activeResultSet.next()) {
                String serverid = activeResultSet.getString(1);
                Map<Integer, Integer> innerMap = serverMap.get(serverid);
                if (innerMap == null) {
                    innerMap = new HashMap<>();
                    serverMap.put(serverid, innerMap);
                }
                innerMap.put(activeResultSet.getInt(2), activeResultSet.getInt(3));
            }
            // The timezone is spliced into the SQL as a literal, so only six parameters are bound
            // per row.
            String insertSql = "insert into role_school_six_left (day,timezone,serverid,school,rolecreate,roleactive,leftrate) values (?," + timezone + ",?,?,?,?,?)";
            insertMysqlStatement = getMysqlStatement(insertSql);
            String delLastTimeDataSql = "delete from role_school_six_left where day = '" + shouldComputeDay + "' and timezone = " + timezone + " and platformid = '0' and channelid = '0' and serverid != '0' ";
            // The delete for this cohort day and timezone is queued ahead of every insert row in
            // the same batch.
            insertMysqlStatement.addBatch(delLastTimeDataSql);
            // Rows are stamped with the cohort day, not the run day.
            Timestamp shouldComputeTime = new Timestamp(DateUtil.getDay(shouldComputeDay).getTime());
            for (Map.Entry<String, Map<Integer, Integer>> entry : totalMap.entrySet()) {
                String serverid = entry.getKey();
                Map<Integer, Integer> innerMap = entry.getValue();
                for (Map.Entry<Integer, Integer> innerEntry : innerMap.entrySet()) {
                    int occupation = innerEntry.getKey();
                    int totalRoleCreate = innerEntry.getValue();
                    // Pairs created in the cohort but with no active role get 0 instead of a
                    // missing row.
                    int activeAmount = 0;
                    if (serverMap.get(serverid) != null && serverMap.get(serverid).get(occupation) != null){
                        activeAmount = serverMap.get(serverid).get(occupation);
                    }
                    //insert data into mysql
                    insertMysqlStatement.setTimestamp(1, shouldComputeTime);
                    insertMysqlStatement.setString(2, serverid);
                    insertMysqlStatement.setInt(3, occupation);
                    insertMysqlStatement.setInt(4, totalRoleCreate);
                    insertMysqlStatement.setInt(5, activeAmount);
                    // Rate is active / created passed through ComputeUtil.retainFourDecimal. For
                    // example, 30 active of 120 created gives 0.25. A zero total would give 0,
                    // though the grouped count is at least 1.
                    insertMysqlStatement.setFloat(6, totalRoleCreate == 0 ? 0 : ComputeUtil.retainFourDecimal((float) (activeAmount * 1.0 / totalRoleCreate)));
                    insertMysqlStatement.addBatch();
                }
            }

            // All rows, including the delete, go out in one batch and are committed together.
            insertMysqlStatement.executeBatch();
            insertMysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs on success or on any exception after the try starts, releasing all four JDBC
            // objects.
            closeAllConnection(insertMysqlStatement, selectStatement, totalResultSet, activeResultSet);
        }
    }

    /**
     * @param args day [yyyy-mm-dd]  statementId  timezone
     */
    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a day that DateUtil.getDay can parse;
        // otherwise it exits without output.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RoleSchoolSixLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
