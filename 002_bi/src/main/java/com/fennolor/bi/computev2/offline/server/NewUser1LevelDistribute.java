/*
 * Distributes users created on day by the highest level they reached that day. It counts distinct
 * users per serverid and level and writes the counts to new_user_1_level_distribute. One big-data
 * query feeds a batch that first deletes the day's server-level rows and then inserts, and the
 * batch is committed together. main runs it for one date.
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
 * 专属计算逻辑
 *
 */
public class NewUser1LevelDistribute extends SQLBase {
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

        // Reads totalusercreate for day with platform 0, channel '0' and nonzero servers, then
        // left joins each user's largest afterlevel from totalrolelevelup for day. A user whose
        // levels reached 3 and 7 counts under 7, and one with no level-up row counts under 0
        // through IFNULL. count(distinct a.userid) absorbs a user with several creation rows on
        // one server, and rows come out highest level first.
        try {
            // 大数据数据库获取数据
            fetchFromBigDataStatement = getBigDataStatement(statementId);
            // 当日新增用户按当日最高等级分布
            resultSet = fetchFromBigDataStatement.executeQuery("select " +
                                                                    "a.serverid,IFNULL(b.level,0),count(distinct a.userid) " +
                                                                "from (select serverid,userid from totalusercreate where dt = '"
                                                                + day + "' and timezone = " + timezone
                                                                    + "  and platform = 0 and serverid != 0 and channel = '0') as a "
                                                                 + "left join (select userid,max(afterlevel) as level from " +
                                                                     "totalrolelevelup  where dt = '" + day
                                                                        + "' and timezone = " + timezone + " group by userid) as b " +
                                                                "on a.userid=b.userid group by a.serverid,b.level order by b.level desc");

            // 数据插入mysql
            putIntoMysqlStatement = getMysqlStatement("insert into new_user_1_level_distribute (" +
                    "day,timezone,serverid,level,user_number) values (?," + timezone + ",?,?,?)");
            // Queued first so executeBatch clears this day's server-level rows for the timezone
            // before inserting, keeping reruns from duplicating them. timezone is spliced in
            // unquoted.
            putIntoMysqlStatement.addBatch("delete from new_user_1_level_distribute where day = '"+ day +"' and timezone = " + timezone +
                    " and channelid = '0' and platformid = '0' and serverid != '0' ");
            Timestamp tt = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                putIntoMysqlStatement.setTimestamp(1, tt);
                putIntoMysqlStatement.setString(2, resultSet.getString(1));
                // A null level is written as 0, the same default the query's IFNULL produces.
                Object level = resultSet.getObject(2);
                putIntoMysqlStatement.setInt(3, level == null ? 0 : (int)level);
                putIntoMysqlStatement.setInt(4, resultSet.getInt(3));
                putIntoMysqlStatement.addBatch();
            }
            // The delete and inserts are executed together and committed on the MySQL connection.
            putIntoMysqlStatement.executeBatch();
            putIntoMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // close all connection
            closeAllConnection(putIntoMysqlStatement, fetchFromBigDataStatement, resultSet);
        }
    }

    /**
     * Runs only with exactly three arguments and a first argument that DateUtil.getDay parses.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            NewUser1LevelDistribute newUser1LevelDistribute = new NewUser1LevelDistribute();
            newUser1LevelDistribute.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
