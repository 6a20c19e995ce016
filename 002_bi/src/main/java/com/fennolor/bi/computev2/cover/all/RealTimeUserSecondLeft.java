/*
 * Computes next-day retention at the totals level: of the users created on the day before day, how
 * many were active on day, and the ratio between the two. Depending on ifornot_spark, the counts
 * are either split by tagvalue through two ComputeUtil helpers that fill a shared map, or read as
 * two single totals. Either way the rows are written for the creation day, after a queued delete
 * of that day's existing rows, and are committed after executeBatch. closeAllConnection releases
 * every statement and result set in the finally block.
 */
package com.fennolor.bi.computev2.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 查询次日留存
 *
 */
public class RealTimeUserSecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementName, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementName, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pst = null;
        Statement stmtBigData = null;
        ResultSet rsBigData = null;
        ResultSet rsBigData1 = null;

        // The cohort's creation day; it is also the day value written to the output table, not day
        // itself.
        String dayAgo = DateUtil.getFewDaysAgoString(day, -1);

        try {

            // Only the exact string 1 selects the per-tagvalue path; any other value falls through
            // to the single-total path.
            if (ifornot_spark.equals("1")) {

                stmtBigData = getBigDataStatement(statementName);
                String sql = "select tagvalue,count(distinct userid) from totalusercreate where dt = '" + dayAgo + "' and timezone = " + timezone +
                        " and platform = 0 and serverid = 0 and channel = '0' group by tagvalue";
                rsBigData = stmtBigData.executeQuery(sql);

                Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
                // Fills the map with the creation count per tagvalue; the next helper adds login
                // counts to the same map, so it must run after this one.
                ComputeUtil.computeLeftUserCreateNum(rsBigData, map);

                // The left join with a not-null filter keeps only cohort users found in
                // dayuseractive on day, grouped by the tagvalue recorded there rather than the one
                // from creation.
                String sql1 = "select b.tagvalue,count(distinct a.userid) from (select distinct userid from totalusercreate where dt = '" + dayAgo + "' and timezone = " + timezone +
                        " and platform = 0 and serverid = 0 and channel = '0') as a " +
                        "left join (select distinct userid,tagvalue from dayuseractive where dt = '" + day + "' and timezone = " + timezone +
                        ") as b on a.userid = b.userid where b.userid is not null group by b.tagvalue";
                rsBigData1 = stmtBigData.executeQuery(sql1);
                ComputeUtil.computeLeftLoginUserNum(rsBigData1, map);

                pst = getMysqlStatement("insert into realtime_user_second_left (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_second_left) values (?," + timezone + ",?,?,?,?,?,?,?)");

                // Queued before the inserts so a rerun replaces the cohort day's rows; it deletes
                // by dayAgo, matching the day written in each row.
                String sqlDel = "delete from realtime_user_second_left where day = '" + dayAgo + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'";
                pst.addBatch(sqlDel);
                Timestamp dayts = new Timestamp(DateUtil.getDay(dayAgo).getTime());
                for (Map.Entry<String, UserDayLeftBean> item : map.entrySet()) {
                    UserDayLeftBean userDayLeftBean = item.getValue();
                    pst.setTimestamp(1, dayts);
                    pst.setString(2, "0");
                    pst.setString(3, "0");
                    pst.setString(4, "0");
                    pst.setString(5, userDayLeftBean.getId());
                    pst.setInt(6, userDayLeftBean.getUserCreateNum());
                    pst.setInt(7, userDayLeftBean.getLoginUserNum());
                    // The retention rate is read from the bean as left by the ComputeUtil helpers.
                    pst.setFloat(8, userDayLeftBean.getDayLeft());
                    pst.addBatch();
                }
                pst.executeBatch();
                pst.getConnection().commit();

            } else {

                stmtBigData = getBigDataStatement(statementName);
                String sql = "select count(distinct userid) from totalusercreate where dt = '" + dayAgo + "' and timezone = " + timezone +
                        " and platform = 0 and serverid = 0 and channel = '0'";
                rsBigData = stmtBigData.executeQuery(sql);

                Integer userCreateNumTmp = 0;
                // The aggregate returns one row, so the loop just reads it; if no row comes back
                // the count stays 0.
                while (rsBigData.next()) {
                    userCreateNumTmp = rsBigData.getInt(1);
                }

                String sql1 = "select count(distinct a.userid) from (select distinct userid from totalusercreate " +
                        "where dt = '" + dayAgo + "' and timezone = " + timezone + " and platform = 0 and serverid = 0 and channel = '0') as a " +
                        " left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone +
                        ") b " +
                        " on a.userid = b.userid where b.userid is not null";
                rsBigData1 = stmtBigData.executeQuery(sql1);
                Integer loginUserNum = 0;
                while (rsBigData1.next()) {
                    loginUserNum = rsBigData1.getInt(1);
                }

                pst = getMysqlStatement("insert into realtime_user_second_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?," + timezone + ",?,?,?,?,?,?)");

                String sqlDel = "delete from realtime_user_second_left where day = '" + dayAgo + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'";
                pst.addBatch(sqlDel);
                Timestamp dayts = new Timestamp(DateUtil.getDay(dayAgo).getTime());

                // When no users were created, the insert is skipped to avoid dividing by zero, yet
                // the delete still runs, so the cohort day ends up with no row. Example: 200
                // created and 50 active gives 50/200 = 0.25, kept to four decimals.
                if (userCreateNumTmp > 0) {
                    pst.setTimestamp(1, dayts);
                    pst.setString(2, "0");
                    pst.setString(3, "0");
                    pst.setString(4, "0");
                    pst.setInt(5, userCreateNumTmp);
                    pst.setInt(6, loginUserNum);
                    pst.setFloat(7, ComputeUtil.retainFourDecimal((float) loginUserNum / userCreateNumTmp));
                    pst.addBatch();
                }

                pst.executeBatch();
                pst.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pst, stmtBigData, rsBigData, rsBigData1);
        }

    }

    /**
     * Starts only with exactly three arguments and a first argument that parses as a day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeUserSecondLeft rsc = new RealTimeUserSecondLeft();
            rsc.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
