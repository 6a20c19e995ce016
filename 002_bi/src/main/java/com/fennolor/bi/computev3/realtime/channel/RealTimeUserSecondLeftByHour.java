/*
 * Counts, per channel, platform and creation hour, the users who first created a role one day
 * before `day` and how many of them were active on `day`, then writes both counts and their ratio
 * to realtime_user_second_left_by_hour. The first query builds a map of cohort sizes keyed
 * "channel_platform_hour", and the second builds a map of active counts under the same keys. Old
 * rows for that creation day and timezone are then deleted, and one row per cohort key is
 * batch-inserted on the same write connection.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//按小时算用户次日流失，其中用户流失率：分子—活跃：在当日活跃在线;分母—用户：前日创角用户。
public class RealTimeUserSecondLeftByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    private static final String TABLE = "realtime_user_second_left_by_hour";


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pst = null;
        PreparedStatement psc = null;
        PreparedStatement psl = null;

        ResultSet rsc = null;
        ResultSet rsl = null;

        // This is the cohort's creation day, and it is also the day stored in the output rows, so
        // results are filed under the creation day rather than the active day.
        String yesterday = DateUtil.getFewDaysAgoString(day, -1);
        try {
            String removeSql = "";
            String removeCond = "";
            // When enabled, users in remove_userid with usertype 1 from mOpenDate onward drop out
            // of both counts; a.userid is the creation-table alias in each query.
            if (remove_userid != null && remove_userid.equals("true")) {
                removeSql = " left join remove_userid e on a.userid = e.userid and e.day >= '" + mOpenDate + "' and e.usertype = 1 ";
                removeCond = " and e.userid is null ";
            }

            String activeDayCond;
            // A local day in another timezone can span neighbouring logday partitions, so the
            // partition range is widened to day-1..day+1 (as yyyyMMdd numbers) and eventtime pins
            // it to local 00:00:00–23:59:59.
            if (is_multi_timezone.equals("true")) {
                String startLogDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endLogDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

                long startTimeStamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimeStamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                activeDayCond = " c.logday >=" + startLogDay + " and c.logday <=" + endLogDay + " and c.eventtime >=" + startTimeStamp + " and c.eventtime <=" + endTimeStamp + " ";
            } else {
                String today = day.replaceAll("-", "");
                activeDayCond = " c.logday = " + today + " ";
            }

            // The subquery keeps one row per user created that day, with the earliest logtime, and
            // skips channel '0' and platform 0. An earlier createDay match in b excludes repeat
            // creators. substring(logtime,12,2) takes HH from "yyyy-MM-dd HH:mm:ss".
            String loginSql = "select a.channel," +              //分渠道
                    "a.platform," +                //分平台
                    "substring(a.logtime,12,2) as hour,"+          //用户创角小时
                    "count(distinct a.userid) " + //前一日各渠道的创角用户数
                    "from (" + //子查询创角用户新增表因为有重复用户添加 " +
                    "select min(logtime)logtime, channel, platform, userid from totalusercreate where createDay = ? and timezone = ? and channel != '0' and platform != 0 group by userid) a " +
                    "left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay < ?" +
                    removeSql +
                    " where b.userid is null " +
                    removeCond +
                    " group by a.channel, a.platform, hour";

            psc = getMysqlReadStatement(loginSql);
            psc.setString(1, yesterday);
            psc.setString(2, timezone);
            psc.setString(3, timezone);
            psc.setString(4, yesterday);
            rsc = psc.executeQuery();

            Map<String, Integer> result = new LinkedHashMap<>();
            while (rsc.next()) {
                // For example, channel 3, platform 1 and hour "09" read through getInt give
                // "3_1_9", which the insert loop splits again.
                String id = rsc.getInt(1) + "_" + rsc.getInt(2)+ "_" + rsc.getInt(3);
                result.put(id, rsc.getInt(4));
            }

            // Per first-time creator, the join to realtime_activeuser needs at least one activity
            // row in the active-day window. The inner group by collapses repeated activity rows
            // before counting. Keys the denominator lacks are never looked up.
            String createUserSql = "select a.channel," +
                    "a.platform," +
                    "substring(a.logtime,12,2) as hour,"+
                    "count(distinct a.userid) from (" +
                    "select min(a.logtime)logtime, a.channel, a.platform, a.userid from totalusercreate a " +
                    "left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay < ? " +
                    "left join realtime_activeuser c on a.userid = c.userid and " + activeDayCond +
                    removeSql +
                    " where a.createDay = ? and a.timezone = ?" +
                    removeCond +
                    " and b.userid is null and c.userid is not null group by a.userid, a.channel, a.platform" +
                    ")a group by a.channel, a.platform, hour";


            psl = getMysqlReadStatement(createUserSql);
            psl.setString(1, timezone);
            psl.setString(2, yesterday);
            psl.setString(3, yesterday);
            psl.setString(4, timezone);
            rsl = psl.executeQuery();

            Map<String, Integer> result1 = new LinkedHashMap<>();
            while (rsl.next()) {
                String id = rsl.getInt(1) + "_" + rsl.getInt(2)+ "_" + rsl.getInt(3);
                result1.put(id, rsl.getInt(4));
            }

            String wjh_sql="insert into "+ TABLE +" (day,timezone,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,?,0,?,?,?,?,?)";
            pst=getMysqlStatement(wjh_sql);
            // Clearing this day's rows for the timezone first makes reruns replace results instead
            // of duplicating them.
            try (PreparedStatement psd = pst.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ? and serverid = 0 and platformid != 0 and channelid != 0")) {
                psd.setString(1, yesterday);
                psd.setString(2, timezone);
                psd.executeUpdate();
            }
            java.sql.Timestamp dayTimeSamp=new java.sql.Timestamp(DateUtil.getDay(yesterday).getTime());
            for (Map.Entry<String, Integer> entry : result.entrySet()) {
                String[] keys = entry.getKey().split("_");
                Integer createNum = entry.getValue();
                // A cohort with no active users has no numerator row, so it is written with 0.
                Integer tempLogin = result1.get(entry.getKey());
                Integer loginNum = null == tempLogin ? 0 : tempLogin;
                pst.setTimestamp(1, dayTimeSamp);
                pst.setString(2, timezone);
                pst.setInt(3, Integer.parseInt(keys[2]));
                pst.setInt(4, Integer.parseInt(keys[0]));    // channelid
                pst.setInt(5, Integer.parseInt(keys[1]));    // platformid
                pst.setInt(6, createNum);
                pst.setInt(7, loginNum);
                // For example, 37 active out of 120 created gives 0.308333…, which is kept to four
                // decimals as about 0.3083.
                if (createNum == 0) {
                    pst.setFloat(8, 0f);
                } else {
                    pst.setFloat(8, ComputeUtil.retainFourDecimal(loginNum.floatValue() / createNum.floatValue()));
                }

                pst.addBatch();
            }
            pst.executeBatch();
            pst.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pst, psc, psl, rsc, rsl);
        }
    }


    public static void main(String[] args) throws Exception {
        // The method needs exactly day, statementId and timezone, with day parseable by
        // DateUtil.getDay; otherwise it returns silently.
        if (args.length != 3) return;
        if (DateUtil.getDay(args[0]) == null) return;

        RealTimeUserSecondLeftByHour op = new RealTimeUserSecondLeftByHour();
        op.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
