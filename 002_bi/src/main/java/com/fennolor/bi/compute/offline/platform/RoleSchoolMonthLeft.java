/*
 * Produces retention figures per platform and occupation: the roles created on startDay, how many
 * of them are active on the run day, and the ratio of the two, written to role_school_month_left.
 * Created and active counts are first gathered from the big-data statement into two maps keyed by
 * platform and then occupation. The created map is then walked to queue one insert per pair, after
 * a delete for startDay queued in the same batch. The batch is executed, committed, and every
 * resource is closed in finally.
 */
package com.fennolor.bi.compute.offline.platform;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleSchoolMonthLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pstmt = null;
        Statement statement = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        // DateUtil.getFewDaysAgoString with offset -29 gives the cohort day. It feeds both
        // queries, the delete and the stored row date.
        String startDay = DateUtil.getFewDaysAgoString(day, -29);
        // The open-date check runs before the try, so an early return opens and closes nothing.
        if (!DateUtil.isOpenedDate(startDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            statement = getBigDataStatement(statementId);
            String sql1 = "select platform, occupation, count(distinct roleid) from rolecreate where dt='" + startDay + "' group by platform, occupation";
            rs1 = statement.executeQuery(sql1);
            // For every (platform, occupation) pair, this holds the number of distinct roles
            // created on startDay. getInt turns a NULL occupation into key 0.
            Map<String, Map<Integer, Integer>> rolecreateMap = new HashMap<>();
            String key;
            Map<Integer, Integer> value;
            while (rs1.next()) {
                key = rs1.getString(1);
                value = rolecreateMap.get(key);
                if (value == null) {
                    value = new HashMap<>();
                    rolecreateMap.put(key, value);
                }
                value.put(rs1.getInt(2), rs1.getInt(3));
            }
            // Filtering c.occupation is not null after the left join drops active roles that have
            // no creation row on startDay. Only the startDay cohort is counted, so each count
            // stays at or below its created count.
            String sql2 = "select c.platform, c.occupation, count(c.roleid) from  (select distinct roleid from dayroleactive where dt = '" + day + "') as b left join  (select distinct platform,roleid,occupation from rolecreate where dt = '"
                + startDay + "') as c  on b.roleid = c.roleid  where c.occupation is not null group by c.platform, c.occupation";
            rs2 = statement.executeQuery(sql2);
            Map<String, Map<Integer, Integer>> roleactiveMap = new HashMap<>();
            while (rs2.next()) {
                key = rs2.getString(1);
                value = roleactiveMap.get(key);
                if (value == null) {
                    value = new HashMap<>();
                    roleactiveMap.put(key, value);
                }
                value.put(rs2.getInt(2), rs2.getInt(3));
            }

            pstmt = getMysqlStatement("insert into role_school_month_left (day,platformid,school,rolecreate,roleactive,leftrate) values (?,?,?,?,?,?)");
            String sql = "delete from role_school_month_left where day = '" + startDay + "' and serverid = '0' and channelid = '0' and platformid != '0' ";
            // Queuing the delete before the inserts makes executeBatch remove the old startDay
            // rows before writing the new ones.
            pstmt.addBatch(sql);

            // Every row carries this startDay timestamp from DateUtil.getDay, not the run day.
            Timestamp time = new Timestamp(DateUtil.getDay(startDay).getTime());
            int rolecreate, roleactive;
            // Iteration covers only created pairs. Active counts are looked up per pair and
            // default to 0 when absent.
            for (Entry<String, Map<Integer, Integer>> platformEntry : rolecreateMap.entrySet()) {
                key = platformEntry.getKey();
                value = platformEntry.getValue();
                for (Entry<Integer, Integer> occupationEntry : value.entrySet()) {
                    rolecreate = occupationEntry.getValue();
                    roleactive = 0;
                    if (roleactiveMap.get(key) != null && roleactiveMap.get(key).get(occupationEntry.getKey()) != null) {
                        roleactive = roleactiveMap.get(key).get(occupationEntry.getKey());
                    }
                    pstmt.setTimestamp(1, time);
                    pstmt.setString(2, key);
                    pstmt.setInt(3, occupationEntry.getKey());
                    pstmt.setInt(4, rolecreate);
                    pstmt.setInt(5, roleactive);
                    // Example: 120 created and 30 active give 30/120 = 0.25, which then goes
                    // through ComputeUtil.retainFourDecimal. A rolecreate of 0 stores 0 so that
                    // 0/0 is never NaN.
                    pstmt.setFloat(6, rolecreate == 0 ? 0 : ComputeUtil.retainFourDecimal((float) (1.0 * roleactive / rolecreate)));
                    pstmt.addBatch();
                }
            }
            // Commit follows executeBatch on the same connection, so it is reached only if the
            // whole batch succeeds.
            pstmt.executeBatch();
            pstmt.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Some of these references stay null when an earlier call threw before assigning them.
            closeAllConnection(pstmt, statement, rs1, rs2);
        }
    }

    /**
     * Requires exactly a day, for which DateUtil.getDay returns non-null, and a statement id.
     * Otherwise main returns without work.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new RoleSchoolMonthLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
