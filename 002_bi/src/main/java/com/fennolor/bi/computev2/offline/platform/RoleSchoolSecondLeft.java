/*
 * Computes next-day role retention for each platform and occupation and writes it to
 * role_school_second_left. The cohort is the roles created the day before the run day. One
 * Statement first counts distinct creations per platform and occupation, then counts how many of
 * those roles are active on the run day. Both counts are held in nested maps keyed by platform and
 * then by occupation. The method builds one MySQL batch that deletes the cohort day's rows and
 * inserts a row with both counts and their ratio for each created pair, then commits.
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
 * 各平台各职业角色留存率(次日)
 */
public class RoleSchoolSecondLeft extends SQLBase {
    private static final Logger LOGGER= LoggerFactory.getLogger("calculate");
    /**
     * With 1, run day D measures roles created on D-1 that are active on D.
     */
    private int beforeDay=1;
    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement=null;
        Statement stmt=null;
        ResultSet resultSet1 =null,resultSet2 =null;
        // Guards the later string concatenation: timezone is inserted unquoted into both queries
        // and the insert.
        checkTimezone(timezone);
        String dayNew = DateUtil.getFewDaysAgoString(day,-beforeDay);
        // An early cohort day makes the method return before any connection work, writing nothing.
        if (!DateUtil.isOpenedDate(dayNew)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            /**
            where :
            is_multi_timezone
            true :
            dt >= dayNew-1 and dt <= dayNew+1 and eventtime >= dayNew 00:00:00 and eventtime <= dayNew 23:59:59
            false :
            dt = dayNew
             */
            String where;
            if (is_multi_timezone.equals("true")) {
                String dayBefore = DateUtil.getFewDaysAgoString(dayNew, -1);
                String dayAfter = DateUtil.getFewDaysAgoString(dayNew, 1);
                // Local midnight to 23:59:59 of the cohort day in the given timezone; the dt
                // window of dayNew-1 to dayNew+1 catches events of that local day stored under an
                // adjacent dt.
                long s_time = TimeUtil.strToTimestamp(dayNew + " 00:00:00", timezone);
                long e_time = TimeUtil.strToTimestamp(dayNew + " 23:59:59", timezone);
                where = " dt >= '" + dayBefore + "' and dt <= '" + dayAfter + "' and eventtime >= "+s_time+" and eventtime <= "+e_time+" ";
            } else{
                where = " dt = '" + dayNew + "' ";
            }
            stmt = getBigDataStatement(statementId);
            // Each row is one platform and occupation pair with its distinct creation count, so
            // the puts below never overwrite one another.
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

            // The subquery b lists roles active on the run day in this timezone; joining to c and
            // dropping null occupations counts only those created on the cohort day, per platform
            // and occupation.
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
            String sql="insert into role_school_second_left (day,timezone,platformid,school,rolecreate,roleactive,leftrate) values (?,"+timezone+",?,?,?,?,?)";
            preparedStatement =getMysqlStatement(sql);
            // The delete is the first batch entry, so old rows for this day and timezone are
            // removed before the new inserts run.
            preparedStatement.addBatch("delete from role_school_second_left where day = '"+dayNew+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0' ");
            Timestamp daytime = new Timestamp(DateUtil.getDay(dayNew).getTime());
            for(Map.Entry<String,Map<Integer,Integer>> outEntry : roleCreate.entrySet()){
                String platform = outEntry.getKey();
                Map<Integer,Integer> level = outEntry.getValue();
                for(Map.Entry <Integer,Integer> inEntry : level.entrySet()){
                    int occupaion = inEntry.getKey();
                    int rolecreate = inEntry.getValue();

                    // Pairs absent from roleActive had no returning roles and get 0.
                    int roleactive = (roleActive.get(platform)==null || roleActive.get(platform).get(occupaion)==null)?0:roleActive.get(platform).get(occupaion);

                    preparedStatement.setTimestamp(1, daytime);
                    preparedStatement.setString(2,platform);
                    preparedStatement.setInt(3,occupaion);
                    preparedStatement.setInt(4,rolecreate);
                    preparedStatement.setInt(5,roleactive);
                    // Example: 50 created and 21 active gives 21*1.0/50 = 0.42, passed to
                    // ComputeUtil.retainFourDecimal; a zero rolecreate stores 0 rather than NaN.
                    preparedStatement.setFloat(6, (rolecreate == 0?0:ComputeUtil.retainFourDecimal((float)(roleactive*1.0/rolecreate))));
                    preparedStatement.addBatch();
                }
            }
            // The delete and inserts all go out here and are then committed; an earlier exception
            // skips both, and finally closes every resource.
            preparedStatement.executeBatch();
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement,stmt,resultSet1,resultSet2);
        }
    }
    private static void checkTimezone(String timezone) {
        // Matches an optional sign, digits and an optional fraction, such as 8 or -9.5; null or
        // other text throws IllegalArgumentException.
        if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("invalid timezone: " + timezone);
        }
    }
    public static void main(String[] args) throws Exception {
        // Silently does nothing unless there are exactly three arguments and the day parses.
        if (args.length==3 && DateUtil.getDay(args[0])!=null ){
            RoleSchoolSecondLeft om=new RoleSchoolSecondLeft();
            om.selectAndInsertMysql(args[0],args[1],args[2]);
        }

    }

}
