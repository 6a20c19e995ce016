/*
 * For end day D and a UTC offset, sums positive recharges and counts paying users per platform and
 * tag for each cohort created on D minus an offset from days. Payments are counted from the cohort
 * day's local start to D's local end. Offsets are taken five at a time into one union-all query on
 * the big-data statement. All rows go into one MySQL batch behind a delete for end day D and the
 * offset, which is executed and committed once.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes cumulative recharge of new users per platform and tag, for cohorts created on each offset
 * in days up to day.
 */
public class UserNewUserLTV extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Number of cohort selects joined into one union-all query.
     */
    private static final int SeqNum = 5;
    /**
     * Seventy offsets: each day from 0 to 59, then 89 to 359 in steps of 30; offset 89 is a cohort
     * created 89 days before D, a 90-day window counting its creation day.
     */
    private static final int[] days = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
            31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 89, 119, 149, 179, 209, 239, 269, 299, 329, 359};

    @Override
    public void selectAndInsertMysql(String day, String bigDataLabel, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, bigDataLabel, timeZone);
        checkTimeZone(timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement stmt = null;
        Statement stmtTBase = null;
        ResultSet rs = null;
        String nextDay = DateUtil.getFewDaysAgoString(day, 1);
        // The end bound, D at 23:59:59 in the given offset, is shared by every cohort.
        long endTimeStamp = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
        try {
            stmtTBase = getBigDataStatement(bigDataLabel);
            String sql = "insert into new_user_ltv_tag (startday,endday,timezone,serverid,channelid,platformid,tagvalue,addcash_user,cashadd) values (?,?," + timeZone + ",'0','0',?,?,?,?)";
            stmt = getMysqlStatement(sql);
            String delSql = "delete from new_user_ltv_tag where endday = '" + day + "' and platformid != '0' and serverid = '0' and channelid = '0' and timezone = " + timeZone + "";
            stmt.addBatch(delSql);

            // Seventy offsets at five per step gives 14 steps; the ceiling and the break below
            // keep a final partial step if the array length stops being a multiple of five.
            int steps = (int) Math.ceil(1.0 * days.length / SeqNum);
            for (int step = 0; step < steps; step++) {
                StringBuffer sqls = new StringBuffer();
                for (int j = 0; j < SeqNum; j++) {
                    int index = step * SeqNum + j;
                    if (index >= days.length)
                        break;
                    // With offset 7, startDay is D-7 and billStartDay is D-8, and the dt range
                    // runs to D+1, while eventtime narrows payments to the local days D-7 through
                    // D.
                    String startDay = DateUtil.getFewDaysAgoString(day, -days[index]);
                    String billStartDay = DateUtil.getFewDaysAgoString(startDay, -1);//加大一天的查询范围，排除时区问题
                    long startTimeStamp = TimeUtil.strToTimestamp(startDay + " 00:00:00", timeZone);
                    if (DateUtil.isOpenedDate(startDay)) {
                        // The comma join keeps only cohort users with a positive recharge, so a
                        // cohort or tag with no payer yields no row and stays absent from the
                        // table.
                        sql = "select '" + startDay + "',uc.platform,uc.tagvalue,count(distinct ac.userid),sum(ac.cashadd) from addcash ac," +
                                "(select platform, tagvalue,userid from tagtotalusercreate where dt = '" + startDay + "' and timezone = " + timeZone + " and platform != 0 and serverid = 0 and channel = '0') uc " +
                                "where ac.cashadd > 0 and uc.userid = ac.userid and ac.dt >= '" + billStartDay + "' and ac.dt <= '" + nextDay + "' and ac.eventtime >= " + startTimeStamp + " and ac.eventtime <= " + endTimeStamp + " group by uc.platform,uc.tagvalue";
                        sqls.append(j == 0 ? "" : " union all ").append(sql);
                    }
                }
                if (sqls.length() > 0) {
                    // startday,endday,platformid,tagvalue,addcash_user,cashadd
                    rs = stmtTBase.executeQuery(sqls.toString());
                    while (rs.next()) {
                        String tag = null == rs.getString(3) ? "Unknown" : rs.getString(3);
                        stmt.setString(1, rs.getString(1));
                        // endday is D on every row; only startday differs between cohorts.
                        stmt.setString(2, day);
                        stmt.setString(3, rs.getString(2));
                        stmt.setString(4, tag);
                        stmt.setLong(5, rs.getLong(4));
                        stmt.setLong(6, rs.getLong(5));
                        stmt.addBatch();
                    }
                }
            }
            stmt.executeBatch();
            stmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(stmt, stmtTBase, rs);
        }
    }

    private static void checkTimeZone(String timeZone) {
        try {
            new BigDecimal(timeZone);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("timezone must be numeric: " + timeZone, e);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a day that parses; otherwise it returns
        // without doing any work.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            UserNewUserLTV job = new UserNewUserLTV();
            job.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
