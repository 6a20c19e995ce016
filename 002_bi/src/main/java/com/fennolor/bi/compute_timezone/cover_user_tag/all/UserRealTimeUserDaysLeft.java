/*
 * For each creation day among the 29 days before the given day and each tag value, counts the
 * users created then and how many of them were active on the given day. Both counts and their
 * ratio are stored in MySQL. One query builds both sides: creations grouped by day and tag,
 * left-joined with the subset that appears in that day's activity table. Rows stream from the
 * result set straight into a batch that first deletes the given day's rows for the timezone.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户多日留存 标签统计 天 拉取hive数据到mysql
 */
public class UserRealTimeUserDaysLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String gameKey, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, gameKey, timezone);
        // The results are ignored; these calls only throw on a bad day or non-integer timezone
        // before the values are spliced into SQL.
        LocalDate.parse(dt);
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        //留存率 = 各创号日创号用户中当天登录的用户数 / 该创号日创号用户数
        String lastDay = DateUtil.getFewDaysAgoString(dt, -1);//昨天日期
        // Covers the 29 creation days from 29 days before to yesterday, so each run writes one
        // retention row per creation day and tag.
        String startDay = DateUtil.getFewDaysAgoString(dt, -29);//29天前日期
        try {
            statement = getBigDataStatement(gameKey);
            // The left join plus ifnull keeps creation groups with nobody active on dt, writing 0
            // logins instead of dropping the group. Both sides filter platform, server and channel
            // 0, so each active count is a subset of its creation count. Users created on dt
            // itself are outside the range.
            resultSet = statement.executeQuery("SELECT a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0) " +
                    "FROM" +
                    "(SELECT dt AS createday, tagvalue, count(DISTINCT userid) AS newuser " +
                    "FROM tagtotalusercreate " +
                    "WHERE dt >= '" + startDay + "' AND dt <= '" + lastDay + "' and timezone = " + timezone + " AND platform = 0 AND serverid = 0 AND channel = '0' " +
                    "GROUP BY createday, tagvalue)a " +
                    "LEFT JOIN" +
                    "(SELECT a.mindt, a.tagvalue, count(DISTINCT a.userid) leftuser " +
                    "FROM" +
                    "(SELECT DISTINCT dt AS mindt,userid,tagvalue " +
                    "FROM tagtotalusercreate " +
                    "WHERE dt >= '" + startDay + "' AND dt <= '" + lastDay + "' and timezone = " + timezone + " AND serverid =0 AND channel ='0' AND platform =0) a " +
                    "INNER JOIN" +
                    "(SELECT DISTINCT userid FROM dayuseractive WHERE dt='" + dt + "' and timezone = " + timezone + ") b " +
                    "ON a.userid=b.userid " +
                    "GROUP BY a.mindt, a.tagvalue)b " +
                    "ON a.createday = b.mindt AND a.tagvalue= b.tagvalue");
            // day is the run day while createday varies, so one run writes up to 29 rows per tag
            // value, all under the same day.
            String mysqlSql = "insert into realtime_user_days_left(day,timezone,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left) values (?," + timezone + ",?,?,?,?,?,?,?,?)";
            mysqlStatement = getMysqlStatement(mysqlSql);
            String deleteCurrentDay = "delete from realtime_user_days_left where day = '" + dt + "' and timezone = " + timezone + " and platformid = '0' and channelid = '0' and serverid = '0'";
            // The delete is keyed on the run day, so a rerun replaces that whole set of creation
            // days at once.
            mysqlStatement.addBatch(deleteCurrentDay);
            Timestamp timestampDt = new Timestamp(DateUtil.getDay(dt).getTime());
            while (resultSet.next()) {
                // Columns 3 and 4 are the creation count and the active count (0 when the left
                // join found nothing).
                Integer userCreateNum = resultSet.getInt(3);
                Integer loginUserNum = resultSet.getInt(4);
                mysqlStatement.setTimestamp(1, timestampDt);
                mysqlStatement.setString(2, "0");
                mysqlStatement.setString(3, "0");
                mysqlStatement.setString(4, "0");
                mysqlStatement.setString(5, resultSet.getString(1));//创号日期
                mysqlStatement.setString(6, resultSet.getString(2));//标签值
                mysqlStatement.setInt(7, userCreateNum);
                mysqlStatement.setInt(8, loginUserNum);
                // The rate divides active users by created users and is passed through
                // retainFourDecimal before binding; for example, 30 active out of 120 created
                // gives 0.25.
                mysqlStatement.setFloat(9, ComputeUtil.retainFourDecimal(loginUserNum.floatValue() / userCreateNum.floatValue()));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // commit throws in JDBC auto-commit mode, so the connection must have auto-commit off;
            // the delete and all inserts are applied together.
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes both statements and the result set whether or not an exception occurred.
            closeAllConnection(mysqlStatement, statement, resultSet);
        }
    }


    public static void main(String[] args) throws Exception {
        // Arguments are day, game key and timezone; any other count or an unparsable day does
        // nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            UserRealTimeUserDaysLeft sql = new UserRealTimeUserDaysLeft();
            sql.selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }
}
