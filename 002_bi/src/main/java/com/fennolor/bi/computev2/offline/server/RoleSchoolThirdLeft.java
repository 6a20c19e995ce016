/*
 * Builds a per-server, per-occupation retention table role_school_third_left. It compares roles
 * created on a cohort day two days off the run day with those roles active on the run day.
 * Creation counts and active counts are each read into a serverid → occupation → count map from
 * one big-data statement. The creation map alone then drives a batch of inserts. That batch begins
 * with a delete of the cohort day's earlier rows and is committed once at the end.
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

//三系职业留存
public class RoleSchoolThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Offset subtracted from the run day to get the cohort day (-2 passed to DateUtil).
     */
    private int beforeDay = 2;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement insertMysqlStatement = null;
        Statement selectStatement = null;
        ResultSet totalResultSet = null;
        ResultSet activeResultSet = null;
        // Cohort day used by both queries, the delete and the stored timestamp.
        String shouldComputeDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
        // Exits before any JDBC object exists when the cohort day precedes the opened date check.
        if (!DateUtil.isOpenedDate(shouldComputeDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            String selectCondition = null;
            // When is_multi_timezone is "true", partitions one day either side are scanned and
            // eventtime is bounded to the cohort day's local start and end in the given timezone.
            // Otherwise only the single dt partition is read.
            if (is_multi_timezone.equals("true")) {
                String subLeftDay = DateUtil.getFewDaysAgoString(shouldComputeDay, -1);
                String addRightDay = DateUtil.getFewDaysAgoString(shouldComputeDay, 1);
                Long leftTime = TimeUtil.strToTimestamp(shouldComputeDay + " 00:00:00", timezone);
                Long rightTime = TimeUtil.strToTimestamp(shouldComputeDay + " 23:59:59", timezone);
                selectCondition = " dt >= '" + subLeftDay + "' and dt <= '" + addRightDay + "' and eventtime >= " + leftTime + " and eventtime <= " + rightTime + " ";
            } else {
                selectCondition = " dt = '" + shouldComputeDay + "' ";
            }
            selectStatement = getBigDataStatement(statementId);
            // Denominator query: distinct new roles per server and occupation.
            String selectTotalSql = "select serverid, occupation, count(distinct roleid) from rolecreate where " + selectCondition + " group by serverid, occupation";
            totalResultSet = selectStatement.executeQuery(selectTotalSql);
            // Filled once per grouped row; each (serverid, occupation) pair appears once.
            Map<String, Map<Integer, Integer>> totalMap = new HashMap<>();
            while (totalResultSet.next()) {
                String serverid = totalResultSet.getString(1);
                Map<Integer, Integer> innerMap = totalMap.get(serverid);
                if (innerMap == null) {
                    innerMap = new HashMap<>();
                    totalMap.put(serverid,innerMap);
                }
                innerMap.put(totalResultSet.getInt(2), totalResultSet.getInt(3));
            }

            // Numerator query: distinct run-day active roles in this timezone, joined to cohort
            // creations. The not-null occupation filter keeps only roles that were created in the
            // cohort window, so each count is at most the matching total.
            String sql = "select c.serverid, c.occupation, count(c.roleid) from  (select distinct roleid from dayroleactive where dt = '" + day + "' and timezone = " + timezone + ") as b left join " +
                    " (select distinct serverid,roleid,occupation from rolecreate where " + selectCondition + ") as c  on b.roleid = c.roleid" +
                    " where c.occupation is not null group by c.serverid, c.occupation";
            // Reuses the statement after the totals were consumed; the earlier result set is
            // closed by JDBC at this point.
            activeResultSet = selectStatement.executeQuery(sql);
            Map<String, Map<Integer, Integer>> serverMap = new HashMap<>();
            while (activeResultSet.next()) {
                String serverid = activeResultSet.getString(1);
                Map<Integer, Integer> innerMap = serverMap.get(serverid);
                if (innerMap == null) {
                    innerMap = new HashMap<>();
                    serverMap.put(serverid,innerMap);
                }
                innerMap.put(activeResultSet.getInt(2), activeResultSet.getInt(3));
            }
            // Timezone goes into the SQL text; placeholders cover day, serverid, school,
            // rolecreate, roleactive, leftrate.
            String insertSql = "insert into role_school_third_left (day,timezone,serverid,school,rolecreate,roleactive,leftrate) values (?," + timezone + ",?,?,?,?,?)";
            insertMysqlStatement = getMysqlStatement(insertSql);
            String delLastTimeDataSql = "delete from role_school_third_left where day = '" + shouldComputeDay + "' and timezone = "+timezone+" and platformid = '0' and channelid = '0' and serverid != '0' ";
            // Delete is queued first, so within the batch it precedes the fresh inserts for the
            // same cohort day.
            insertMysqlStatement.addBatch(delLastTimeDataSql);
            // Stored day is the cohort day's date.
            Timestamp shouldComputeTime = new Timestamp(DateUtil.getDay(shouldComputeDay).getTime());
            for (Map.Entry<String, Map<Integer, Integer>> entry : totalMap.entrySet()) {
                String serverid = entry.getKey();
                Map<Integer, Integer> innerMap = entry.getValue();
                for (Map.Entry<Integer, Integer> innerEntry : innerMap.entrySet()) {
                    int occupation = innerEntry.getKey();
                    int totalRoleCreate = innerEntry.getValue();
                    // Missing server or occupation in the active map means no retained role: count
                    // 0.
                    int activeAmount = 0;
                    if (serverMap.get(serverid) != null && serverMap.get(serverid).get(occupation) != null ){
                        activeAmount = serverMap.get(serverid).get(occupation);
                    }
                    //insert data into mysql
                    insertMysqlStatement.setTimestamp(1, shouldComputeTime);
                    insertMysqlStatement.setString(2, serverid);
                    insertMysqlStatement.setInt(3, occupation);
                    insertMysqlStatement.setInt(4, totalRoleCreate);
                    insertMysqlStatement.setInt(5, activeAmount);
                    // Example: 5 active out of 20 created gives 5.0 / 20 = 0.25 before
                    // ComputeUtil.retainFourDecimal. The zero-total branch yields 0 rather than
                    // dividing.
                    insertMysqlStatement.setFloat(6, totalRoleCreate == 0 ? 0 : ComputeUtil.retainFourDecimal((float) (activeAmount * 1.0 / totalRoleCreate)));
                    insertMysqlStatement.addBatch();
                }
            }

            // Batch execution and commit happen only after every row is queued; an exception
            // earlier skips both.
            insertMysqlStatement.executeBatch();
            insertMysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Always closes the insert statement, the select statement and both result sets.
            closeAllConnection(insertMysqlStatement, selectStatement, totalResultSet, activeResultSet);
        }
    }

    /**
     * @param args day [yyyy-mm-dd]  statementId  timezone
     */
    public static void main(String[] args) throws Exception {
        // Requires day, statementId and timezone, with a day DateUtil.getDay accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RoleSchoolThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
