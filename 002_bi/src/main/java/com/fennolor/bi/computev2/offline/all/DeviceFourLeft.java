/*
 * Computes fourth-day device retention for one timezone. The counts are the distinct devices
 * registered on the cohort day in totalmaccreate, and the part of them present in dayuseractive on
 * the calculation day. Both counts are queried through the big-data statement. One MySQL batch
 * deletes and re-inserts the cohort-day row of device_four_left, whose ratio column is also named
 * device_four_left, and one commit persists it. main checks the arguments before running.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFourLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pstmt = null;
        Statement stmt = null;
        ResultSet rsTotal = null;
        ResultSet rs = null;

        // The -3 offset spans 4 days from the cohort day to calcDay inclusive. Nothing runs if
        // DateUtil.isOpenedDate rejects that cohort day.
        String dayBefore3 = DateUtil.getFewDaysAgoString(day, -3);
        if (!DateUtil.isOpenedDate(dayBefore3)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        String calcDay = DateUtil.getFewDaysAgoString(day, 0);
        // Numeric-only text results, and invalid input fails before any statement exists.
        timezone = toNumericLiteral(timezone);

        try {
            stmt = this.getBigDataStatement(statementId);
            //计算日的D-N注册总用户数
            String total = "select count(distinct deviceid) from totalmaccreate where " +
                    "dt = " + "\'" + dayBefore3 + "\'" + " and timezone=" + timezone +
                    " and platform = 0 and serverid = 0 and channel = '0'";
            rsTotal = stmt.executeQuery(total);
            // Zero defaults cover a query that yields no row.
            Integer totalNum = 0, userNum = 0;
            while (rsTotal.next()) {
                totalNum = rsTotal.getInt(1);
            }
            //计算日的D-N注册用户中，有活跃的用户数
            String user = "select count(distinct a.deviceid) from " +
                    "(select distinct deviceid from totalmaccreate where " +
                    "dt = " + "\'" + dayBefore3 + "\'" + " and timezone=" + timezone +
                    " and platform = 0 and serverid = 0 and channel = '0') as a " +
                    "left join (select distinct deviceid from dayuseractive where " +
                    "dt = " + "\'" + calcDay + "\'" + " and timezone=" + timezone + ") b on a.deviceid = b.deviceid " +
                    "where b.deviceid is not null";
            // Counts distinct cohort devices that also appear in dayuseractive on calcDay, so the
            // result is never above totalNum.
            rs = stmt.executeQuery(user);
            while (rs.next()) {
                userNum = rs.getInt(1);
            }

            pstmt = this.getMysqlStatement("insert into device_four_left (day,timezone,serverid,channelid," +
                    "platformid,devicecreatenum,logindevicenum,device_four_left) values (?," + timezone + ",?,?,?,?,?,?)");
            // The delete precedes the insert in the batch and uses its keys, so repeated runs
            // replace the row instead of adding one.
            pstmt.addBatch("delete from device_four_left where day = " + "\'" + dayBefore3 + "\'"
                    + " and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone + "");
            final Timestamp cohortDay = new Timestamp(DateUtil.getDay(dayBefore3).getTime());
            // Without registrations only the delete is executed, and no NaN ratio is stored.
            if (totalNum > 0) {
                pstmt.setTimestamp(1, cohortDay);
                pstmt.setString(2, "0");
                pstmt.setString(3, "0");
                pstmt.setString(4, "0");
                pstmt.setInt(5, totalNum);
                pstmt.setInt(6, userNum);
                // 52 retained of 160 gives 0.325, which goes through ComputeUtil.retainFourDecimal
                // before binding.
                pstmt.setFloat(7, ComputeUtil.retainFourDecimal((float) userNum / (float) totalNum));
                pstmt.addBatch();
            }

            pstmt.executeBatch();
            pstmt.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmt, stmt, rsTotal, rs);
        }

    }

    public static void main(String[] args) throws Exception {

        // Exactly three arguments with a parseable day are required. Otherwise main returns
        // quietly.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        new DeviceFourLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }

    /**
     * Trimmed first, then printed without an exponent, so "1E2" becomes "100".
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

}
