/*
 * Counts, for each hour of the given day and each platform, the distinct users in the new-user
 * table for one timezone, and writes the counts to a MySQL hourly table. Only rows with a platform
 * other than 0, server 0 and channel '0' are counted. The big-data query groups rows by the
 * date-and-hour prefix of logtime, and RealTimeComputeUtil folds the rows into a map keyed by hour
 * and platform id. A delete and then one insert per map entry are sent as one batch, and the batch
 * is committed. All three statement objects are closed in the finally block, whether or not a step
 * fails.
 */
package com.fennolor.bi.compute_timezone.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算客户端按小时统计的新增用户
 *
 */
public class RealTimeNewUserByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The offset is spliced into the SQL text, so it is reduced to a plain number first.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
        TimeUtil time = new TimeUtil();
        PreparedStatement statement = null;
        Statement bdStatement = null;
        ResultSet bdResultSet = null;

        DateUtil.getFewDaysAgoString(day, -1);

        try {
            bdStatement = getBigDataStatement(statementId);
            // Characters 1 to 13 of a 'yyyy-MM-dd HH:mm:ss' logtime are 'yyyy-MM-dd HH', so each
            // group is one hour of one platform, and count(distinct userid) counts a user once
            // within it.
            bdResultSet = bdStatement.executeQuery(
                "select substring(logtime,1,13), platform, count(distinct userid) from totalusercreate " +
                "where dt = '" + day + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0' " +
                "group by substring(logtime,1,13),platform"
            );

            // 将对应信息放到各自的集合中准备批量插入
            Map<HourAndIdBean, Integer> newUserMap = RealTimeComputeUtil.getNewUserMapByHour(bdResultSet, day);

            // 信息分块批量插入数据库
            statement = getMysqlStatement("insert into realtime_new_user_by_hour (day,timezone,hour,serverid,channelid,platformid,new_user) values (?," + timezone + ",?,'0','0',?,?)");
            // The delete is queued before the inserts, so the day's platform rows of this timezone are fully
            // replaced on each run.
            statement.addBatch("delete from realtime_new_user_by_hour where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");
            // Every inserted row shares this single day value, built once from the parsed day.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<HourAndIdBean, Integer> E : newUserMap.entrySet()) {
                HourAndIdBean hi = E.getKey();
                Integer newUser = E.getValue();
                // The four placeholders are, in order, day, hour, platformid and new_user;
                // timezone, serverid and channelid are written into the SQL text.
                statement.setTimestamp(1, timestamp);
                statement.setInt(2, hi.getHour());
                statement.setString(3, hi.getId());
                statement.setInt(4, newUser);
                statement.addBatch();
            }
            // The batch runs the queued delete first and then the inserts, in the order they were
            // added, and only then is commit called on the statement's connection.
            statement.executeBatch();
            statement.getConnection().commit();

            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(statement, bdStatement, bdResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // main needs exactly three arguments, in the order day, statement id and timezone, and it
        // does nothing when the count is wrong or the day does not parse.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            // 检查参数，错误就return。
            return;
        }

        new RealTimeNewUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);

    }

}
