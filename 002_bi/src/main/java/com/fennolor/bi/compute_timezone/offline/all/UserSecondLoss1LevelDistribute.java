/*
 * Builds the level distribution of users created on dayBefore who did not return, for one timezone
 * at the all-zero platform, server and channel level. It first maps each cohort user to the
 * highest level seen in rolelogin or rolelevelup events during dayBefore in that timezone. It then
 * drops every user active in dayuseractive on the checked days and hands the remaining map to
 * ComputeUtil to get level-to-count pairs. Those pairs replace the rows for that date in
 * user_second_loss_1_level_distribute. beforeDay sets both the cohort offset and how many
 * following days are checked.
 */
package com.fennolor.bi.compute_timezone.offline.all;

import com.fennolor.bi.base.SQLBase;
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

/**
 * @ClassName: UserSecondLoss1LevelDistribute
 * @Description: 次日流失用户等级分布
 */
public class UserSecondLoss1LevelDistribute extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * With 1, the cohort is the date at offset -1 from day, and only offset 0, day itself, is
     * checked for activity.
     */
    private int beforeDay = 1;

    @Override
    public void selectAndInsertMysql(String day, String dbId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dbId, timezone);
        checkTimezone(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlSmt = null;
        @SuppressWarnings("resource")
        Statement bigStatement = null;
        ResultSet roleLevel = null;

        String dayBefore = DateUtil.getFewDaysAgoString(day, -beforeDay);

        // 获取要查询的数据库数据的起始时间和结束时间，用于时区计算
        long startTime = TimeUtil.strToTimestamp(dayBefore + " 00:00:00", timezone);
        // startTime and endTime bound dayBefore from 00:00:00 to 23:59:59 read in the requested
        // timezone, and are compared against eventtime.
        long endTime = TimeUtil.strToTimestamp(dayBefore + " 23:59:59", timezone);
        // The dt partition range runs from one offset below dayBefore's to one above it, because a
        // local day in a non-zero timezone can have events stored under neighbouring dt values;
        // eventtime then narrows the result to the exact local day.
        String startDay = DateUtil.getFewDaysAgoString(day, -beforeDay - 1);
        String endDay = DateUtil.getFewDaysAgoString(day, -beforeDay + 1);

        try {
            bigStatement = getBigDataStatement(dbId);

            // 查询新增用户当天的最高等级
            String roleLevelSql = "select rl.userid,rl.maxafterlevel " + "from totalusercreate uc,(select userid,max"
                    + "(afterlevel) maxafterlevel from (select distinct userid,rolelevel as afterlevel from rolelogin "
                    + "where dt >= '" + startDay + "' and dt <= '" + endDay + "' " + "and eventtime >= " + startTime +
                    " and eventtime <= " + endTime + " " + "union all select distinct userid,afterlevel from "
                    + "rolelevelup " + "where dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= " +
                    startTime + " and " + "eventtime <= " + endTime + ") aa group by userid ) as rl  " + "where uc"
                    + ".dt = '" + dayBefore + "' and uc.timezone = " + timezone + " and uc.userid = rl.userid " + "and"
                    + " uc.platform = 0 and uc.serverid = 0 and uc.channel = '0' order by rl.maxafterlevel desc";
            // Only cohort users with at least one rolelogin or rolelevelup event in the window
            // come back, so created users with neither never enter the map or the distribution.
            // Both sources are merged with union all and reduced to one maximum level per user.
            roleLevel = bigStatement.executeQuery(roleLevelSql);
            // 初始化新增用户等级集合
            Map<String, Integer> loss1LevelUserCreate = new ConcurrentHashMap<String, Integer>();
            while (roleLevel.next()) {
                // Keyed by user id, so each user holds exactly one level.
                loss1LevelUserCreate.put(roleLevel.getString(1), roleLevel.getInt(2));
            }

            // 筛选真正流失的用户
            for (int i = beforeDay - 1; i >= 0; i--) {
                String day1 = DateUtil.getFewDaysAgoString(day, -i);
                // 登录用户信息
                String loginUserSql = "select distinct a.userid from (select distinct userid from totalusercreate where"
                        + " dt = '" + dayBefore + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 "
                        + "and channel = '0') as a left join " + "(select distinct userid from dayuseractive where dt "
                        + "= '" + day1 + "' " + "and timezone = " + timezone + ") b on a.userid = " + "b.userid where b"
                        + ".userid is not null";
                ResultSet loginUser = bigStatement.executeQuery(loginUserSql);
                while (loginUser.next()) {
                    // 删除活跃用户数据
                    loss1LevelUserCreate.remove(loginUser.getString(1));
                }
                // Each day's result set is closed inside the loop, because only roleLevel is
                // handed to closeAllConnection.
                loginUser.close();
            }

            // Produces the map written below: its keys fill the level column and its values fill
            // user_number.
            Map<Integer, Integer> loss1LevelUserCreateDistribute = ComputeUtil.getUserSevenLoss1LevelDistributeByAll
                    (loss1LevelUserCreate);

            // 计算指标
            String sql = "insert into user_second_loss_1_level_distribute (day,timezone,serverid,channelid,platformid,"
                    + "level,user_number) values (?," + timezone + ",?,?,?,?,?)";
            mysqlSmt = getMysqlStatement(sql);
            // Clears every existing level row for this date, timezone and zero dimensions before
            // the new ones are inserted, so levels missing from this run disappear instead of
            // keeping old counts.
            mysqlSmt.addBatch("delete from user_second_loss_1_level_distribute where day = '" + dayBefore + "' and "
                    + "timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(dayBefore).getTime());
            // One insert per level; an empty distribution leaves only the delete in the batch.
            for (Map.Entry<Integer, Integer> entry : loss1LevelUserCreateDistribute.entrySet()) {
                Integer level = entry.getKey();
                Integer userNum = entry.getValue();
                mysqlSmt.setTimestamp(1, timestamp);
                mysqlSmt.setString(2, "0");
                mysqlSmt.setString(3, "0");
                mysqlSmt.setString(4, "0");
                mysqlSmt.setInt(5, level);
                mysqlSmt.setInt(6, userNum);
                mysqlSmt.addBatch();
            }
            mysqlSmt.executeBatch();
            mysqlSmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            this.closeAllConnection(mysqlSmt, bigStatement, roleLevel);
        }
    }

    /**
     * Rejects a non-numeric timezone before it is spliced into SQL or passed to
     * TimeUtil.strToTimestamp.
     */
    private static void checkTimezone(String timezone) {
        try {
            new BigDecimal(timezone.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid timezone: " + timezone, e);
        }
    }

    /**
     * @param args 0:day; 1:statementId; 2:timezone
     */
    public static void main(String[] args) throws Exception {
        // Does nothing unless given exactly day, database id and timezone, with a day that
        // DateUtil.getDay can parse.
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                UserSecondLoss1LevelDistribute userSecondLoss1LevelDistribute1 = new UserSecondLoss1LevelDistribute();
                userSecondLoss1LevelDistribute1.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
