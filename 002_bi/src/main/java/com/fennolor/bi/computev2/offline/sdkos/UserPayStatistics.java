/*
 * Computes, for one day, each project's payment totals: in-app amount, third-party amount,
 * distinct payers for each, iOS and Android in-app amounts, and order counts from ordervalidate
 * and webordercallback. Eight Hive subqueries, a to h, are chained by full outer joins into one
 * row per project. That row is written into sdk_user_pay after a batched delete of the same day,
 * then committed. main runs the job for a parseable day and a package name.
 */
package com.fennolor.bi.computev2.offline.sdkos;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no fields of its own; the only state it uses is what the inherited statement helpers return.
 */
public class UserPayStatistics extends SQLBase {

    //日志
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String packageName) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, packageName);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatementMysql = null;
        Statement statementHive = null;
        ResultSet resultSet = null;

        try {
            statementHive = getBigDataStatement(packageName);
            //mysql执行
            preparedStatementMysql = getMysqlStatement("insert into sdk_user_pay (day,projectid,inapp_pay,th_pay,pay_user,th_pay_user,apple_pay,google_pay,inapp_count,th_count) values (?,?,?,?,?,?,?,?,?,?)");
            // Queued before the inserts, so executeBatch replaces the day's rows instead of
            // appending to them.
            preparedStatementMysql.addBatch("delete from sdk_user_pay where day = '" + day + "' ");

            // hive sql(查询每个项目的充值金额, 充值人数, 充值次数)
            StringBuilder str = new StringBuilder();
            str.append("SELECT ");
            // count0 to count7 line up with a to h and with insert columns inapp_pay through
            // th_count. max per projectid merges the several rows that the join chain can produce
            // for one project.
            str.append(" projectid, max( count0 ), max( count1 ), max( count2 ), max( count3 ), max( count4 ), max( count5 ), max( count6 ), max( count7 ) ");
            str.append(" FROM ( SELECT ");
            str.append("COALESCE ");
            // The coalesce lists all eight aliases, so a project that exists in only one subquery
            // still gets an id. nvl sets the other counts to 0.
            str.append("( a.projectid, b.projectid, c.projectid, d.projectid, e.projectid, f.projectid, g.projectid, h.projectid ) projectid, nvl ( a.count, 0 ) count0, ");
            str.append(" nvl ( b.count, 0 ) count1, ");
            str.append("nvl ( c.count, 0 ) count2, ");
            str.append("nvl ( d.count, 0 ) count3, ");
            str.append("nvl ( e.count, 0 ) count4, ");
            str.append("nvl ( f.count, 0 ) count5, ");
            str.append("nvl ( g.count, 0 ) count6, ");
            str.append("nvl ( h.count, 0 ) count7 ");
            str.append(" FROM ");
            // Subquery a, inapp_pay: the sum of dbprice over all ordervalidate rows, divided by
            // 100. For example, a sum of 12345 becomes 123.45.
            str.append("( SELECT projectid, sum( dbprice ) / 100 AS count FROM ordervalidate WHERE dt = '" + day + "' " +  " GROUP BY projectid ) AS a ");
            // Subquery b, th_pay: rawamount from webordercallback, scaled the same way. Each later
            // subquery joins on the alias just before it, not on a.
            str.append(" FULL OUTER JOIN ( SELECT projectid, sum( rawamount ) / 100 AS count FROM webordercallback WHERE dt = '" + day + "' " + " GROUP BY projectid ) AS b ON a.projectid = b.projectid ");
            // Subqueries c and d, pay_user and th_pay_user, count each playerid once per project,
            // however many orders it placed.
            str.append(" FULL OUTER JOIN ( SELECT projectid, count( DISTINCT playerid ) AS count FROM ordervalidate WHERE dt = '" + day + "' " + " GROUP BY projectid ) AS c ON b.projectid = c.projectid ");
            str.append(" FULL OUTER JOIN ( SELECT projectid, count( DISTINCT playerid ) AS count FROM webordercallback WHERE dt = '" + day + "' " +  " GROUP BY projectid ) AS d ON c.projectid = d.projectid ");
            // Subqueries e and f split ordervalidate amounts by paychannel, ios and android. Rows
            // with any other channel are counted in a but in neither e nor f.
            str.append(" FULL OUTER JOIN ( SELECT projectid, sum( dbprice ) / 100 AS count FROM ordervalidate WHERE dt = '" + day + "' " + "AND paychannel = 'ios' " + "GROUP BY projectid ) AS e ON d.projectid = e.projectid ");
            str.append(" FULL OUTER JOIN ( SELECT projectid, sum( dbprice ) / 100 AS count FROM ordervalidate WHERE dt = '" + day + "' " + "AND paychannel = 'android' " + "GROUP BY projectid ) AS f ON e.projectid = f.projectid ");
            // Subqueries g and h, inapp_count and th_count, count rows through logtime. A row
            // whose logtime is null is not counted.
            str.append(" FULL OUTER JOIN ( SELECT projectid, count( logtime ) AS count FROM ordervalidate WHERE dt = '" + day + "' " + "GROUP BY projectid ) AS g ON f.projectid = g.projectid ");
            str.append(" FULL OUTER JOIN ( SELECT projectid, count( logtime ) AS count FROM webordercallback WHERE dt = '" + day + "' " + "GROUP BY projectid ) AS h ON g.projectid = h.projectid ");
            str.append(" ) a ");
            str.append(" GROUP BY projectid;");

            resultSet = statementHive.executeQuery(str.toString());
            // With no result rows only the delete runs, leaving the day empty.
            while (resultSet.next()) {
                preparedStatementMysql.setString(1, day);
                preparedStatementMysql.setInt(2, resultSet.getInt(1));
                // Amount columns are read and written as doubles so the cents kept by the division
                // by 100 survive. Player and order counts use ints.
                preparedStatementMysql.setDouble(3, resultSet.getDouble(2));
                preparedStatementMysql.setDouble(4, resultSet.getDouble(3));
                preparedStatementMysql.setInt(5, resultSet.getInt(4));
                preparedStatementMysql.setInt(6, resultSet.getInt(5));
                preparedStatementMysql.setDouble(7, resultSet.getDouble(6));
                preparedStatementMysql.setDouble(8, resultSet.getDouble(7));
                preparedStatementMysql.setInt(9, resultSet.getInt(8));
                preparedStatementMysql.setInt(10, resultSet.getInt(9));
                preparedStatementMysql.addBatch();
            }
            // Runs the delete and then every queued insert.
            preparedStatementMysql.executeBatch();
            preparedStatementMysql.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatementMysql, statementHive, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly two arguments and a day that DateUtil.getDay can parse; otherwise it
        // silently does nothing.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            UserPayStatistics userPayStatistics = new UserPayStatistics();
            userPayStatistics.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
