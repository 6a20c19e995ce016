/*
 * Builds a level distribution for four cohorts of created roles, with passtype 1, 7, 14 and 30.
 * Each cohort is the set of roles created on a single day: dt itself, or 6, 13 or 29 days before
 * it. For each server, level and occupation, it counts the distinct cohort roles that reached that
 * level by the end of dt. Each cohort's old rows are deleted as soon as its query has run. The
 * inserts for all four cohorts build up in one batch, which is committed once at the end.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewRoleSchoolPassLevelDistribute extends SQLBase {
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(final String dt , String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",dt,statementId,timezone);
        // timezone is written into the statements as a numeric literal
        new BigDecimal(timezone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pmysql = null;
        Statement statement = null;
        ResultSet rs = null;

        String round_time = "yyyy-MM-dd HH:mm:ss";

        // The day after dt. In multi-timezone mode it caps the partitions that the level-up window
        // reads.
        String end_dt = DateUtil.getFewDaysAgoString(dt, 1);
        // Epoch time of the last second of dt in the timezone. It is the shared end of every
        // cohort's level-up window.
        long eventtime = TimeUtil.strToTimestamp(dt+" 23:59:59", timezone);

        // These values are final because the anonymous map initializer below reads them.
        final String day1 = dt;
        final String day7 = DateUtil.getFewDaysAgoString(dt, -6);
        final String day14 = DateUtil.getFewDaysAgoString(dt, -13);
        final String day30 = DateUtil.getFewDaysAgoString(dt, -29);

        // passtype -> first day of the creation window
        Map<Integer, String> daySelects = new LinkedHashMap<Integer, String>(){
            {
                // LinkedHashMap keeps insertion order, so the cohorts run as 1, 7, 14, 30. day7 is
                // six days back, which makes its window from creation to dt seven days long,
                // counting both ends.
                put(1, day1);
                put(7, day7);
                put(14, day14);
                put(30, day30);
            }
        };

        try {
            String sqlmysql = "insert into new_role_school_pass_level_distribute (day,timezone,serverid,passtype,level,occupation,user_number) values (?,"+timezone+",?,?,?,?,?)";
            pmysql = getMysqlStatement(sqlmysql);

            statement = getBigDataStatement(statementId);

            for (Map.Entry<Integer, String> day : daySelects.entrySet()
                    ) {
                // type is stored as passtype. selectDay is the cohort's creation day and also its
                // day column.
                int type = day.getKey();
                String selectDay = day.getValue();

                String condition = "";
                String condition_all = "";
                // condition selects only the cohort's creation day. condition_all runs from that
                // day through the end of dt. In multi-timezone mode both widen the partitions by
                // one day on each side and then trim the rows by eventtime in the timezone.
                if ( is_multi_timezone.equals("true") ) {
                    String start_dt = DateUtil.getFewDaysAgoString(selectDay, -1);
                    String next_dt = DateUtil.getFewDaysAgoString(selectDay, 1);
                    long eventtime1 = TimeUtil.strToTimestamp(selectDay+" 00:00:00", timezone);
                    long eventtime2 = TimeUtil.strToTimestamp(selectDay+" 23:59:59", timezone);
                    condition_all = " dt >= '"+start_dt+"' and dt <= '"+end_dt+"' and eventtime >="+eventtime1+" and eventtime <="+eventtime+" ";
                    condition = " dt >= '"+start_dt+"' and dt <= '"+next_dt+"' and eventtime >="+eventtime1+" and eventtime <="+eventtime2+" ";
                } else {
                    condition_all = " dt >= '"+selectDay+"' and dt <= '"+dt+"' ";
                    condition = " dt = '"+selectDay+"' ";
                }

                // Every created role gets a level-1 row through the union, and it also gets each
                // distinct level it reached in rolelevelup. So a role counts once at every level
                // it passed. For example, a role that leveled to 2 and then 3 adds one to levels
                // 1, 2 and 3.
                String sql = "select a.serverid,b.afterlevel,a.occupation,count(distinct b.roleid) from " +
                        " (select distinct serverid,roleid,dt,occupation from rolecreate where "+condition+") a " +
                        "join " +
                        " (select distinct roleid,afterlevel from rolelevelup where "+condition_all+" union all select distinct roleid,1 as afterlevel from rolecreate where "+condition+") b " +
                        " on a.roleid=b.roleid " +
                        "group by a.serverid,b.afterlevel,a.occupation order by a.serverid,b.afterlevel";

                // rs is reassigned for each cohort.
                rs = statement.executeQuery(sql);


                // Runs at once instead of in the batch. It clears only this cohort's day and
                // passtype for the timezone, and keeps the rows with serverid '0'.
                sqlmysql = "delete from new_role_school_pass_level_distribute where day = '" + selectDay +"' and passtype = " + type + " and serverid != '0' and timezone=" + timezone + "";
                pmysql.execute(sqlmysql);

                // Rows are dated by the cohort's creation day, not by dt.
                Timestamp days = new Timestamp(DateUtil.getDay(selectDay).getTime());

                while (rs.next()){

                    pmysql.setTimestamp(1,days);
                    pmysql.setString(2,rs.getString(1));
                    pmysql.setInt(3,type);

                    // The level and occupation objects are cast to Integer, and a null becomes 0.
                    Object level = rs.getObject(2);
                    pmysql.setInt(4, level == null ? 0 : (Integer) level);
                    Object occ = rs.getObject(3);
                    pmysql.setInt(5,occ==null ? 0:(Integer)occ);

                    // The distinct role count for this server, level and occupation.
                    pmysql.setInt(6,rs.getInt(4));
                    pmysql.addBatch();
                }
            }

            // The inserts for all four cohorts are sent in one batch and committed together.
            pmysql.executeBatch();
            pmysql.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pmysql, statement, rs);
        }
    }

    /**
     * Needs exactly three arguments and a date that parses. Otherwise it does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String dt = args[0];
            String statementId = args[1];
            String timezone = args[2];

            NewRoleSchoolPassLevelDistribute main = new NewRoleSchoolPassLevelDistribute();
            main.selectAndInsertMysql(dt,statementId,timezone);
        }
    }


}
