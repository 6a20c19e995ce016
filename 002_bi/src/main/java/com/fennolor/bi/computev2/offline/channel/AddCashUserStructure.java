/*
 * Breaks one day's payments down per channel by how long the paying user has existed, and writes
 * the buckets to the MySQL table addcash_user_structure. The addcash rows of the day are joined
 * with totalusercreate to find each payer's creation day. The gap between that day and the payment
 * day picks one of six period labels. Each row counts distinct payers and sums cashadd per channel
 * and period, and is inserted with serverid and platformid '0'.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCashUserStructure extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String jobId, String tz) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, jobId, tz);
        PreparedStatement mysqlStatement = null;
        Statement kuduStatement = null;
        ResultSet kuduResultSet = null;
        TimeUtil timeUtil = new TimeUtil();

        try {
            String whereClause = "";
            // In multi-timezone mode the dt range is widened by a day on each side. eventtime then
            // limits the rows to the local day from 00:00:00 to 23:59:59 in tz; otherwise only the
            // day's own partition is read.
            if (is_multi_timezone.equals("true")) {
                String minusOneDay = DateUtil.getFewDaysAgoString(day, -1);
                String plusOneDay = DateUtil.getFewDaysAgoString(day, 1);
                long stTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", tz);
                long edTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", tz);
                whereClause = " a.dt >= '" + minusOneDay + "' and a.dt <= '" + plusOneDay + "'" +
                        " and a.eventtime >= " + stTimestamp + " and a.eventtime <= " + edTimestamp + " ";
            } else {
                whereClause = " a.dt = '" + day + "' ";
            }

            kuduStatement = getBigDataStatement(jobId);
            // Period follows datediff(day, creation day). For example, a gap of 0 gives the
            // same-day bucket, 5 gives 'd1-d6', 45 gives 'd30-d89', and 400 falls to the last
            // bucket.
            String fSql = "select b.channel, " +
                    "case when '" + day + "' = b.dt then '当日' " +
                    "when datediff('" + day + "', b.dt) <= 6 then 'd1-d6'  " +
                    "when datediff('" + day + "', b.dt) <= 29 then 'd7-d29' " +
                    "when datediff('" + day + "', b.dt) <= 89 then 'd30-d89'  " +
                    "when datediff('" + day + "', b.dt) <= 359 then 'd90-d359' " +
                    "else 'd360以上' end as period, count(distinct a.userid), sum(cashadd) from addcash a " +
                    "join totalusercreate b on a.userid = b.userid  where " + whereClause +
                    " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' and b.timezone = " + tz + " and b.platform = 0 and b.channel != '0' and b.serverid = 0 " +
                    " group by channel, period";
            kuduResultSet = kuduStatement.executeQuery(fSql);

            // 执行mysql
            mysqlStatement = getMysqlStatement("insert into addcash_user_structure (day,timezone,serverid,channelid,platformid,period,usercount,paycount) values (?,"+ tz +",?,?,?,?,?,?)");
            // The delete matches exactly the channel-level rows the insert writes for this day and
            // timezone.
            String mysqlDel = "delete from addcash_user_structure where day = '" + day + "' and timezone = " + tz + " and serverid = '0' and channelid != '0' and platformid = '0'";
            mysqlStatement.addBatch(mysqlDel);

            Timestamp daySt = new Timestamp(DateUtil.getDay(day).getTime());
            // Each Kudu row maps straight to one insert: channel, period label, distinct payer
            // count and summed cashadd.
            while (kuduResultSet.next()) {
                mysqlStatement.setTimestamp(1, daySt);
                mysqlStatement.setString(2, "0");
                mysqlStatement.setString(3, kuduResultSet.getString(1));
                mysqlStatement.setString(4,"0");
                mysqlStatement.setString(5,kuduResultSet.getString(2));
                mysqlStatement.setInt(6,kuduResultSet.getInt(3));
                // The sum is read as a long so that large cash totals are not cut to int.
                mysqlStatement.setLong(7,kuduResultSet.getLong(4));
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes the statements and the result set even when the query or batch fails.
            closeAllConnection(mysqlStatement, kuduStatement, kuduResultSet);
        }
    }

    /**
     * Runs only with three arguments (day, job id, timezone) and a day that DateUtil can parse.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new AddCashUserStructure().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
