/*
 * Computes, for one report day, how many roles created beforeDay days earlier in the given
 * timezone are active on that day, split by platform and occupation, and writes the counts and
 * rate to role_school_four_left. selectAndInsertMysql runs two aggregate queries on one big-data
 * statement and folds each into a platform → occupation → count map. It then walks the creation
 * map, so every created group gets a row even when no role is active. A delete for the cohort date
 * is queued ahead of the inserts, and one commit follows the batch. main is the command-line
 * entry.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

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
 * 四次存留 多平台 角色学校
 * 4次留存,day为第4天
 */
public class RoleSchoolFourLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Offset from the report day back to the creation day: 3 makes day D look at roles created on
     * D-3, so D is the fourth day when the creation day counts as the first.
     */
    private int beforeDay = 3;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet allRoleResultSet = null;
        ResultSet newRoleResultSet = null;
        // With day D this yields D-3, the cohort date used for the eventtime window, the delete
        // and the day column of every inserted row.
        String lastDay = DateUtil.getFewDaysAgoString(day, -beforeDay); //对应几天前
        // The dt range runs one day either side of lastDay (D-4 to D-2), so lastDay's events in
        // the given timezone are covered whichever neighbouring partition holds them; the
        // eventtime bounds then cut to exactly that local day.
        String beforeLastDay = DateUtil.getFewDaysAgoString(day, -beforeDay - 1);
        String aftertLastDay = DateUtil.getFewDaysAgoString(day, -beforeDay + 1);
        // Inclusive bounds of lastDay in the target timezone, 00:00:00 to 23:59:59; both queries
        // compare eventtime against them.
        long timestamp = TimeUtil.strToTimestamp(lastDay + " 00:00:00", timezone);
        long timestampEnd = TimeUtil.strToTimestamp(lastDay + " 23:59:59", timezone);
        // This runs after the date math but before any statement is opened, so the early return
        // leaves nothing to close.
        if(!DateUtil.isOpenedDate(lastDay)){
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            // Both queries share this statement, so the first ResultSet must be read fully before
            // the second executeQuery, which per JDBC closes the statement's current ResultSet.
            statement = getBigDataStatement(statementId);
            allRoleResultSet = statement.executeQuery("select platform, occupation, count(distinct roleid) " +
                    "from rolecreate where dt >= '"+beforeLastDay+"' " +
                    "and dt <= '"+aftertLastDay+"' " +
                    "and eventtime >= "+timestamp+" " +
                    "and eventtime <= "+timestampEnd+" " +
                    "group by platform, occupation"); //当天创建的角色
            // platform → occupation → created count. getInt reads a SQL NULL occupation as 0, and
            // put would then overwrite any real occupation-0 entry.
            Map<String, Map<Integer, Integer>> allRoleMap = new HashMap<String, Map<Integer, Integer>>();
            while (allRoleResultSet.next()){
                String platform = allRoleResultSet.getString(1);
                int occupation = allRoleResultSet.getInt(2);
                int count = allRoleResultSet.getInt(3);
                Map<Integer, Integer> map = allRoleMap.get(platform);
                if(map == null){
                    map = new HashMap<Integer, Integer>();
                    allRoleMap.put(platform, map);
                }
                map.put(occupation, count);
            }
            // Active roles on day in this timezone, joined to roles created in the same window;
            // the "occupation is not null" filter drops active roles with no matching creation
            // row, so only the cohort is counted.
            newRoleResultSet = statement.executeQuery("select c.platform, c.occupation, count(c.roleid) from " +
                    " (select distinct roleid from dayroleactive where dt = '"+day+"' and timezone = "+timezone+") as b " +
                    "left join " +
                    " (select distinct platform,roleid,occupation from rolecreate where dt >= '"+beforeLastDay+"' " +
                    "and dt <= '"+aftertLastDay+"' and eventtime >= "+timestamp+" and eventtime <= "+timestampEnd+") as c " +
                    " on b.roleid = c.roleid " +
                    " where c.occupation is not null group by c.platform, c.occupation"); //存留角色
            Map<String, Map<Integer, Integer>> newRoleMap = new HashMap<String, Map<Integer, Integer>>();
            while (newRoleResultSet.next()){
                String platform = newRoleResultSet.getString(1);
                int schoolId = newRoleResultSet.getInt(2);
                int count = newRoleResultSet.getInt(3);
                Map<Integer, Integer> map = newRoleMap.get(platform);
                if(map == null){
                    map = new HashMap<Integer, Integer>();
                    newRoleMap.put(platform, map);
                }
                map.put(schoolId, count);
            }
            // timezone is spliced into the SQL text unquoted, while the six ? are bound per row
            // below.
            preparedStatement = getMysqlStatement("insert into role_school_four_left " +
                    "(day,timezone,platformid," +
                    "school,rolecreate,roleactive," +
                    "leftrate) values (?," + timezone + ",?,?,?,?,?)");
            // Targets lastDay's rows for this timezone with serverid and channelid '0' and a
            // platformid other than '0'; it is queued before any insert row.
            String delSql = "delete from role_school_four_left where day = '" + lastDay +
                    "' and timezone = " + timezone + " and serverid = '0' and channelid = '0'" +
                    " and platformid != '0' ";
            preparedStatement.addBatch(delSql);

            Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(lastDay).getTime());
            // Iterating the creation map, not the active map, gives each created group exactly one
            // row, including groups with zero active roles.
            for(Map.Entry<String, Map<Integer, Integer>> entry : allRoleMap.entrySet()){
                String platform = entry.getKey();
                Map<Integer, Integer> data = entry.getValue();
                for(Map.Entry<Integer, Integer> dataEntry : data.entrySet()){
                    Integer schoolId = dataEntry.getKey();
                    int rolecreate = dataEntry.getValue();
                    // Both null checks matter: the platform may be missing from newRoleMap, or
                    // present without this occupation; unboxing either null would throw.
                    int roleactive = (newRoleMap.get(platform) == null || newRoleMap.get(platform).get(schoolId) == null) ?
                            0 : newRoleMap.get(platform).get(schoolId);
                    preparedStatement.setTimestamp(1, dayTimestamp);
                    preparedStatement.setString(2, platform);
                    preparedStatement.setInt(3, schoolId);
                    preparedStatement.setInt(4, rolecreate);
                    preparedStatement.setInt(5, roleactive);
                    // Example: 200 created and 37 active gives 37.0 / 200 = 0.185, passed through
                    // ComputeUtil.retainFourDecimal; the rolecreate == 0 branch avoids dividing by
                    // zero.
                    preparedStatement.setFloat(6, (rolecreate == 0) ? 0.0F : ComputeUtil.retainFourDecimal((float) (roleactive * 1.0 / rolecreate)));
                    preparedStatement.addBatch();
                }
            }
            preparedStatement.executeBatch();
            // Commit is called explicitly on the statement's own connection once the whole batch
            // has run.
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            // Runs on success and on any exception, closing both statements and both result sets;
            // no rollback is issued here.
            closeAllConnection(preparedStatement, statement, allRoleResultSet, newRoleResultSet);
        }
    }

    public static void main(String[] args) throws Exception{
        // Requires exactly three arguments and a first argument DateUtil.getDay can parse;
        // otherwise main returns without output or log.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            RoleSchoolFourLeft roleSchoolFourLeft = new RoleSchoolFourLeft();
            roleSchoolFourLeft.selectAndInsertMysql(args[0], args[1], args[2]); //yyyy-MM-dd, statementId, timezone
        }
    }
}
