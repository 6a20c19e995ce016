/*
 * Counts distinct new users per tagvalue and serverid from the totalusercreate partition for day,
 * limited to platform 0, channel '0' and nonzero servers. The counts are written to new_user.
 * Deleting the day's rows and inserting the counts share one batch that is committed at the end.
 * main runs it for one date.
 */
package com.fennolor.bi.computev2.offline.server;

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
 * 必须配合数据源使用
 * 按天删除mysql数据，并向mysql表中写入大数据数据库查询结果
 *
 */
public class NewUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 按天根据数据源完成数据插入实现
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement putIntoMysqlStatement = null;
        Statement fetchFromBigDataStatement = null;
        ResultSet resultSet = null;
        try {
            // 大数据数据库获取数据
            fetchFromBigDataStatement = getBigDataStatement(statementId);
            // Unlike the windowed jobs, there is no multi-timezone window here: rows are chosen by
            // dt = day together with the timezone column.
            String sql = "select tagvalue,serverid,count(distinct userid) from totalusercreate where " +
                    "dt = '" + day + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0' group by tagvalue,serverid";
            resultSet = fetchFromBigDataStatement.executeQuery(sql);

            // 数据插入mysql
            putIntoMysqlStatement = getMysqlStatement("insert into new_user (" +
                    "day,timezone,tagvalue,serverid,new_user) values (?," + timezone + ",?,?,?)");
            // Runs before the inserts, so a rerun for the same day and timezone replaces rows
            // rather than duplicating them. timezone is concatenated unquoted.
            putIntoMysqlStatement.addBatch("delete from new_user where day = '"+ day +"' and timezone = " + timezone +
                    " and channelid = '0' and platformid = '0' and serverid != '0' ");
            Timestamp tt = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                putIntoMysqlStatement.setTimestamp(1, tt);
                putIntoMysqlStatement.setString(2, resultSet.getString(1));
                // tagvalue and serverid are both copied as strings; only the user count is bound
                // as an int.
                putIntoMysqlStatement.setString(3, resultSet.getString(2));
                putIntoMysqlStatement.setInt(4, resultSet.getInt(3));
                putIntoMysqlStatement.addBatch();
            }
            // The delete and inserts go out together and are committed on the MySQL connection.
            putIntoMysqlStatement.executeBatch();
            putIntoMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // close all connection
            closeAllConnection(putIntoMysqlStatement, fetchFromBigDataStatement, resultSet);
        }

    }

    /**
     * Needs exactly three arguments and a parseable date; otherwise nothing runs.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            NewUser newUser = new NewUser();
            newUser.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
