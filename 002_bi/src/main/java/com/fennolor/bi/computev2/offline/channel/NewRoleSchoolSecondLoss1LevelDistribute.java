/*
 * Finds roles created on vdate that have no dayroleactive row on day, and counts them per channel,
 * occupation and the highest level recorded for them in totalrolelevelup for day.
 * selectAndInsertMysql runs this query on the big-data side. In one batch it then deletes vdate's
 * non-zero-channel rows for the timezone in new_role_school_second_loss_1_level_distribute and
 * inserts the counts, committing at the end. Resources are closed in finally.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新角色二留停滞等级（首次获取）
 *
 */
public class NewRoleSchoolSecondLoss1LevelDistribute extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Day offset between day and the cohort date vdate; changing it shifts both the cohort queried
     * and the date the rows are stored under.
     */
    private int beforeDay = 1; //计算val日的前beforeDay的新角色等级分布 此处是昨天

    @Override
    public void selectAndInsertMysql(String day, String dsName, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dsName, timeZone);
        TimeUtil timeUtil = new TimeUtil();

        String eventTimeStr = "";
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        String vdate = DateUtil.getFewDaysAgoString(day, -beforeDay);
        try {
            // The multi-timezone partition range runs from the partition before vdate up to day,
            // and eventtime keeps only vdate's local hours.
            if (is_multi_timezone.equals("true")) {
                String start_day = DateUtil.getFewDaysAgoString(vdate, -1);
                long startTime = TimeUtil.strToTimestamp(vdate + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(vdate + " 23:59:59", timeZone);
                eventTimeStr = " dt >= '" + start_day + "' and dt <= '" + day + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else {
                eventTimeStr = " dt = '" + vdate + "' ";
            }
            bigDataStatement = getBigDataStatement(dsName);
            // Subquery c is the cohort, and the left join to d with d.roleid is null keeps only
            // roles with no activity row on day. Those are left-joined to their max level on day,
            // and IFNULL maps a missing level to 0. Example: r1 active on day is dropped, r2
            // inactive at level 4 counts at 4, r3 inactive with no level row counts at 0.
            resultSet = bigDataStatement.executeQuery("select a.channel,IFNULL(b.level,0),IFNULL(a.occupation,0),count(distinct a.roleid) from " +
                    "(select distinct c.channel,c.roleid,c.occupation from (select distinct channel,roleid,occupation from rolecreate where " + eventTimeStr + ") as c " +
                    "left join (select distinct roleid from dayroleactive where dt = '" + day + "' and timezone=" + timeZone + ") as d on c.roleid = d.roleid  where d.roleid is null) as a " +
                    "left join (select roleid,max(afterlevel) as level from totalrolelevelup where dt = '" + day + "' and timezone=" + timeZone + " group by roleid) as b " +
                    "on a.roleid=b.roleid group by a.channel,b.level,a.occupation order by b.level desc");

            mysqlStatement = getMysqlStatement("insert into new_role_school_second_loss_1_level_distribute (day,timezone,channelid,level,occupation,user_number) values (?," + timeZone + ",?,?,?,?)");

            // The delete is keyed on vdate, the same date the inserted rows use, not on day.
            mysqlStatement.addBatch("delete from new_role_school_second_loss_1_level_distribute where day = '" + vdate + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone=" + timeZone + "");
            Timestamp time = new Timestamp(DateUtil.getDay(vdate).getTime());

            while (resultSet.next()) {
                mysqlStatement.setTimestamp(1, time);
                mysqlStatement.setString(2, resultSet.getString(1));
                // NULL level or occupation becomes 0; the cast requires the driver to return
                // Integer.
                Object level = resultSet.getObject(2);
                mysqlStatement.setInt(3, level == null ? 0 : (Integer) level);
                Object occupation = resultSet.getObject(3);
                mysqlStatement.setInt(4, occupation == null ? 0 : (Integer) occupation);
                mysqlStatement.setInt(5, resultSet.getInt(4));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }
    }

    /**
     * Runs only with exactly three arguments and a day for which DateUtil.getDay returns non-null.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null)
                new NewRoleSchoolSecondLoss1LevelDistribute().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
