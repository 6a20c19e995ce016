/*
 * Splits one day's payments by how long each paying user has existed, and writes per-platform user
 * counts and payment sums per age bucket to addcash_user_structure. One big-data query joins the
 * day's addcash rows to each user's platform-level creation row in totalusercreate. It buckets by
 * days since creation and aggregates. Each result row is then bound into a MySQL batch behind a
 * delete of the day's platform-level rows, and committed.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * @Description: 累计充值结构
 * to_mysql: addcash_user_structure
 */
public class AddCashUserStructure extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet1= null;

        try {
            String rangeSql = "";
            // Multi-timezone mode scans dt partitions from day-1 through day+1 and bounds
            // a.eventtime to the local start and end of day. Otherwise only the dt = day partition
            // is read.
            if(is_multi_timezone.equals("true")) {
                String lastday = DateUtil.getFewDaysAgoString(day, -1);
                String nextday = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                rangeSql = " a.dt >= '" + lastday + "' and a.dt <= '" + nextday + "' and a.eventtime >= " + startTime + " and a.eventtime <= " + endTime + " ";
            }
            else {
                rangeSql = " a.dt = '" + day + "' ";
            }

            bigDataStatement = getBigDataStatement(statementId);
            // The CASE takes its first matching branch, so the bounds are cumulative. Creation on
            // day is '当日', and datediff values of 1–6, 7–29, 30–89 and 90–359 map to their ranges.
            // For example, a user created 45 days before day gets 'd30-d89'. The b filters keep
            // only platform-level creation rows in this timezone, dated from the open date through
            // day.
            bigDataResultSet1 = bigDataStatement.executeQuery("select b.platform, case when '" + day + "' = b.dt then '当日' when datediff('" + day +
                    "', b.dt) <= 6 then 'd1-d6' " +
                    " when datediff('" + day + "', b.dt) <= 29 then 'd7-d29' when datediff('" + day +
                    "', b.dt) <= 89 then 'd30-d89' " +
                    " when datediff('" + day + "', b.dt) <= 359 then 'd90-d359' else 'd360以上' end as period, count(distinct a.userid), sum(cashadd) " +
                    "from addcash a join totalusercreate b on a.userid = b.userid " +
                    " where " + rangeSql +
                    " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "'" +
                    " and b.timezone = " + timezone + " and b.platform != 0 and b.channel = '0' and b.serverid = 0 group by b.platform, period");

            // serverid and channelid are bound as "0" per row, and platformid and period come from
            // the query.
            mysqlStatement = getMysqlStatement("insert into addcash_user_structure (day,timezone,serverid,channelid,platformid,period,usercount,paycount) " +
                    "values (?," + timezone + ",?,?,?,?,?,?)");
            // Queued ahead of the inserts so that a rerun for this day replaces the platform-level
            // rows.
            mysqlStatement.addBatch("delete from addcash_user_structure where day = '" + day + "' and timezone = "
                    + timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");
            Timestamp processTime = new java.sql.Timestamp(DateUtil.getDay(day).getTime());

            // The result rows map straight to inserts: platform, period, distinct payers, and the
            // summed cashadd read as a long.
            while (bigDataResultSet1.next()) {
                mysqlStatement.setTimestamp(1, processTime);
                mysqlStatement.setString(2, "0");
                mysqlStatement.setString(3, "0");
                mysqlStatement.setString(4, bigDataResultSet1.getString(1));
                mysqlStatement.setString(5, bigDataResultSet1.getString(2));
                mysqlStatement.setInt(6, bigDataResultSet1.getInt(3));
                mysqlStatement.setLong(7, bigDataResultSet1.getLong(4));
                mysqlStatement.addBatch();
            }

            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // 关闭所有连接对象
            closeAllConnection(mysqlStatement, bigDataStatement, bigDataResultSet1);
        }
    }

    public static void main(String[] args) throws Exception {
        // This runs only when exactly three args are given and the first is a parseable day.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null)
            new AddCashUserStructure().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
