/*
 * Builds, per server, a level histogram of characters created seven days before the given day who
 * did not come back on any of the next seven days, and writes it to
 * user_seven_loss_1_level_distribute. One query takes each created user's highest level seen on
 * the creation day, from both login and level-up events, into a map keyed by server and user.
 * Seven active-day queries then drop everyone who returned. ComputeUtil groups the remaining
 * levels into counts per server and level. Those counts go into one batch that first deletes the
 * day's earlier rows and is then committed.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.IdAndLevelBean;
import com.fennolor.bi.model.IdAndUserIdBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSevenLoss1LevelDistribute extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * With day as D, createDay is D-7, and the return check covers D-6 through D.
     */
    private int beforeDay = 7;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        requireNumericTimezone(timezone);

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;

        String createDay = DateUtil.getFewDaysAgoString(day, -beforeDay);

        try {
            String dCondition;
            // is_multi_timezone is an inherited string compared with "true". Any other value, even
            // a different letter case, takes the single-partition branch, and a null value would
            // make equals throw.
            if (is_multi_timezone.equals("true")) {
                // 多时区时按事件时间截取当天，分区多取前后各一天
                String beforeDay = DateUtil.getFewDaysAgoString(createDay, -1);
                String afterDay = DateUtil.getFewDaysAgoString(createDay, 1);
                // The start and end of the creation day are converted in the given timezone into
                // bounds on eventtime. Only events inside that local day count, even though three
                // dt partitions are scanned.
                long starttime = TimeUtil.strToTimestamp(createDay + " 00:00:00", timezone);
                long endtime = TimeUtil.strToTimestamp(createDay + " 23:59:59", timezone);
                dCondition = " dt >= '" + beforeDay + "' and dt <= '" + afterDay + "' and eventtime >= " + starttime + " and eventtime <= " + endtime + " ";
            } else {
                // Without multi-timezone, the dt partition alone bounds the creation day.
                dCondition = " dt = '" + createDay + "' ";
            }
            bigDataStatement = getBigDataStatement(statementId);
            // The union combines rolelogin levels with rolelevelup after-levels, and max per user
            // keeps the highest. For example, a user who logged in at level 5 and levelled up to 8
            // that day is recorded at 8.
            resultSet = bigDataStatement.executeQuery("select uc.serverid,uc.userid,rl.maxafterlevel from totalusercreate uc,(select userid,max(afterlevel) maxafterlevel from (select distinct userid,rolelevel as afterlevel from rolelogin where " + dCondition + " union all select distinct userid,afterlevel from rolelevelup where " + dCondition + ") aa group by userid ) as rl where uc.dt = '" + createDay + "' and uc.timezone = " + timezone + " and uc.userid = rl.userid and uc.platform = 0 and uc.serverid != 0 and uc.channel = '0' order by rl.maxafterlevel desc");

            // Keyed by server and user. If a key comes back twice, it keeps the last level put.
            Map<IdAndUserIdBean, Integer> baseMap = new ConcurrentHashMap<>();
            while (resultSet.next()) {
                String serverId = resultSet.getString(1);
                String userId = resultSet.getString(2);
                // getInt returns 0 for a SQL NULL level.
                Integer level = resultSet.getInt(3);
                baseMap.put(new IdAndUserIdBean(serverId, userId), level);
            }

            // beforeDay here is the int field again, because the string of the same name is scoped
            // to the if block above, so i runs from 6 down to 0.
            for (int i = beforeDay - 1; i >= 0; i--) {
                String activeDay = DateUtil.getFewDaysAgoString(day, -i);
                ResultSet resultSet1 = bigDataStatement.executeQuery("select distinct uc.serverid,uc.userid from totalusercreate uc , (select distinct serverid,userid from dayuseractive where dt = '" + activeDay + "' and timezone = " + timezone + ") ul where uc.dt = '" + createDay + "' and uc.timezone = " + timezone + " and uc.userid = ul.userid and uc.serverid = ul.serverid and uc.platform = 0 and uc.serverid != 0 and uc.channel = '0'");
                while (resultSet1.next()) {
                    String serverId = resultSet1.getString(1);
                    String userId = resultSet1.getString(2);
                    // Taking out every returning user leaves only those absent on all seven days.
                    // Removing a key that is not present does nothing.
                    baseMap.remove(new IdAndUserIdBean(serverId, userId));
                }
                resultSet1.close();
            }
            Map<IdAndLevelBean, Integer> levelDistributeMap = ComputeUtil.getUserSevenLoss1LevelDistribute(baseMap);

            // timezone is part of the VALUES text, so only day, server id, level and user count
            // are bound.
            mysqlStatement = getMysqlStatement("insert into user_seven_loss_1_level_distribute (day,timezone,serverid,level,user_number) values (?," + timezone + ",?,?,?)");
            // Queued ahead of the inserts, so a rerun for the same creation day and timezone
            // replaces the earlier histogram.
            mysqlStatement.addBatch("delete from user_seven_loss_1_level_distribute where day = '" + createDay + "' and timezone = " + timezone + " and platformid = '0' and channelid = '0' and serverid != '0'");

            Timestamp mysqlDay = new Timestamp(DateUtil.getDay(createDay).getTime());
            for (Map.Entry<IdAndLevelBean, Integer> map : levelDistributeMap.entrySet()) {
                IdAndLevelBean userSevenDayLossLevelBean = map.getKey();
                Integer userNum = map.getValue();

                mysqlStatement.setTimestamp(1, mysqlDay);
                mysqlStatement.setString(2, userSevenDayLossLevelBean.getId());
                // Each row is one (server, level) pair with its user count.
                mysqlStatement.setInt(3, userSevenDayLossLevelBean.getLevel());
                mysqlStatement.setInt(4, userNum);
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }
    }

    private static void requireNumericTimezone(String timezone) {
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("invalid timezone: " + timezone, e);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a first argument that parses as a day.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserSevenLoss1LevelDistribute().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
