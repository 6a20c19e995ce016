/*
 * Computes, per channel and platform, how many users who first created a role two days before
 * `day` were active on `day`, storing the counts and ratio in realtime_user_third_left. Cohort
 * sizes are read first into UserDayLeftBean objects keyed "channel_platform". A second query then
 * fills in active counts and ratios for matching keys. Finally, existing rows for the creation day
 * and timezone are deleted and the beans are batch-inserted and committed through one connection.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @use 按日算用户三日流失，其中用户流失率：分子—活跃：在当日活跃在线;分母—用户：两日前创角用户。
 */
public class RealTimeUserThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_third_left";


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pst = null;
        PreparedStatement psc = null;
        PreparedStatement psl = null;

        ResultSet rsc = null;
        ResultSet rsl = null;

        // This is the cohort's creation day; it is also the value written to the day column and
        // used by the delete.
        String createDay = DateUtil.getFewDaysAgoString(day, -2);
        try {
            String removeSql = "";
            String removeCond = "";
            // The exclusion fragment joins on a.userid, which refers to totalusercreate in the
            // cohort query and to realtime_activeuser in the activity query.
            if (remove_userid != null && remove_userid.equals("true")) {
                removeSql = " left join remove_userid e on a.userid = e.userid and e.day >= '" + mOpenDate + "' and e.usertype = 1 ";
                removeCond = " and e.userid is null ";
            }

            String activeDayCond;
            // In multi-timezone mode, the logday range day-1..day+1 covers every partition a local
            // day can touch, and eventtime between local midnight and 23:59:59 trims it to that
            // day.
            if (is_multi_timezone.equals("true")) {
                String startLogDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endLogDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

                long startTimeStamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimeStamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                activeDayCond = " a.logday >=" + startLogDay + " and a.logday <=" + endLogDay + " and a.eventtime >=" + startTimeStamp + " and a.eventtime <=" + endTimeStamp + " ";
            } else {
                String today = day.replaceAll("-", "");
                activeDayCond = " a.logday = " + today + " ";
            }

            // This query counts first-time creators on createDay in the timezone. Users with any
            // earlier creation row are dropped by the b.userid null test, and channel '0' and
            // platform 0 are left out.
            String loginSql = "select a.channel," +              //分渠道
                               "a.platform," +                //分平台
                               "count(distinct a.userid) " + //两日前各渠道的创角用户数
                               "from totalusercreate a " +
                               "left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay < ?" +
                               removeSql +
                               " where a.createDay = ?  and a.timezone = ?" +
                               removeCond +
                               " and b.userid is null and a.channel != '0' and a.platform != 0 group by a.channel,a.platform";

            psc = getMysqlReadStatement(loginSql);
            psc.setString(1, timezone);
            psc.setString(2, createDay);
            psc.setString(3, createDay);
            psc.setString(4, timezone);
            rsc = psc.executeQuery();

            // Keys look like "5_1" for channel 5 and platform 1. They are unique per group, so
            // each bean is created once.
            Map<String, UserDayLeftBean> result = new HashMap<>();
            while (rsc.next()) {
                Integer cid = rsc.getInt(1);
                int pid = rsc.getInt(2);
                String id = cid + "_" + pid;

                UserDayLeftBean bean = new UserDayLeftBean();
                bean.setId(id);
                bean.setUserCreateNum(rsc.getInt(3));
                result.put(id, bean);
            }

            // Each activity row in the window is matched to a creation on createDay, and c rules
            // out users created earlier. Counting distinct userid per creation channel and
            // platform gives the active cohort members.
            String createUserSql = "select b.channel," +
                                   "b.platform," +
                                   "count(distinct a.userid) from realtime_activeuser a " +
                                   " left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay = ? " +
                                   "left join totalusercreate c on c.userid = b.userid and c.timezone = ? and c.createDay < ?" +
                                   removeSql +
                                   " where " + activeDayCond +
                                   removeCond +
                                   " and b.userid is not null and c.userid is null" +
                                   " group by b.channel,b.platform";

            psl = getMysqlReadStatement(createUserSql);
            psl.setString(1, timezone);
            psl.setString(2, createDay);
            psl.setString(3, timezone);
            psl.setString(4, createDay);
            rsl = psl.executeQuery();

            while (rsl.next()) {
                Integer cid = rsl.getInt(1);
                int pid = rsl.getInt(2);
                String id = cid + "_" + pid;

                UserDayLeftBean bean = result.get(id);
                // Only groups present in the cohort map receive a numerator, so cohorts with zero
                // creators never reach the division.
                if (bean != null) {
                    Integer userCreateNum = bean.getUserCreateNum();

                    Integer userLoginNum = rsl.getInt(3);
                    bean.setLoginUserNum(userLoginNum);
                    // For example, 48 active out of 160 created gives 0.3.
                    bean.setDayLeft(ComputeUtil.retainFourDecimal(userLoginNum.floatValue() / userCreateNum.floatValue()));
                }
            }

            String wjh_sql="insert into realtime_user_third_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?,?,0,?,?,?,?,?)";
            pst=getMysqlStatement(wjh_sql);
            // The delete uses the same connection as the insert, so a rerun replaces this creation
            // day's rows instead of adding duplicates.
            try (PreparedStatement psd = pst.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ? and serverid = 0 and platformid != 0 and channelid != 0")) {
                psd.setString(1, createDay);
                psd.setString(2, timezone);
                psd.executeUpdate();
            }
            // Every inserted row gets the creation day's midnight as its timestamp.
            java.sql.Timestamp dayTimeSamp=new java.sql.Timestamp(DateUtil.getDay(createDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> beanEntry : result.entrySet()) {
                UserDayLeftBean bean = beanEntry.getValue();
                String[] keys = bean.getId().split("_");

                pst.setTimestamp(1, dayTimeSamp);
                pst.setString(2, timezone);
                pst.setInt(3, Integer.parseInt(keys[0]));    // channelid
                pst.setInt(4, Integer.parseInt(keys[1]));    // platformid
                pst.setInt(5, bean.getUserCreateNum());
                pst.setInt(6, bean.getLoginUserNum());
                pst.setFloat(7, bean.getDayLeft());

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
        // Invalid argument counts or an unparseable day make main return without computing.
        if (args.length != 3) return;
        if (DateUtil.getDay(args[0]) == null) return;

        RealTimeUserThirdLeft op = new RealTimeUserThirdLeft();
        op.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
