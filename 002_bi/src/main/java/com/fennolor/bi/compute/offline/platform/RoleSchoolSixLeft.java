/*
 * Counts per-platform, per-occupation retention for roles created on a date five days before the
 * given day, alongside how many of them are active on that day. A creation query and an activity
 * query each fill a platform → occupation → count map. The maps are combined in Java into rows of
 * role_school_six_left, inserted in one batch after that date's platform rows are deleted. Rows
 * carry the creation date as their day.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据职业统计六日留存
 */
public class RoleSchoolSixLeft extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String tableType) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, tableType);
        TimeUtil totalTime = new TimeUtil();
        PreparedStatement ps = null;
        Statement st = null;
        ResultSet rs = null;
        ResultSet rs1 = null;

        // Creation date, derived by shifting day by -5. It feeds the creation query, the delete
        // and the stored day; the activity query alone uses day.
        String date = DateUtil.getFewDaysAgoString(day, -5);
        // Returning here, before any statement is opened, leaves earlier results in the table as
        // they are.
        if (!DateUtil.isOpenedDate(date)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            st = getBigDataStatement(tableType);
            // Grouped by platform and occupation; counting distinct roleid stops repeated creation
            // records from inflating the count.
            rs = st.executeQuery("select " +
                    "platform, occupation, count(distinct roleid) from rolecreate where dt='" + date + "' " +
                    "group by platform, occupation");
            Map<String, Map<Integer, Integer>> platformRcMap = new HashMap<>();
            while (rs.next()) {
                String platformId = rs.getString(1);
                // Lazily creates each platform's inner map. The grouped result holds one row per
                // pair, so each occupation key is written once.
                Map<Integer, Integer> map = platformRcMap.get(platformId);
                if (map == null) {
                    map = new HashMap<>();
                    platformRcMap.put(platformId, map);
                }
                map.put(rs.getInt(2), rs.getInt(3));
            }
            // Only active roles that match a role created on date survive the not-null filter, so
            // this is effectively an inner join restricted to that cohort.
            rs1 = st.executeQuery("select " +
                    "c.platform, c.occupation, count(c.roleid) " +
                    "from  (select distinct roleid from dayroleactive where dt = '" + day + "') as b " +
                    "left join  (select distinct platform,roleid,occupation from rolecreate where dt = '" + date + "') as c " +
                    " on b.roleid = c.roleid  where c.occupation is not null " +
                    "group by c.platform, c.occupation");

            Map<String, Map<Integer, Integer>> platformRaMap = new HashMap<>();
            while (rs1.next()) {
                String platformId = rs1.getString(1);
                Map<Integer, Integer> map = platformRaMap.get(platformId);
                if (map == null) {
                    map = new HashMap<>();
                    platformRaMap.put(platformId, map);
                }
                map.put(rs1.getInt(2), rs1.getInt(3));
            }
            // 写入数据库
            ps = getMysqlStatement("insert into role_school_six_left (day,platformid,school,rolecreate,roleactive,leftrate) values (?,?,?,?,?,?)");
            // Queued ahead of the inserts in the same batch, so a rerun for the same date
            // overwrites rather than duplicates the platform rows.
            ps.addBatch("delete from role_school_six_left where day = '" + date + "' and serverid = '0' and channelid = '0' and platformid != '0' ");

            Timestamp recordDate = new Timestamp(DateUtil.getDay(date).getTime());
            for (Map.Entry<String, Map<Integer,Integer>> item : platformRcMap.entrySet()) {
                String platform = item.getKey();
                for (Map.Entry<Integer,Integer> roleInfo : item.getValue().entrySet()){
                    int school = roleInfo.getKey();
                    int rc = roleInfo.getValue();
                    // Falls back to 0 when the platform or the occupation is absent from the
                    // active map. Rows are driven by the creation map only.
                    int ra = platformRaMap.get(platform) == null ? 0 : platformRaMap.get(platform).get(school) == null ? 0 : platformRaMap.get(platform).get(school);
                    ps.setTimestamp(1, recordDate);
                    ps.setString(2, platform);
                    ps.setInt(3, school);
                    ps.setInt(4, rc);
                    ps.setInt(5, ra);
                    // Example: 25 created and 5 active give 5 * 1.0 / 25 = 0.2 before
                    // retainFourDecimal. A zero creation count stores 0 instead of dividing.
                    ps.setFloat(6, rc == 0 ? 0 :ComputeUtil.retainFourDecimal((float)(ra * 1.0 / rc)));
                    ps.addBatch();

                }
            }
            ps.executeBatch();
            // The explicit commit on ps's connection makes the delete and all inserts land
            // together when that connection is not auto-committing.
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", totalTime.getTimeAndReset());
        } finally {
            // Handles that were never assigned because an earlier step threw are passed here as
            // null.
            closeAllConnection(ps, st, rs, rs1);
        }
    }


    public static void main(String[] args) throws Exception {
        // Runs only with exactly two arguments, where the first parses as a day; otherwise it
        // returns without output.
        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RoleSchoolSixLeft().selectAndInsertMysql(args[0], args[1]);
    }
}
