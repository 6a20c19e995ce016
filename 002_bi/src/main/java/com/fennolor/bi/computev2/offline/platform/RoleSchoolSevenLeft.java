/*
 * Computes seven-day role retention for each platform and occupation and writes it to
 * role_school_seven_left. The run day is shifted back six days to the cohort day, and two big-data
 * queries give per-pair creation counts and the number of those roles active on the run day. Both
 * results are grouped into maps keyed by platform and then by occupation. A MySQL batch clears the
 * cohort day's earlier rows and inserts one row per created pair with both counts and their ratio,
 * and the work is committed.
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
 * 各平台各职业角色留存率(7天)
 */
public class RoleSchoolSevenLeft extends SQLBase {
    private static final Logger LOGGER= LoggerFactory.getLogger("calculate");
    /**
     * With 6, roles created on D-6 are checked for activity on D, the seventh day counting
     * creation as the first.
     */
    private int beforeDay=6;
    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement=null;
        Statement stmt=null;
        ResultSet resultSet1 =null,resultSet2 =null;
        // Validated first because timezone becomes part of the SQL text without quotes.
        checkTimezone(timezone);
        String dayNew = DateUtil.getFewDaysAgoString(day,-beforeDay);
        // Returns before the try, so no statement is opened and no rows are touched for an early
        // cohort day.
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
                // The day's bounds in the given timezone; widening dt by one day each side finds
                // events of that local day filed under a neighbouring dt value.
                long s_time = TimeUtil.strToTimestamp(dayNew + " 00:00:00", timezone);
                long e_time = TimeUtil.strToTimestamp(dayNew + " 23:59:59", timezone);
                where = " dt >= '" + dayBefore + "' and dt <= '" + dayAfter + "' and eventtime >= "+s_time+" and eventtime <= "+e_time+" ";
            } else{
                where = " dt = '" + dayNew + "' ";
            }
            stmt = getBigDataStatement(statementId);
            // Distinct creations per platform and occupation; the spaces inside where keep the
            // keywords apart.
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

            // Active roles on the run day, left joined to the cohort's creations; filtering out
            // null occupations counts only cohort roles that came back.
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
            String sql="insert into role_school_seven_left (day,timezone,platformid,school,rolecreate,roleactive,leftrate) values (?,"+timezone+",?,?,?,?,?)";
            preparedStatement =getMysqlStatement(sql);
            // Queued ahead of the inserts, so rerunning a day replaces its platform rows instead
            // of adding copies.
            preparedStatement.addBatch("delete from role_school_seven_left where day = '"+dayNew+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0' ");
            // The stored day is the cohort day.
            Timestamp daytime = new Timestamp(DateUtil.getDay(dayNew).getTime());
            for(Map.Entry<String,Map<Integer,Integer>> outEntry : roleCreate.entrySet()){
                String platform = outEntry.getKey();
                Map<Integer,Integer> level = outEntry.getValue();
                for(Map.Entry <Integer,Integer> inEntry : level.entrySet()){
                    int occupation = inEntry.getKey();
                    int rolecreate = inEntry.getValue();

                    // A missing platform or occupation in roleActive means no returning roles,
                    // stored as 0.
                    int roleactive = (roleActive.get(platform)==null || roleActive.get(platform).get(occupation)==null)?0:roleActive.get(platform).get(occupation);

                    preparedStatement.setTimestamp(1, daytime);
                    preparedStatement.setString(2,platform);
                    preparedStatement.setInt(3,occupation);
                    preparedStatement.setInt(4,rolecreate);
                    preparedStatement.setInt(5,roleactive);
                    // Example: 120 created and 30 active gives 30*1.0/120 = 0.25 before
                    // ComputeUtil.retainFourDecimal; zero rolecreate stores 0.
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
        // Accepts values such as 8, +8 or -5.5 and throws IllegalArgumentException for null or
        // other text.
        if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("invalid timezone: " + timezone);
        }
    }
    public static void main(String[] args) throws Exception {
        // Runs only with three arguments and a day DateUtil.getDay can read; otherwise it exits
        // quietly.
        if (args.length==3 && DateUtil.getDay(args[0])!=null ){
            RoleSchoolSevenLeft om=new RoleSchoolSevenLeft();
            om.selectAndInsertMysql(args[0],args[1],args[2]);
        }

    }
}
