/*
 * Lists every high-value player active in the last 30 days with their payment activity in two
 * week-long windows and in 7- and 14-day windows ending on day. The rows replace that day's rows
 * in bigr_pay_situation. One big-data query picks users whose rounded cash total for day reaches
 * bigRMoney, tags each with its latest channel and keeps those seen in dayuseractive. Four left
 * joins on addcash add per-window amounts, distinct pay days and payment counts. Each result row
 * becomes one batched insert, with ratios from getChange and a category chosen against
 * superRMoney.
 */
package com.fennolor.bi.compute_timezone.offline.bigr;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 大R概况--充值情况
 */
public class BigRPaySituation extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmInsert = null;
        Statement bigdataStatement = null;
        ResultSet rs = null;
        // Returns before any statement is opened when day is not an opened date, so nothing is
        // deleted.
        if (!DateUtil.isOpenedDate(day)) {
            return;
        }
        checkTimezone(timezone);
        try {
            bigdataStatement = getBigDataStatement(statementId);

            // The earlier week is bounded by offsets 13 and 7 of getLastMondayAndSunday. A start
            // before the opened range becomes mOpenDate, and an end before it becomes
            // "1900-01-01", which puts endTime before startTime so that window yields no payments.
            String dt = DateUtil.getLastMondayAndSunday(day, 13);
            String lastWeekMon = DateUtil.isOpenedDate(dt) ? dt : this.mOpenDate;
            dt = DateUtil.getLastMondayAndSunday(day, 7);
            String lastWeekSun = DateUtil.isOpenedDate(dt) ? dt : "1900-01-01";
            // The dt range is one day wider on each side than the local-time eventtime range built
            // next. Partitions whose dt differs from the local date in this timezone are still
            // scanned, and the eventtime bounds give the exact cut.
            String start = DateUtil.getFewDaysAgoString(lastWeekMon, -1);
            String end = DateUtil.getFewDaysAgoString(lastWeekSun, 1);
            long startTime = TimeUtil.strToTimestamp(lastWeekMon + " 00:00:00", timezone);
            long endTime = TimeUtil.strToTimestamp(lastWeekSun + " 23:59:59", timezone);

            // The later week uses offsets 6 and 0 with the same fallbacks and the same one-day
            // widening.
            dt = DateUtil.getLastMondayAndSunday(day, 6);
            String thisWeekMon = DateUtil.isOpenedDate(dt) ? dt : this.mOpenDate;
            dt = DateUtil.getLastMondayAndSunday(day, 0);
            String thisWeekSun = DateUtil.isOpenedDate(dt) ? dt : "1900-01-01";
            String start2 = DateUtil.getFewDaysAgoString(thisWeekMon, -1);
            String end2 = DateUtil.getFewDaysAgoString(thisWeekSun, 1);
            long startTime2 = TimeUtil.strToTimestamp(thisWeekMon + " 00:00:00", timezone);
            long endTime2 = TimeUtil.strToTimestamp(thisWeekSun + " 23:59:59", timezone);

            // startTime3 is a date string, not a timestamp; it bounds the 30-day dayuseractive
            // window day-29..day.
            dt = DateUtil.getFewDaysAgoString(day, -29);
            String startTime3 = DateUtil.isOpenedDate(dt) ? dt : this.mOpenDate;

            // The 7-day window day-6..day and the 14-day window day-13..day share the end built
            // from day. Each start is clamped to mOpenDate before its timestamp is taken.
            dt = DateUtil.getFewDaysAgoString(day, -6);
            dt = DateUtil.isOpenedDate(dt) ? dt : this.mOpenDate;
            String start3 = DateUtil.getFewDaysAgoString(dt, -1);
            long startTime4 = TimeUtil.strToTimestamp(dt + " 00:00:00", timezone);

            dt = DateUtil.getFewDaysAgoString(day, -13);
            dt = DateUtil.isOpenedDate(dt) ? dt : this.mOpenDate;
            String start4 = DateUtil.getFewDaysAgoString(dt, -1);
            long startTime5 = TimeUtil.strToTimestamp(dt + " 00:00:00", timezone);

            String end3 = DateUtil.getFewDaysAgoString(day, 1);
            long endTime3 = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

            StringBuilder builder = new StringBuilder();
            // Within each user, first_value over lastday descending picks the channel of the most
            // recent row, so every user gets one channel.
            builder.append("select distinct a.userid,a.channel,a.qian,IFNULL(b.qian,0),IFNULL(b.ri,0),IFNULL(b.ci,0),IFNULL(c.qian2,0),IFNULL(c.ri2,0),IFNULL(c.ci2,0),(case when d.userid is null then 1 else 2 end),(case when e.userid is null then 1 else 2 end) from"
                    + " (select distinct a.userid,a.channel,a.qian from (select distinct a.userid,b.channel,a.qian from (select userid,round(sum(totalcash)) qian from totalrolecash where dt='" + day + "' and timezone = " + timezone + " group by userid"
                    + " having qian>=" + bigRMoney + ") a inner join (select distinct userid,channel from (select userid,first_value(channel) over (partition by userid order by lastday desc) as channel from totalrolecash where dt='" + day + "' and timezone = " + timezone + ") a)b "
                    + " on a.userid=b.userid ");
            // With selfSupport "1", users listed in specuser since mOpenDate are removed by the
            // anti-join before the activity filter.
            if (this.selfSupport.equals("1")) {
                builder.append(" left outer join (select distinct userid from specuser where dt>='" + mOpenDate + "') c on a.userid=c.userid where c.userid is null ");
            }
            // The inner join keeps only users with a dayuseractive row in the 30-day window. Joins
            // b and c give amount, distinct pay days and payment count per week; d and e become 2
            // if any payment falls in the 7- or 14-day window, else 1. A non-empty notinaddtype
            // excludes those addtype values from all four joins.
            builder.append(") a join (select distinct userid from dayuseractive where dt>='" + startTime3 + "' and dt<='" + day + "' and timezone = " + timezone
                    + ") b on a.userid=b.userid) a"
                    + " left outer join (select userid,round(sum(cashadd)) qian,count(distinct dt) ri,count(userid) ci from addcash where dt>='" + start + "' and dt<='" + end + "' and eventtime >= " + startTime + " and eventtime <= " + endTime
                    + " " + (StringUtil.isEmpty(this.notinaddtype) ? "" : "and addtype not in (" + this.notinaddtype + ")") + " group by userid) b on a.userid=b.userid"
                    + " left outer join (select userid,round(sum(cashadd)) qian2,count(distinct dt) ri2,count(userid) ci2 from addcash where dt>='" + start2 + "' and dt<='" + end2 + "' and eventtime >= " + startTime2 + " and eventtime <= " + endTime2
                    + " " + (StringUtil.isEmpty(this.notinaddtype) ? "" : "and addtype not in (" + this.notinaddtype + ")") + " group by userid) c on a.userid=c.userid"
                    + " left outer join (select distinct userid from addcash where dt>='" + start3 + "' and dt<='" + end3 + "' "
                    + "and eventtime >= " + startTime4 + " and eventtime <= " + endTime3 + " " + (StringUtil.isEmpty(this.notinaddtype) ? "" : "and addtype not in (" + this.notinaddtype + ")")
                    + ") d on a.userid=d.userid"
                    + " left outer join (select distinct userid from addcash where dt>='" + start4 + "' and dt<='" + end3 + "' "
                    + "and eventtime >= " + startTime5 + " and eventtime <= " + endTime3 + " " + (StringUtil.isEmpty(this.notinaddtype) ? "" : "and addtype not in (" + this.notinaddtype + ")")
                    + ") e on a.userid=e.userid");
            rs = bigdataStatement.executeQuery(builder.toString());

            pstmInsert = getMysqlStatement("insert into bigr_pay_situation (day, timezone, userid, channel, category, lastpayday, lastlastpayday, paychange,"
                    + " lastqian, lastlastqian, qianchange, sevennotpay, fourteennotpay, lastpaycount, lastlastpaycount)"
                    + " values (?," + timezone + ",?,?,?,?,?,?,?,?,?,?,?,?,?)");
            pstmInsert.addBatch("delete from bigr_pay_situation where day = '" + day + "' and timezone=" + timezone + "");
            // totQian, totDt and column 9 belong to the later week; qian, dt2 and column 6 to the
            // earlier week. The "last" columns take the later week, the "lastlast" columns the
            // earlier one.
            while (rs.next()) {
                String userId = rs.getString(1);
                int totalQian = rs.getInt(3);
                int totQian = rs.getInt(7);
                int qian = rs.getInt(4);
                int totDt = rs.getInt(8);
                int dt2 = rs.getInt(5);
                // Rows below bigRMoney are not written; a total equal to it passes.
                if (totalQian < bigRMoney)
                    continue;
                int category = 1;
                // Category is 1 by default and 2 only when the day's total is strictly greater
                // than superRMoney.
                if (totalQian > superRMoney) category = 2;
                pstmInsert.setString(1, day);
                pstmInsert.setString(2, userId);
                pstmInsert.setString(3, rs.getString(2));
                pstmInsert.setInt(4, category);
                pstmInsert.setInt(5, totDt);
                pstmInsert.setInt(6, dt2);
                // paychange is later-week pay days over earlier-week pay days; 4 and 2 give 2.0,
                // and a week without payments gives 0.
                pstmInsert.setFloat(7, getChange(totDt, dt2));
                pstmInsert.setInt(8, totQian);
                pstmInsert.setInt(9, qian);
                pstmInsert.setFloat(10, getChange(totQian, qian));
                // sevennotpay and fourteennotpay receive the 1/2 flags, where 1 means no payment
                // found in that window.
                pstmInsert.setInt(11, rs.getInt(10));
                pstmInsert.setInt(12, rs.getInt(11));
                pstmInsert.setInt(13, rs.getInt(9));
                pstmInsert.setInt(14, rs.getInt(6));
                pstmInsert.addBatch();
            }
            pstmInsert.executeBatch();
            // The delete at the head of the batch and all inserts are committed after
            // executeBatch.
            pstmInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmInsert, bigdataStatement, rs);
        }
    }

    private static void checkTimezone(String timezone) {
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid timezone: " + timezone, e);
        }
    }

    /**
     * Returns a/b as a float, or 0 when either side is zero or negative; for example 6 and 3 give
     * 2.0, 6 and 0 give 0.
     */
    public float getChange(int a, int b) {
        float num = 0;
        if (a > 0 && b > 0) {
            num = (float) a / b;
        }
        return num;
    }

    /**
     * Expects day, statementId and timezone; any other argument count or an unparsable day returns
     * without running.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new BigRPaySituation().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
