/*
 * For users created on day, writes two counts per tagvalue and serverid to new_user_addcash_user.
 * The first is how many of them paid on that server during day. The second is how many paid there
 * and have their earliest creation record on day, on that same server. Subquery a produces the
 * first count and subquery b the second; a left join on serverid and tagvalue with ifnull turns a
 * missing b count into 0. The day's server-level rows are then deleted and reinserted in one
 * committed batch.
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
public class NewUserAddCashUser extends SQLBase {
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

            // Two forms of the same window are needed because subquery a reads addcash under the
            // alias ac, while subquery b reads it unaliased.
            String timeCondition1 = "";
            String timeCondition2 = "";
            // In multi-timezone mode both conditions span dt from preDay to afterDay and bound
            // eventtime to day's local 00:00:00 to 23:59:59. Otherwise both fix dt = day.
            if (is_multi_timezone.equals("true")) {
                String preDay = DateUtil.getFewDaysAgoString(day, -1);
                String afterDay = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timeCondition1 = " ac.dt >= '" + preDay + "' and ac.dt <= '" + afterDay + "' and ac.eventtime >= " + startTime
                        + " and ac.eventtime <= " + endTime + " ";
                timeCondition2 = " dt >= '" + preDay + "' and dt <= '" + afterDay + "' and eventtime >= " + startTime
                        + " and eventtime <= " + endTime + " ";
            } else {
                timeCondition1 = " ac.dt = '" + day + "' ";
                timeCondition2 = " dt = '" + day + "' ";
            }
            // 大数据数据库获取数据
            fetchFromBigDataStatement = getBigDataStatement(statementId);
            String sql = "select a.tagvalue,a.serverid, a.usernum, ifnull(b.rollusernum,0) from ("
                            + "select uc.tagvalue,ac.serverid,count(distinct ac.userid) as usernum "
                            + "from addcash ac ,  ("
                            + "select tagvalue,serverid,userid from totalusercreate where dt = '" + day
                                + "' and timezone =" + timezone + " and platform = 0 and serverid != 0 and channel = '0') uc "
                            + "where ac.cashadd > 0 and uc.userid = ac.userid "
                                + "and uc.serverid = ac.serverid and " + timeCondition1 + " "
                                + "group by uc.tagvalue,ac.serverid) a "
                            + "left join "
                            + "(select c.tagvalue,a.serverid,count(distinct a.userid) as rollusernum "
                            + "from (select distinct userid, serverid from addcash where " + timeCondition2 + ") a inner join "
                            + "(select distinct userid,tagvalue,serverid from "
                                + "(select userid,tagvalue, "
                                    + "first_value(serverid) over (partition by userid order by logtime) as serverid, "
                                    + "first_value(dt) over (partition by userid order by logtime) as createday "
                                    + "from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + day
                                    + "' and timezone =" + timezone + " and platform = 0 and serverid != 0 and channel = '0')a "
                                    + "where createday='" + day + "')c "
                                    + "on a.userid = c.userid and a.serverid = c.serverid group by c.tagvalue, a.serverid)b "
                            + "on a.serverid = b.serverid and a.tagvalue = b.tagvalue";
            // In b, first_value over each user's rows ordered by logtime, scanned from mOpenDate
            // through day, picks the server and dt of that user's earliest creation; only users
            // whose earliest dt equals day remain. For example, a user first created on server 1
            // earlier and again on server 2 on day, who pays on server 2, counts in a for server 2
            // but not in b. Groups found in b but absent from a are dropped by the left join.
            resultSet = fetchFromBigDataStatement.executeQuery(sql);

            // 数据插入mysql
            putIntoMysqlStatement = getMysqlStatement("insert into new_user_addcash_user (" +
                    "day,timezone,tagvalue,serverid,new_user_addcash_user,distinct_new_user_addcash_user) values (?," + timezone + ",?,?,?,?)");
            // Runs before the inserts, so a rerun for this day and timezone replaces its
            // server-level rows instead of duplicating them. timezone is concatenated unquoted.
            putIntoMysqlStatement.addBatch("delete from new_user_addcash_user where day = '"+ day +"' and timezone = " + timezone +
                    " and channelid = '0' and platformid = '0' and serverid != '0' ");

            Timestamp tt = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                putIntoMysqlStatement.setTimestamp(1, tt);
                putIntoMysqlStatement.setString(2, resultSet.getString(1));
                putIntoMysqlStatement.setString(3, resultSet.getString(2));
                // The third result column, a's payer count, fills new_user_addcash_user. The
                // fourth, b's count or 0, fills distinct_new_user_addcash_user.
                putIntoMysqlStatement.setInt(4, resultSet.getInt(3));
                putIntoMysqlStatement.setInt(5, resultSet.getInt(4));
                putIntoMysqlStatement.addBatch();
            }
            // The delete and all inserts execute in one batch and are committed on the MySQL
            // connection.
            putIntoMysqlStatement.executeBatch();
            putIntoMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // close all connection
            closeAllConnection(putIntoMysqlStatement, fetchFromBigDataStatement, resultSet);
        }

    }

    /**
     * Does nothing unless given exactly three arguments whose first parses as a date.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            NewUserAddCashUser newUserAddCashUser = new NewUserAddCashUser();
            newUserAddCashUser.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
