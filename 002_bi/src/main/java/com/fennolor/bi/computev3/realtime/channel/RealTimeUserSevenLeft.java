/*
 * Computes, per channel and platform, how many users who first created a role six days before
 * `day` were active on `day`, and writes the counts and ratio to realtime_user_seven_left. The
 * first query fills a map of UserDayLeftBean objects keyed "channel_platform" with cohort sizes.
 * The second query adds active counts and ratios to beans that already exist. Rows for the
 * creation day and timezone are then deleted and replaced by a batch insert with one row per bean,
 * followed by a commit.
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
 * @use 按日算用户七日流失，其中用户流失率：分子—活跃：在当日活跃在线;分母—用户：六日前创角用户。
 */
public class RealTimeUserSevenLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    private static final String TABLE = "realtime_user_seven_left";


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pst = null;
        PreparedStatement psc = null;
        PreparedStatement psl = null;

        ResultSet rsc = null;
        ResultSet rsl = null;

        // This creation day also becomes the day column, so each run rewrites the cohort created
        // six days earlier.
        String createDay = DateUtil.getFewDaysAgoString(day, -6);
        try {
            String removeSql = "";
            String removeCond = "";
            // The optional exclusion joins on a.userid, which is the creation table in the first
            // query but the activity table in the second.
            if (remove_userid != null && remove_userid.equals("true")) {
                removeSql = " left join remove_userid e on a.userid = e.userid and e.day >= '" + mOpenDate + "' and e.usertype = 1 ";
                removeCond = " and e.userid is null ";
            }

            String activeDayCond;
            // With multiple timezones, logday spans day-1..day+1 because a local day may straddle
            // partitions; the eventtime bounds then keep only the local day itself.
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

            // Despite the variable name, this query counts the cohort: users created on createDay
            // in this timezone who have no earlier creation row, excluding channel '0' and
            // platform 0.
            String loginSql = "select a.channel," +              //分渠道
                    "a.platform," +                //分平台
                    "count(distinct a.userid) " + //六日前各渠道的创角用户数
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

            Map<String, UserDayLeftBean> result = new HashMap<>();
            while (rsc.next()) {
                Integer cid = rsc.getInt(1);
                int pid = rsc.getInt(2);
                // For example, channel 12 and platform 2 give "12_2", which is split back into the
                // two insert parameters.
                String id = cid + "_" + pid;

                UserDayLeftBean bean = new UserDayLeftBean();
                bean.setId(id);
                bean.setUserCreateNum(rsc.getInt(3));
                result.put(id, bean);
            }

            // This query starts from activity rows inside the window. b must match a creation on
            // createDay, and c must find no earlier creation, so only cohort members who were
            // active are counted.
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
                // Active groups absent from the denominator, such as channel '0' or platform 0,
                // are skipped, so the division always has a positive cohort count.
                if (bean != null) {
                    Integer userCreateNum = bean.getUserCreateNum();

                    Integer userLoginNum = rsl.getInt(3);
                    bean.setLoginUserNum(userLoginNum);
                    // For example, 15 active out of 200 created gives 0.075.
                    bean.setDayLeft(ComputeUtil.retainFourDecimal(userLoginNum.floatValue() / userCreateNum.floatValue()));
                }
            }

            String wjh_sql="insert into "+TABLE+" (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_seven_left) values (?,?,0,?,?,?,?,?)";
            pst=getMysqlStatement(wjh_sql);
            // Deleting first, on the insert's own connection, lets a rerun for the same day and
            // timezone overwrite its results.
            try (PreparedStatement psd = pst.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ? and serverid = 0 and platformid != 0 and channelid != 0")) {
                psd.setString(1, createDay);
                psd.setString(2, timezone);
                psd.executeUpdate();
            }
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
        // The method runs only with exactly three arguments and a first argument that
        // DateUtil.getDay accepts.
        if (args.length != 3) return;
        if (DateUtil.getDay(args[0]) == null) return;

        RealTimeUserSevenLeft op = new RealTimeUserSevenLeft();
        op.selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
