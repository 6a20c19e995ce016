/*
 * Totals payments of ad-attributed roles for one log date and time zone, grouped by registration
 * day and ad fields. Each user's cashadd is summed and distinct logid counted within logDate's
 * local day, then joined to the role tables AdvNewUser fills. In tracker mode the result
 * overwrites a Hive partition of ad_adv_totalpay_tracker. Otherwise it is read back and sent to
 * the MySQL table ad_adv_totalpay in one batch, followed by a commit on that connection.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @PackName: com.fennolor.bi.compute_timezone.offline.advertise
 * @ClassName: AdvTotalPay
 * @Description: 广告总收入
 **/
public class AdvTotalPay extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String logDate, String bigDataConnection, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", logDate, bigDataConnection, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet rsBigData = null;

        // Same window as the re-attribution job: dt partitions at offsets -1 and +1 are scanned,
        // and eventtime from 00:00:00 to 23:59:59 of logDate in timeZone, both ends inclusive,
        // picks the local day.
        String minDay = DateUtil.getFewDaysAgoString(logDate, -1);
        String maxDay = DateUtil.getFewDaysAgoString(logDate, 1);
        long start = TimeUtil.strToTimestamp(logDate + " 00:00:00", timeZone);
        long end = TimeUtil.strToTimestamp(logDate + " 23:59:59", timeZone);

        try {
            if (tracker.equals("true")) {
                //按注册日和服务器id聚合
                bigDataStatement = getBigDataStatement(bigDataConnection);
                // Joins ad_adv_totalusercreate partitions from mOpenDate to logDate, each
                // partition's dt becoming createdate. Totals group by createdate, platform,
                // country, tracker and serverid, with a null platform written as ''.
                bigDataStatement.execute("insert overwrite table ad_adv_totalpay_tracker partition(dt = '" + logDate + "', timezone = " + timeZone + ")" +
                        " select createdate, " +
                        "ifnull(cast(platform as string),'') platform, " +
                        "country, tracker, " +
                        "sum(tp) as totalpay, " +
                        "sum(nums) as nums,serverid, '', '', '', '', '' " +
                        "from (" +
                        "select userid, sum(cashadd) as tp, count(distinct logid) as nums from addcash " +
                        "where dt >= '" + minDay + "' and dt <= '" + maxDay + "'" + " and eventtime >= " + start + " and eventtime <= " + end + " group by userid " +
                        ") a " +
                        "inner join (select distinct dt as createdate, platform, country, tracker, userid ,serverid from ad_adv_totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + logDate + "' and timezone = " + timeZone + ")b on b.userid = a.userid " +
                        "group by createdate, platform, country, tracker,serverid");
            } else {
                //回灌
                bigDataStatement = getBigDataStatement(bigDataConnection);
                // Reads only the logDate partition of bi_ad_adv_totalusercreate, which AdvNewUser
                // builds to include roles of all earlier days. The column order here fixes the
                // result indexes used below: paydate, createday, platform, country, four ad names,
                // tp, nums.
                rsBigData = bigDataStatement.executeQuery("select '" + logDate + "' as paydate, " +
                        "createday, " +
                        "ifnull(cast(platform as string),'') platform, " +
                        "country, networkname, campaignname, adgroup, creativename, " +
                        "sum(tp) as tp, " +
                        "sum(nums) as nums from (" +
                        "select userid, sum(cashadd) as tp, count(distinct logid) as nums from addcash " +
                        "where dt >= '" + minDay + "' and dt <= '" + maxDay + "'" + " and eventtime >= " + start + " and eventtime <= " + end + " group by userid) a " +
                        "inner join (select distinct createday, platform, country, networkname, campaignname, adgroup, creativename, userid from bi_ad_adv_totalusercreate where dt = '" + logDate + "' and timezone = " + timeZone + ")b on b.userid = a.userid " +
                        "group by createday, platform, country, networkname, campaignname, adgroup, creativename");

                // timeZone is written into the SQL text as the third column, so the ten
                // placeholders take result columns 1 to 10 in order.
                mysqlStatement = getMysqlStatement("insert into ad_adv_totalpay values (?,?," + timeZone + ",?,?,?,?,?,?,?,?)");
                //回灌数据删除上一次的记录
                mysqlStatement.addBatch("delete from ad_adv_totalpay where logdate = '" + logDate + "' and timezone = " + timeZone);
                // Each result row becomes one batched insert: columns 5 to 8 pass through
                // StringUtil.filterEmoji, and tp and nums are read as int.
                while (rsBigData.next()) {
                    mysqlStatement.setString(1, rsBigData.getString(1));
                    mysqlStatement.setString(2, rsBigData.getString(2));
                    mysqlStatement.setString(3, rsBigData.getString(3));
                    mysqlStatement.setString(4, rsBigData.getString(4));
                    mysqlStatement.setString(5, StringUtil.filterEmoji(rsBigData.getString(5), null));
                    mysqlStatement.setString(6, StringUtil.filterEmoji(rsBigData.getString(6), null));
                    mysqlStatement.setString(7, StringUtil.filterEmoji(rsBigData.getString(7), null));
                    mysqlStatement.setString(8, StringUtil.filterEmoji(rsBigData.getString(8), null));
                    mysqlStatement.setInt(9, rsBigData.getInt(9));
                    mysqlStatement.setInt(10, rsBigData.getInt(10));
                    mysqlStatement.addBatch();
                }

                // The queued delete and all inserts go in one executeBatch call, and the commit
                // follows only after it returns.
                mysqlStatement.executeBatch();
                mysqlStatement.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes all three resources even when a query or the batch throws; in tracker mode
            // mysqlStatement and rsBigData are still null here.
            closeAllConnection(mysqlStatement, bigDataStatement, rsBigData);
        }
    }

    /**
     * Entry point with logDate, connection id and time zone; it does nothing unless there are
     * exactly three arguments and DateUtil.getDay accepts the date.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvTotalPay().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
