/*
 * Aggregates one day's currency spending for one timezone per server, currency type, reason and
 * item parameter, across all role levels. For each group it computes the sum of changes, the log
 * count and the number of distinct roles, and writes them to mall_statistics_all.
 * selectAndInsertMysql chooses a time filter and queries the big-data store. It then copies every
 * result row into a MySQL batch that begins with a delete of the same day and timezone, and
 * executes and commits that batch. main forwards day, statement id and timezone.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按服务器、货币类型、原因以及商品参数统计当日货币消耗总和、次数以及角色数
 */
public class MallStatisticsAll extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPs = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            String timeSql = "";
            // In multi-timezone mode, dt partitions at offsets -1 and +1 around day are included,
            // and eventtime, converted from 00:00:00 and 23:59:59 in the timezone, trims them to
            // the local day. Otherwise only partition day is used.
            if (is_multi_timezone.equals("true")) {
                String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
                String dayAfter = DateUtil.getFewDaysAgoString(day, 1);
                long eventtime_start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long eventtime_end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timeSql = " dt >= '" + dayBefore + "' and dt <= '" + dayAfter + "' and eventtime >= " + eventtime_start + " and eventtime <= " + eventtime_end + " ";
            } else {
                timeSql = " dt = '" + day + "' ";
            }
            statement = getBigDataStatement(statementId);
            // Only spending rows (changenum < 0) with a non-empty param are grouped. No level band
            // is computed, so each group spans every role level.
            rs = statement.executeQuery("select serverid,currencytype,reason,param,sum(changenum),count(logid),count(distinct roleid) from currency where " + timeSql + " and changenum < 0 and param !='' group by serverid,currencytype,reason,param");
            mysqlPs = getMysqlStatement("insert into mall_statistics_all (day,timezone,serverid,currencytype,reason,param,sumchangenum,times,rolenum) values (?," + timezone + ",?,?,?,?,?,?,?)");
            // Runs first in the batch, so a rerun for this day and timezone removes the earlier
            // non-zero-server rows before the new ones are added.
            mysqlPs.addBatch("delete from mall_statistics_all where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + timezone + "");
            // One Timestamp for the day is shared by all inserted rows.
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                mysqlPs.setTimestamp(1, ts);
                // Mapping: serverid as text, currencytype and reason as ints, param and the sum as
                // longs, then the log count and the distinct role count.
                mysqlPs.setString(2, rs.getString(1));
                mysqlPs.setInt(3, rs.getInt(2));
                mysqlPs.setInt(4, rs.getInt(3));
                mysqlPs.setLong(5, rs.getLong(4));
                mysqlPs.setLong(6, rs.getLong(5));
                mysqlPs.setInt(7, rs.getInt(6));
                mysqlPs.setInt(8, rs.getInt(7));
                mysqlPs.addBatch();
            }

            // Commits through the insert statement's connection. If anything earlier throws, the
            // commit is skipped and finally still closes the resources.
            mysqlPs.executeBatch();
            Connection connection = mysqlPs.getConnection();
            connection.commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPs, statement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new MallStatisticsAll().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
