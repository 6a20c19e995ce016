/*
 * Computes a per-platform retention of paying users. The cohort is the users in payuser whose
 * createday is day1, a date derived from day, and the retained count is how many of them appear in
 * realtime_activeuser on day. ComputeUtil fills one map first with the cohort counts and then with
 * the active counts. After that date's platform rows for the zone are deleted, each bean in the
 * map becomes one firstpay_user_second_left row dated day1.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 整体 次留统计
 */
public class RealTimeFirstPaySecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "firstpay_user_second_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement stmt = null;
        PreparedStatement psRead = null;
        PreparedStatement psRead1 = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        // day1 is both the cohort date and the date the output rows are stored under; activity is
        // still read for day.
        String day1 = DateUtil.getFewDaysAgoString(day,-1);
        try {
            String whereStr;
            // Comparing with the constant first means a null is_multi_timezone falls into the
            // single-logday branch instead of throwing.
            if ("true".equals(is_multi_timezone)) {
                String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                //eventtime
                //  需要根据时区转换时间戳 startTime和endTime
                //  时间戳是格式化所执行时区的 起止时间
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                whereStr = " a.logday >=" + startDay + " and a.logday <=" +
                        endDay + " and a.eventtime >=" + startTime + " and a.eventtime <=" +
                        endTime + " ";
            } else {
                String logDay = day.replaceAll("-", "");
                whereStr = " a.logday = " + logDay + " ";
            }

            psRead = getMysqlReadStatement("select platform, count(distinct userid) from payuser where " +
                    "createday = '" + day1 + "' and timezone = " + timezone +
                    " and serverid =0 and platform !=0 and channel ='0' group by platform");
            rs1 = psRead.executeQuery();

            Map<String,UserDayLeftBean> map = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(rs1,map);

            // Users active on day are reduced to distinct userids and inner-joined with the
            // cohort, so only cohort users count. A user listed under two platforms in payuser is
            // counted once under each.
            psRead1 = getMysqlReadStatement("select b.platform, count(distinct a.userid) from " +
                            "(select distinct userid from realtime_activeuser a where "
                            + whereStr +
                            ") a inner join " +
                            "(select distinct platform, userid from payuser " +
                            "where createday = '" + day1 + "' and timezone = " + timezone +
                            " and serverid =0 and platform !=0 and channel ='0')" +
                            "b on a.userid = b.userid group by b.platform");

            rs2 = psRead1.executeQuery();

            // Fills the same map that computeLeftUserCreateNum populated, so each bean can carry
            // both the cohort and the retained counts that the insert loop reads.
            ComputeUtil.computeLeftLoginUserNum(rs2, map);

            stmt = getMysqlStatement("insert into firstpay_user_second_left " +
                    "(day,timezone,platformid,beforenum,afternum,firstpay_user_second_left) values (?," +
                    timezone + ",?,?,?,?)");

            // Deletes by day1, the same date the new rows carry, so a rerun replaces that cohort's
            // platform rows for this zone.
            stmt.execute("delete from firstpay_user_second_left where day = '" + day1 + "' and serverid = '0' " +
                    "and channelid = '0' and platformid != '0' and timezone="+timezone+"");
            Timestamp ts = new Timestamp(DateUtil.getDay(day1).getTime());

            for(Map.Entry<String, UserDayLeftBean> entry :  map.entrySet()){
                UserDayLeftBean bean = entry.getValue();
                stmt.setTimestamp(1, ts);
                stmt.setString(2, bean.getId());
                stmt.setInt(3, bean.getUserCreateNum());
                stmt.setInt(4, bean.getLoginUserNum());
                // The last column takes the bean's getDayLeft value as a float, next to the raw
                // cohort and retained counts.
                stmt.setFloat(5, bean.getDayLeft());
                stmt.addBatch();
            }
            stmt.executeBatch();
            stmt.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(stmt, psRead,psRead1,rs1,rs2);
        }
    }

    /**
     * 程序入口
     *
     * @param args 计算日期参数
     */
    public static void main(String[] args) throws Exception {
        // Returns without doing anything unless there are exactly three arguments and the first
        // parses as a date.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeFirstPaySecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
