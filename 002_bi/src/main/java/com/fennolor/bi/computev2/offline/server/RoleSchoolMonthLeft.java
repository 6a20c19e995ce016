/*
 * Counts, per server and occupation, the roles created on one day that are active again
 * twenty-nine days later on the run day. The result is written with the retention ratio into
 * role_school_month_left. selectAndInsertMysql reads created and active counts from the big-data
 * side into two nested maps keyed by serverid and occupation. It then walks the created map to
 * build batched MySQL inserts, preceded by a delete for the same creation day, and commits after
 * executing the batch. main passes the date, statement ID and timezone through.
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

public class RoleSchoolMonthLeft extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * With 29, the run day is day 30 when createday is counted as day 1.
     */
    private int beforeDay = 29;

    @Override
    public void selectAndInsertMysql(String day, String stmId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, stmId, timezone);
        TimeUtil jobTime = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet rolecreateResultSet = null, roleactiveResultSet = null;

        // The offset is negative, matching the -1 used below for the earlier dt bound, so this
        // steps back beforeDay days.
        String createday = DateUtil.getFewDaysAgoString(day, -beforeDay);

        // Leaves before the try block, so no connection has been opened yet.
        if(!DateUtil.isOpenedDate(createday)){
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            String where = null;
            // The multi-timezone branch scans dt from the day before createday to the day after,
            // then filters eventtime to createday's local midnight-to-23:59:59 span in the given
            // timezone. The other branch reads the single dt partition.
            if (is_multi_timezone.equals("true")){
                String lastday = DateUtil.getFewDaysAgoString(createday, -1);
                String nextday = DateUtil.getFewDaysAgoString(createday, 1);

                long begintime = TimeUtil.strToTimestamp(createday+" 00:00:00", timezone);
                long endtime = TimeUtil.strToTimestamp(createday+" 23:59:59", timezone);
                where = " dt >= '"+lastday+"' and dt <= '"+nextday+"' and eventtime >= "+begintime+" and eventtime <= "+endtime+" ";
            }else {
                where = " dt = '" + createday + "' ";
            }

            // A single Statement runs both queries in turn; executing the second closes the first
            // ResultSet, so the first loop must finish before it.
            statement = getBigDataStatement(stmId);
            //rolecreate: serverid occupation count(distinct roleid)
            String sql01 = "select serverid, occupation, count(distinct roleid) from rolecreate where "+where+" group by serverid, occupation";
            rolecreateResultSet = statement.executeQuery(sql01);
            // Nested map from serverid to occupation to distinct created roles. Each group row
            // appears once, and a NULL occupation becomes key 0 through getInt.
            Map<String, Map<Integer, Integer>> rolecreateResult = new HashMap<String, Map<Integer, Integer>>();
            while (rolecreateResultSet.next()){
                String serverid = rolecreateResultSet.getString(1);
                Map<Integer, Integer> schoolMap = rolecreateResult.get(serverid);
                if(schoolMap == null){
                    schoolMap = new HashMap<Integer, Integer>();
                    rolecreateResult.put(serverid, schoolMap);
                }
                schoolMap.put(rolecreateResultSet.getInt(2), rolecreateResultSet.getInt(3));
            }


            //roleactive
            String sql02 = "select c.serverid, c.occupation, count(c.roleid) from  (select distinct roleid" +
                    " from dayroleactive where dt = '"+day+"' and timezone = "+timezone+") as b left join  " +
                    "(select distinct serverid,roleid,occupation from rolecreate where "+where+") as c  on b.roleid = c.roleid  " +
                    "where c.occupation is not null group by c.serverid, c.occupation";
            // Joins distinct roles active on day to the distinct creation records in the same
            // window. Rows without a matching creation have a null occupation and are filtered
            // out, so only this day's cohort is counted.
            roleactiveResultSet = statement.executeQuery(sql02);
            Map<String, Map<Integer, Integer>> roleactiveResult = new HashMap<String, Map<Integer, Integer>>();
            while (roleactiveResultSet.next()){
                String serverid = roleactiveResultSet.getString(1);
                Map<Integer, Integer> schoolMap = roleactiveResult.get(serverid);
                if(schoolMap == null){
                    schoolMap = new HashMap<Integer, Integer>();
                    roleactiveResult.put(serverid, schoolMap);
                }
                schoolMap.put(roleactiveResultSet.getInt(2), roleactiveResultSet.getInt(3));
            }

            //leftrate = roleactive * 1.0 / rolecreate


            mysqlStatement = getMysqlStatement("insert into role_school_month_left (day,timezone,serverid,school," +
                    "rolecreate,roleactive,leftrate) values (?,"+timezone+",?,?,?,?,?)");

            // Runs first in the batch, removing createday's per-server rows for this timezone so a
            // rerun replaces them.
            mysqlStatement.addBatch("delete from role_school_month_left where day = '"+ createday +"' and " +
                    "timezone = "+timezone+" and platformid = '0' and channelid = '0' and serverid != '0' ");

            // The stored day is the creation day, not the run day.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(createday).getTime());
            // Only pairs present in the create map become rows; a missing active entry leaves
            // roleactive at 0.
            for (Map.Entry<String, Map<Integer, Integer>> rolecreateentry : rolecreateResult.entrySet()){
                String serverid = rolecreateentry.getKey();
                for(Map.Entry<Integer, Integer> rolecreateschoolentry : rolecreateentry.getValue().entrySet() ){
                    int school = rolecreateschoolentry.getKey();
                    int rolecreatecount = rolecreateschoolentry.getValue();
                    int roleactivecount = 0;
                    if(roleactiveResult.get(serverid) != null && roleactiveResult.get(serverid).get(school) != null){
                        roleactivecount = roleactiveResult.get(serverid).get(school);
                    }

                    mysqlStatement.setTimestamp(1, timestamp);
                    mysqlStatement.setString(2, serverid);
                    mysqlStatement.setInt(3, school);

                    mysqlStatement.setInt(4, rolecreatecount);
                    mysqlStatement.setInt(5, roleactivecount);
                    // Example: 200 created and 9 active gives 9*1.0/200 = 0.045 before
                    // ComputeUtil.retainFourDecimal is applied.
                    mysqlStatement.setFloat(6, (rolecreatecount == 0 ? 0f : ComputeUtil.retainFourDecimal((float) (roleactivecount*1.0 / rolecreatecount))));

                    mysqlStatement.addBatch();
                }
            }
            mysqlStatement.executeBatch();
            // Commits on the statement's connection after the batch executes.
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", jobTime.getTimeAndReset());
        }finally {
            // Releases both statements and both result sets on success or on exception.
            closeAllConnection(mysqlStatement, statement, rolecreateResultSet, roleactiveResultSet);
        }
    }

    /**
     * 参数 日期 语句ID 时区
     */
    public static void main(String[] args) throws Exception {
        // Returns silently unless there are exactly three arguments and the first argument parses
        // as a date.
        if(args.length!=3||DateUtil.getDay(args[0])==null){
            return;
        }
        RoleSchoolMonthLeft rsfl = new RoleSchoolMonthLeft();
        rsfl.selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
