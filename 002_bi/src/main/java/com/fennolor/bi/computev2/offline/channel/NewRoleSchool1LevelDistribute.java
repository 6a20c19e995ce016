/*
 * Builds, per channel, the level distribution of roles created on one day. Each new role's highest
 * afterlevel in totalrolelevelup for that day and timezone is joined onto the distinct roles in
 * rolecreate, and distinct roles are counted per channel, level and occupation.
 * selectAndInsertMysql runs that query on the big-data side, then in one batch deletes the day's
 * non-zero-channel rows for the timezone in new_role_school_1_level_distribute and inserts the new
 * counts before committing. Connections are closed in finally, and main starts the job from the
 * command line.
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
 * 新角色等级分布
 *
 */
public class NewRoleSchool1LevelDistribute extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String dsName, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dsName, timeZone);
        TimeUtil timeUtil = new TimeUtil();

        String eventTimeStr = "";
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        try {
            // The widened partition range with local eventtime bounds applies only to rolecreate;
            // totalrolelevelup is always picked by dt = day and the timezone column.
            if (is_multi_timezone.equals("true")) {
                String start_day = DateUtil.getFewDaysAgoString(day, -1);
                String end_day = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
                eventTimeStr = " dt >= '" + start_day + "' and dt <= '" + end_day + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else {
                eventTimeStr = " dt = '" + day + "' ";
            }

            bigDataStatement = getBigDataStatement(dsName);
            // Channel '0' is excluded before the join. The left join keeps new roles with no
            // level-up record, and IFNULL turns their level into 0. Example: r1 (channel c,
            // occupation 2, max level 5) and r2 (channel c, occupation 2, no level-up) give rows
            // (c,5,2,1) and (c,0,2,1).
            resultSet = bigDataStatement.executeQuery("select a.channel,IFNULL(b.level,0),IFNULL(a.occupation,0),count(distinct a.roleid) from " +
                    "(select distinct channel,roleid,occupation from rolecreate where " + eventTimeStr + " and channel != '0' ) as a " +
                    "left join (select roleid,max(afterlevel) as level from totalrolelevelup where dt = '" + day + "' and timezone=" + timeZone + " group by roleid) as b " +
                    "on a.roleid=b.roleid " +
                    "group by a.channel,b.level,a.occupation order by b.level desc");

            mysqlStatement = getMysqlStatement("insert into new_role_school_1_level_distribute (day,timezone,channelid,level,occupation,user_number) values (?," + timeZone + ",?,?,?,?)");
            // The delete covers only non-zero channels, matching the query's channel filter, so
            // rows for channel '0' in this table are left untouched.
            mysqlStatement.addBatch("delete from new_role_school_1_level_distribute where day = '" + day + "' and platformid = '0' and serverid = '0' and channelid != '0' and timezone=" + timeZone + "");
            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());

            while (resultSet.next()) {
                mysqlStatement.setTimestamp(1, time);
                mysqlStatement.setString(2, resultSet.getString(1));
                // getObject with an Integer cast keeps a NULL mapped to 0; the cast succeeds only
                // when the driver returns Integer for these columns.
                Object level = resultSet.getObject(2);
                mysqlStatement.setInt(3, level == null ? 0 : (Integer) level);
                Object occupation = resultSet.getObject(3);
                mysqlStatement.setInt(4, occupation == null ? 0 : (Integer) occupation);
                mysqlStatement.setInt(5, resultSet.getInt(4));
                mysqlStatement.addBatch();
            }

            // The queued delete runs before the inserts, and commit makes them visible together.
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
                new NewRoleSchool1LevelDistribute().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
