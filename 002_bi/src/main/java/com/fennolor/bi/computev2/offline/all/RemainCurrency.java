/*
 * Computes end-of-day currency holdings for day from rolelogin and rolelogout records. For each
 * role it takes the bindamount on its latest record and sums them as currency type 2. For each
 * serverid and userid pair it takes valueamount on the latest record and sums those as type 3.
 * Both totals are added to one batch for remain_currency behind a delete for the day and timezone,
 * then executed and committed together.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemainCurrency extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStmt = null;
        Statement vSchemaStatement = null;
        ResultSet feibangRst = null;
        ResultSet amountRst = null;


        try {
            String sql2 = "";
            String sql1 = "";
            if (is_multi_timezone.equals("true")) { //需要计算不同时区时
                String dayDel = DateUtil.getFewDaysAgoString(day, -1);
                String dayAddOne = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // In multi-timezone mode eventtime stands in as logtime, so the latest-record
                // ordering below uses eventtime.
                sql2 += " eventtime as logtime ";
                sql1 += " dt >= '" + dayDel + "' and dt <= '" + dayAddOne + "' " +
                    "and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else { //不需要计算不同时区
                // Single-timezone mode orders records by their own logtime column.
                sql2 += " logtime ";
                sql1 += " dt = '" + day + "' ";
            }


            //RemainCurrency
            String inserSql = "insert into remain_currency (day,timezone,currencytype,remain) values (?," + timezone + ",?,?)";
            mysqlStmt = getMysqlStatement(inserSql);
            mysqlStmt.addBatch("delete from remain_currency where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp date = new Timestamp(DateUtil.getDay(day).getTime());
            //计算飞邦货币总数（roleid distinct）
            vSchemaStatement = getBigDataStatement(statementId);
            // first_value ordered by logtime descending gives every row of a role that role's
            // latest bindamount; distinct then collapses it to one value per role before summing,
            // e.g. 500 at login and 320 at a later logout counts 320.
            feibangRst = vSchemaStatement.executeQuery("select sum(c.feibang) from " +
                "(select distinct b.roleid,b.feibang from " +
                "(select roleid,first_value (bindamount) over (partition by roleid order by logtime desc) feibang from " +
                "(select distinct roleid," + sql2 + ",bindamount from rolelogin where " + sql1 + " union all select distinct roleid," + sql2 + ",bindamount from rolelogout where " + sql1 + ") a) b) c");
            // sum() always yields one row; with no matching records the NULL is read by getLong as
            // 0.
            while (feibangRst.next()) {
                mysqlStmt.setTimestamp(1, date);
                // Currency type 2 marks the per-role bindamount total.
                mysqlStmt.setInt(2, 2);
                mysqlStmt.setLong(3, feibangRst.getLong(1));
                mysqlStmt.addBatch();
            }
            //计算货币总数（serverid,userid distinct）
            amountRst = vSchemaStatement.executeQuery("select sum(c.feibang) from " +
                "(select distinct b.serverid,b.userid,b.feibang from " +
                "(select serverid,userid,first_value (valueamount) over (partition by serverid,userid order by logtime desc) feibang from " +
                "(select distinct serverid,userid," + sql2 + ",valueamount from rolelogin where " + sql1 + " union all select distinct serverid,userid," + sql2 + ",valueamount from rolelogout where " + sql1 + ") a) b) c");
            // Same latest-value scheme as above, but keyed by serverid and userid over
            // valueamount, so each account on a server contributes its most recent amount once.
            while (amountRst.next()) {
                mysqlStmt.setTimestamp(1, date);
                // Currency type 3 marks the per-account valueamount total.
                mysqlStmt.setInt(2, 3);
                mysqlStmt.setLong(3, amountRst.getLong(1));
                mysqlStmt.addBatch();
            }

            // Both inserts and the leading delete run as one batch and are committed together.
            mysqlStmt.executeBatch();
            mysqlStmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
        	closeAllConnection(mysqlStmt, vSchemaStatement,feibangRst,  amountRst);
        }
    }

    public static void main(String[] args) throws Exception {
        // Requires day, statement id and timezone with a parseable day, otherwise nothing runs.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RemainCurrency().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
