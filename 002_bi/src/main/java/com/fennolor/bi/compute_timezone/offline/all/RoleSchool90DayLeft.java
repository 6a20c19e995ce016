/*
 * Computes, for each occupation, how many roles created on one cohort day are active on the run
 * day 89 days later, and writes those counts and their ratio to role_school_90day_left for one
 * time zone. selectAndInsertMysql finds the cohort day and its time bounds, counts cohort roles
 * per occupation from rolecreate, and counts the ones that also appear in dayroleactive on the run
 * day. It then batches a delete of the earlier rows for that day and time zone, followed by one
 * insert per occupation. main starts it from the command line.
 */
package com.fennolor.bi.compute_timezone.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName RoleSchool90DayLeft
 * @Description:  按职业统计创建角色的第90日留存
 */
public class RoleSchool90DayLeft extends SQLBase
{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * This is the offset from the run day back to the cohort day. The value 89 makes the run day
     * the 90th day if the creation day counts as the first.
     */
    private int beforeDay = 89;


    @Override
    public void selectAndInsertMysql(String day, String bigDataStatementId, String timeZone) throws Exception
    {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, bigDataStatementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        java.sql.Statement bigDataStatement = null;
        ResultSet rolecreateResultSet = null;
        ResultSet activeResultSet = null;

        // With beforeDay 89, computeDay lies 89 days from day. The dt partition range runs from 90
        // to 88 days from day, which is one day on each side of computeDay.
        String computeDay = DateUtil.getFewDaysAgoString(day, -this.beforeDay);
        String lowDay = DateUtil.getFewDaysAgoString(day, -(this.beforeDay + 1));
        String highDay = DateUtil.getFewDaysAgoString(day, -(this.beforeDay - 1));

        // These bounds, read in timeZone, select exactly computeDay's events. The dt range only
        // limits which partitions are scanned, and its extra margin keeps events whose partition
        // date differs from the local date.
        long startTimeStamp = TimeUtil.strToTimestamp(computeDay + " 00:00:00", timeZone);
        long endTimeStamp = TimeUtil.strToTimestamp(computeDay + " 23:59:59", timeZone);



        // This check comes before any connection is taken, so a cohort day earlier than the opened
        // date leaves the table untouched.
        if(!DateUtil.isOpenedDate(computeDay)){
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try
        {
            //2.大数据执行语句
            bigDataStatement = getBigDataStatement(bigDataStatementId);
            //3.按职业查询创建角色数
            String rolecreateQuery = "select occupation, count(distinct roleid) from rolecreate where " +
                    "dt >= '"+ lowDay +"' and dt <= '"+ highDay +"' and eventtime >=" + startTimeStamp + " and eventtime<=" + endTimeStamp + " group by occupation";

            rolecreateResultSet = bigDataStatement.executeQuery(rolecreateQuery);
            Map<Integer, Integer> occupationRoleCreate = new HashMap<>();
            while (rolecreateResultSet.next())
            {
                int occupation = rolecreateResultSet.getInt(1);
                int roleCount = rolecreateResultSet.getInt(2);
                occupationRoleCreate.put(occupation, roleCount);
            }

            //4.按职业查询活跃角色数
            String roleactiveQuery = "select c.occupation, count(c.roleid) from " +

                    "(select distinct roleid from dayroleactive where dt = '"+ day +"' and timezone = " + timeZone + ") as b " +
                    "left join " +

                    "(select distinct roleid,occupation from rolecreate where dt >= '"+ lowDay +"' and dt <= '"+ highDay +"' and " +
                    "eventtime >=" + startTimeStamp + " and eventtime<=" + endTimeStamp + ") as c " +
                        " on b.roleid = c.roleid where c.occupation is not null " +
                    "group by c.occupation";

            // The c.occupation is not null filter keeps only active roles that are also in the
            // cohort. An occupation with no active roles returns no row, so it is missing from the
            // map.
            activeResultSet = bigDataStatement.executeQuery(roleactiveQuery);
            Map<Integer, Integer> occupationRoleActive = new HashMap<>();
            while (activeResultSet.next())
            {
                int occupation = activeResultSet.getInt(1);
                int roleCount = activeResultSet.getInt(2);
                occupationRoleActive.put(occupation, roleCount);
            }


            //5.插入留存到mysql
            String roleLeftSql = "insert into role_school_90day_left (day,timezone,school,rolecreate,roleactive,leftrate) values (?,"+ timeZone +",?,?,?,?)";
            mysqlStatement = getMysqlStatement(roleLeftSql);
            //正式插入前先删除该记录
            String delSql = "delete from role_school_90day_left where day = '"+computeDay+"' " +
                    "and timezone = "+ timeZone +" and serverid = '0' and channelid = '0' and platformid = '0'";

            // The delete enters the batch ahead of every insert row, so rerunning the job for the
            // same cohort day and time zone replaces the rows rather than duplicating them.
            mysqlStatement.addBatch(delSql);
            Timestamp dateTime = new Timestamp(DateUtil.getDay(computeDay).getTime());
            for (Map.Entry<Integer, Integer> entry : occupationRoleCreate.entrySet())
            {
                int occupation = entry.getKey();
                int rolecreate = entry.getValue();
                //有可能有为0的
                int roleactive = occupationRoleActive.get(occupation) == null ? 0 : occupationRoleActive.get(occupation);
                mysqlStatement.setTimestamp(1, dateTime);
                mysqlStatement.setInt(2, occupation);//职业id
                mysqlStatement.setInt(3, rolecreate);
                mysqlStatement.setInt(4, roleactive);
                // The rate is active divided by created; for example, 37 active out of 200 created
                // gives 0.185 before retainFourDecimal. The zero guard stores 0 instead of NaN.
                float v = rolecreate == 0 ? 0.0f : ComputeUtil.retainFourDecimal(Float.valueOf((float) (roleactive * 1.0 / rolecreate)));
                mysqlStatement.setFloat(5,  v);
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // The commit runs on the statement's own connection after the whole batch, so the
            // delete and the inserts are committed together.
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally
        {
            closeAllConnection(mysqlStatement, bigDataStatement, rolecreateResultSet, activeResultSet);
        }
    }

    public static void main(String[] args) throws Exception
    {
        // The arguments are the day, the big-data statement id and the time zone, in that order.
        // Any other count, or a day that getDay cannot parse, ends the run without doing anything.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null)
        {
            new RoleSchool90DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
