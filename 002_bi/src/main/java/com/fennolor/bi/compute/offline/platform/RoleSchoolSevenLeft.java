/*
 * Computes per-platform, per-occupation retention for roles created on a date six days back: it
 * counts those roles, then counts how many of them show up among the roles active on the given
 * day. Each of the two queries on the big-data statement is folded into a platform → occupation →
 * count map. The two maps are then matched in Java and written to role_school_seven_left in one
 * batch, which first deletes that date's platform rows. Each stored row is dated at the creation
 * date, not the run day.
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

public class RoleSchoolSevenLeft extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


    @Override
    public void selectAndInsertMysql(String day, String tableType) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, tableType);
        TimeUtil totalTime = new TimeUtil();
        PreparedStatement ps = null;
        Statement st = null;
        ResultSet rs = null;
        ResultSet rs1 = null;

        // The creation cohort's date, found by shifting day by -6. The creation query, the delete
        // and the stored day all use it; only the activity query uses day itself.
        String date = DateUtil.getFewDaysAgoString(day, -6);
        // A date before the opening date produces no output and leaves the table untouched,
        // because the return comes before any statement is opened.
        if (!DateUtil.isOpenedDate(date)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            st = getBigDataStatement(tableType);
            // Role creations grouped by platform and occupation; distinct keeps a role that is
            // logged twice from being counted twice.
            rs = st.executeQuery("select " +
                    "platform, occupation, count(distinct roleid) from rolecreate where dt='" + date + "' " +
                    "group by platform, occupation");
            Map<String, Map<Integer, Integer>> platformRcMap = new HashMap<>();
            while (rs.next()) {
                String platformId = rs.getString(1);
                // The inner map is created the first time a platform is seen. Because of the
                // grouping, each platform and occupation pair arrives once, so put never
                // overwrites an entry.
                Map<Integer, Integer> map = platformRcMap.get(platformId);
                if (map == null) {
                    map = new HashMap<>();
                    platformRcMap.put(platformId, map);
                }
                map.put(rs.getInt(2), rs.getInt(3));
            }
            // The left join plus the not-null filter keeps only active roles that were created on
            // date. Each count is therefore at most the matching creation count.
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
            ps = getMysqlStatement("insert into role_school_seven_left (day,platformid,school,rolecreate,roleactive,leftrate) values (?,?,?,?,?,?)");
            // The delete is queued first in the same batch, so rerunning a date replaces the
            // earlier platform rows instead of adding duplicates.
            ps.addBatch("delete from role_school_seven_left where day = '" + date + "' and serverid = '0' and channelid = '0' and platformid != '0' ");

            Timestamp recordDate = new Timestamp(DateUtil.getDay(date).getTime());
            for (Map.Entry<String, Map<Integer,Integer>> item : platformRcMap.entrySet()) {
                String platform = item.getKey();
                for (Map.Entry<Integer,Integer> roleInfo : item.getValue().entrySet()){
                    int school = roleInfo.getKey();
                    int rc = roleInfo.getValue();
                    // A platform or occupation with no active roles gets 0 instead of failing on a
                    // null unboxing. Pairs found only in the active map produce no row.
                    int ra = platformRaMap.get(platform) == null ? 0 : platformRaMap.get(platform).get(school) == null ? 0 : platformRaMap.get(platform).get(school);
                    ps.setTimestamp(1, recordDate);
                    ps.setString(2, platform);
                    ps.setInt(3, school);
                    ps.setInt(4, rc);
                    ps.setInt(5, ra);
                    // Example: rc 40 and ra 10 give 10 * 1.0 / 40 = 0.25, which is then passed
                    // through retainFourDecimal. The rc == 0 branch stores 0 instead of dividing.
                    ps.setFloat(6, rc == 0 ? 0 :ComputeUtil.retainFourDecimal((float)(ra * 1.0 / rc)));
                    ps.addBatch();

                }
            }
            ps.executeBatch();
            // Commits on the connection that owns ps, so the delete and the inserts take effect
            // together when auto-commit is off.
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", totalTime.getTimeAndReset());
        } finally {
            // Some of these handles may still be null if an earlier step threw.
            closeAllConnection(ps, st, rs, rs1);
        }
    }


    public static void main(String[] args) throws Exception {
        // Needs exactly two arguments, a parseable day and the table type; anything else exits
        // silently.
        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RoleSchoolSevenLeft().selectAndInsertMysql(args[0], args[1]);
    }
}
