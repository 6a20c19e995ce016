/*
 * Computes a seventh-day retention rate for paying users. The cohort is everyone with addcash
 * records six days before day, and the retained count is the subset of them found in dayuseractive
 * on day for the given timezone. Both counts come from the big-data statement. They are written
 * with their ratio to payuser_seven_left as one row whose serverid, channelid and platformid are
 * "0", keyed by the cohort date. The old row for that date and timezone is deleted in the same
 * batch before the insert.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayUserSevenLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStmt = null;
        Statement vSchemaStatement = null;
        ResultSet payUserRst = null;
        ResultSet leftRst = null;


        // Cohort date: six days before day, so a run for day measures payers from that earlier
        // date who came back on day.
        String dayParam = DateUtil.getFewDaysAgoString(day, -6);


        try {
            String sql1 = "";
            // For multiple timezones the eventtime bounds pick the local cohort day, and dt spans
            // one day either side of dayParam so events stored under an adjacent dt partition are
            // included.
            if (is_multi_timezone.equals("true")) { //需要计算不同时区时
                String dayBefore = DateUtil.getFewDaysAgoString(dayParam, -1);
                String dayAfter = DateUtil.getFewDaysAgoString(dayParam, 1);
                long startTime = TimeUtil.strToTimestamp(dayParam + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(dayParam + " 23:59:59", timezone);
                sql1 += " dt >= '" + dayBefore + "' and dt <= '" + dayAfter + "' " +
                    "and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else { //不需要计算不同时区
                // Single-timezone mode selects the cohort purely by its dt partition.
                sql1 += " dt = '" + dayParam + "' ";
            }


            //充值人数
            vSchemaStatement = getBigDataStatement(statementId);
            // Only one count row is expected; the loop keeps the last value read, leaving 0 when
            // the result is empty.
            payUserRst = vSchemaStatement.executeQuery("select count(distinct userid) from addcash where " + sql1);
            Integer payusers = 0;
            while (payUserRst.next()) {
                payusers = payUserRst.getInt(1);
            }

            //留存人数
            leftRst = vSchemaStatement.executeQuery("select count(distinct a.userid) from " +
                "(select distinct userid from addcash where " + sql1 + ") as a " +
                "inner join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b " +
                "on a.userid = b.userid ");
            // leftusers is a subset count of the payers above, because the inner join only keeps
            // addcash users matched in dayuseractive on day.
            Integer leftusers = 0;
            while (leftRst.next()) {
                leftusers = leftRst.getInt(1);
            }

            //mysql insert
            String inserSql = "insert into payuser_seven_left (day,timezone,serverid,channelid,platformid,payuser,leftuser,payuser_seven_left) values " + "(?," + timezone + ",?,?,?,?,?,?)";
            mysqlStmt = getMysqlStatement(inserSql);
            // Deleting first means reruns for the same cohort date and timezone replace the
            // earlier row instead of adding a second one.
            mysqlStmt.addBatch("delete from payuser_seven_left where day = '" + dayParam + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            Timestamp date = new Timestamp(DateUtil.getDay(dayParam).getTime());
            // Skipping the insert when there were no payers avoids a zero denominator; the delete
            // still clears any earlier row.
            if (payusers > 0) {
                mysqlStmt.setTimestamp(1, date);
                mysqlStmt.setString(2, "0");
                mysqlStmt.setString(3, "0");
                mysqlStmt.setString(4, "0");
                mysqlStmt.setInt(5, payusers);
                mysqlStmt.setInt(6, leftusers);
                // Example: 120 payers and 18 of them active on day give 18/120 = 0.15 as the
                // stored rate.
                mysqlStmt.setFloat(7, ComputeUtil.retainFourDecimal(new Float(leftusers) / new Float(payusers)));
                mysqlStmt.addBatch();
            }

            mysqlStmt.executeBatch();
            mysqlStmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

        } finally {
        	closeAllConnection(mysqlStmt, vSchemaStatement,payUserRst,  leftRst);
        }
    }

    public static void main(String[] args) throws Exception {
        // Three arguments are required (day, statement id, timezone) and day must parse; otherwise
        // main silently exits.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new PayUserSevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
