/*
 * Produces three-day role retention split by platform and occupation. It takes the roles created
 * on a date two days before the given day and counts how many of them are active on that day.
 * Creation and activity counts are each gathered into a platform → occupation → count map. Those
 * maps are merged row by row into role_school_third_left within one batch that starts by deleting
 * the date's platform rows. The stored day is the creation date.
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
 * 根据职业统计三日留存
 */
public class RoleSchoolThirdLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


    @Override
    public void selectAndInsertMysql(String day, String tableType) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, tableType);
        TimeUtil totalTime = new TimeUtil();
        PreparedStatement ps = null;
        Statement st = null;
        ResultSet rs = null;
        ResultSet rs1 = null;

        // Cohort date from shifting day by -2. It is used for creations, the delete and the stored
        // row date, while the activity lookup uses day.
        String date = DateUtil.getFewDaysAgoString(day, -2);
        // Nothing is queried or deleted for dates before opening, since the method returns before
        // the try block.
        if (!DateUtil.isOpenedDate(date)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            st = getBigDataStatement(tableType);
            // Distinct role counts per platform and occupation for the cohort date.
            rs = st.executeQuery("select " +
                    "platform, occupation, count(distinct roleid) from rolecreate where dt='" + date + "' " +
                    "group by platform, occupation");
            Map<String, Map<Integer, Integer>> platformRcMap = new HashMap<>();
            while (rs.next()) {
                String platformId = rs.getString(1);
                // Adds an inner map the first time a platform appears. Grouping means no
                // occupation key repeats within a platform.
                Map<Integer, Integer> map = platformRcMap.get(platformId);
                if (map == null) {
                    map = new HashMap<>();
                    platformRcMap.put(platformId, map);
                }
                map.put(rs.getInt(2), rs.getInt(3));
            }
            // Active roles on day are joined to the cohort's creations; the not-null test drops
            // active roles created on other dates.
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
            ps = getMysqlStatement("insert into role_school_third_left (day,platformid,school,rolecreate,roleactive,leftrate) values (?,?,?,?,?,?)");
            // Put first in the batch so the date's old platform rows are removed and a rerun does
            // not duplicate them.
            ps.addBatch("delete from role_school_third_left where day = '" + date + "' and serverid = '0' and channelid = '0' and platformid != '0' ");

            Timestamp recordDate = new Timestamp(DateUtil.getDay(date).getTime());
            for (Map.Entry<String, Map<Integer,Integer>> item : platformRcMap.entrySet()) {
                String platform = item.getKey();
                for (Map.Entry<Integer,Integer> roleInfo : item.getValue().entrySet()){
                    int school = roleInfo.getKey();
                    int rc = roleInfo.getValue();
                    // Yields 0 when either the platform or the occupation is missing from the
                    // active map. Only pairs present in the creation map are written.
                    int ra = platformRaMap.get(platform) == null ? 0 : platformRaMap.get(platform).get(school) == null ? 0 : platformRaMap.get(platform).get(school);
                    ps.setTimestamp(1, recordDate);
                    ps.setString(2, platform);
                    ps.setInt(3, school);
                    ps.setInt(4, rc);
                    ps.setInt(5, ra);
                    // Example: 8 created and 6 active give 6 * 1.0 / 8 = 0.75 before
                    // retainFourDecimal. When rc is 0 the guard stores 0.
                    ps.setFloat(6, rc == 0 ? 0 :ComputeUtil.retainFourDecimal((float)(ra * 1.0 / rc)));
                    ps.addBatch();

                }
            }
            ps.executeBatch();
            // Commits through the statement's own connection so the batch's delete and inserts
            // apply as one unit when auto-commit is off.
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", totalTime.getTimeAndReset());
        } finally {
            // Receives null for any handle not yet opened when an exception was thrown.
            closeAllConnection(ps, st, rs, rs1);
        }
    }


    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required, the first a parseable day; otherwise it returns
        // quietly.
        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RoleSchoolThirdLeft().selectAndInsertMysql(args[0], args[1]);
    }
}
