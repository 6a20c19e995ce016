/*
 * Counts, for each platform and occupation, the roles created on one day that are active again 13
 * days later, and writes the counts and their ratio to role_school_fourteen_left.
 * selectAndInsertMysql runs two queries on the big-data store through one Statement and keeps the
 * results in two maps keyed first by platform and then by occupation. It then sends one MySQL
 * batch that deletes the day's old rows and inserts a row for each pair found among the created
 * roles. main runs it from the command line.
 */
package com.fennolor.bi.computev2.offline.platform;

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
 * 各平台各职业角色留存率(14天)
 */
public class RoleSchoolFourteenLeft extends SQLBase {
    private static final Logger LOGGER= LoggerFactory.getLogger("calculate");
    /**
     * Offset from the run day back to the creation day; with 13, roles created on D-13 are checked
     * on D, the fourteenth day if the creation day counts as the first.
     */
    private int beforeDay=13;
    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement=null;
        Statement stmt=null;
        ResultSet resultSet1 =null,resultSet2 =null;
        // Runs first because timezone is later pasted unquoted into both queries and the insert
        // text.
        checkTimezone(timezone);
        String dayNew = DateUtil.getFewDaysAgoString(day,-beforeDay);
        // An early cohort day returns before any statement is opened, so nothing is written.
        if (!DateUtil.isOpenedDate(dayNew)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            /**
             * where :
             *  is_multi_timezone
             *  true :
             *  dt >= dayNew-1 and dt <= dayNew+1 and eventtime >= dayNew 00:00:00 and eventtime <= dayNew 23:59:59
             *  false :
             *  dt = dayNew
             */
            String where;
            if (is_multi_timezone.equals("true")) {
                String dayBefore = DateUtil.getFewDaysAgoString(dayNew, -1);
                String dayAfter = DateUtil.getFewDaysAgoString(dayNew, 1);
                // Bounds are the cohort day's first and last second in the given timezone; the dt
                // range is widened a day each way so events of that local day filed under a
                // neighbouring dt value are still found.
                long s_time = TimeUtil.strToTimestamp(dayNew + " 00:00:00", timezone);
                long e_time = TimeUtil.strToTimestamp(dayNew + " 23:59:59", timezone);
                where = " dt >= '" + dayBefore + "' and dt <= '" + dayAfter + "' and eventtime >= "+s_time+" and eventtime <= "+e_time+" ";
            } else{
                where = " dt = '" + dayNew + "' ";
            }
            stmt = getBigDataStatement(statementId);
            resultSet1 = stmt.executeQuery("select platform, occupation, count(distinct roleid) from rolecreate where"+where+"group by platform, occupation");
            Map<String,Map<Integer,Integer>> roleCreate = new HashMap<String,Map<Integer,Integer>>();
            while (resultSet1.next()) {
                String key = resultSet1.getString(1);
                Map<Integer,Integer> value = roleCreate.get(key);
                if (value == null) {
                    value = new HashMap<Integer,Integer>();
                    roleCreate.put(key,value);
                }
                // occupation -> rolecreate count
                value.put(resultSet1.getInt(2),resultSet1.getInt(3));
            }

            // Roles active on the run day in this timezone, left joined to roles created on the
            // cohort day; the not null filter drops active roles with no matching creation, so
            // each count is returning cohort roles.
            resultSet2 = stmt.executeQuery("select c.platform, c.occupation, count(c.roleid) from  (select distinct roleid from dayroleactive where dt = '"+DateUtil.getFewDaysAgoString(day, 0)+"' and timezone = "+ timezone +") as b left join  (select distinct platform,roleid,occupation from rolecreate where" + where + ") as c  on b.roleid = c.roleid  where c.occupation is not null group by c.platform, c.occupation");
            Map<String,Map<Integer,Integer>> roleActive = new HashMap<String,Map<Integer,Integer>>();
            while (resultSet2.next()) {
                String key = resultSet2.getString(1);
                Map<Integer,Integer> value = roleActive.get(key);
                if (value == null) {
                    value = new HashMap<Integer,Integer>();
                    roleActive.put(key,value);
                }

                // occupation -> roleactive count
                value.put(resultSet2.getInt(2),resultSet2.getInt(3));
            }
            String sql="insert into role_school_fourteen_left (day,timezone,platformid,school,rolecreate,roleactive,leftrate) values (?,"+timezone+",?,?,?,?,?)";
            preparedStatement =getMysqlStatement(sql);
            // Queued ahead of the inserts in the same batch, so a rerun for this day and timezone
            // clears the earlier platform rows before adding new ones.
            preparedStatement.addBatch("delete from role_school_fourteen_left where day = '"+dayNew+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0' ");
            Timestamp daytime = new Timestamp(DateUtil.getDay(dayNew).getTime());
            for(Map.Entry<String,Map<Integer,Integer>> outEntry : roleCreate.entrySet()){
                String platform = outEntry.getKey();
                Map<Integer,Integer> level = outEntry.getValue();
                for(Map.Entry <Integer,Integer> inEntry : level.entrySet()){
                    int occupation = inEntry.getKey();
                    int rolecreate = inEntry.getValue();

                    // A pair with no returning roles is missing from roleActive and is stored with
                    // 0 rather than skipped.
                    int roleactive = (roleActive.get(platform)==null || roleActive.get(platform).get(occupation)==null)?0:roleActive.get(platform).get(occupation);

                    preparedStatement.setTimestamp(1, daytime);
                    preparedStatement.setString(2,platform);
                    preparedStatement.setInt(3,occupation);
                    preparedStatement.setInt(4,rolecreate);
                    preparedStatement.setInt(5,roleactive);
                    // Example: 40 created and 13 active gives 13*1.0/40 = 0.325, then passed to
                    // ComputeUtil.retainFourDecimal; a zero rolecreate stores 0 instead of the NaN
                    // from 0/0.
                    preparedStatement.setFloat(6, (rolecreate == 0?0:ComputeUtil.retainFourDecimal((float)(roleactive*1.0/rolecreate))));
                    preparedStatement.addBatch();
                }
            }
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement,stmt,resultSet1,resultSet2);
        }
    }
    private static void checkTimezone(String timezone) {
        // Accepts an optional sign, digits and an optional decimal part, such as 8, +8 or -5.5;
        // null, empty or UTC+8 throws IllegalArgumentException.
        if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("invalid timezone: " + timezone);
        }
    }
    public static void main(String[] args) throws Exception {
        // Does nothing unless there are exactly three arguments and DateUtil.getDay can read the
        // first.
        if (args.length==3 && DateUtil.getDay(args[0])!=null ){
            RoleSchoolFourteenLeft om=new RoleSchoolFourteenLeft();
            om.selectAndInsertMysql(args[0],args[1],args[2]);
        }

    }
}
