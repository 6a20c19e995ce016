/*
 * Computes retention per channel and tag value for users registered two days before the given day,
 * counting how many of them were active on the given day. A registration-count query and an
 * activity query are passed in turn to ComputeUtil, which builds a map of UserDayLeftBean keyed by
 * channel and tag. Existing channel-level rows for the registration day and timezone are then
 * deleted, and each map entry is batch-inserted into realtime_user_third_left_tag and committed.
 * main starts it from three command-line arguments.
 */
package com.fennolor.bi.computev2.realtime_user_tag.channel;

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
 * 三日留存
 */
public class RealTimeCountryUserThirdLeft extends SQLBase {

    private static final Logger logger = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_third_left_tag";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone)
            throws Exception {

        logger.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil time = new TimeUtil();

        PreparedStatement systmt = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        // The cohort day is day minus two; both the delete and the inserted rows use this date
        // rather than day.
        String threebeforetoday = DateUtil.getFewDaysAgoString(day, -2);

        try
        {
            String loginTimeCondition = "";
            String loginDay = null;
            // With multiple timezones, logdays from day-1 to day+1 are scanned and narrowed by
            // eventtime to the timezone's local day, with values inlined; the single-timezone
            // branch instead leaves one logday placeholder for the date's digits.
            if(is_multi_timezone.equals("true")) {
                String logdayrangestart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String logdayrangend = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long daystart = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long dayend = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                loginTimeCondition = " b.logday >=" + logdayrangestart + " and b.logday <=" + logdayrangend + " and b.eventtime >="+daystart + " and b.eventtime <=" + dayend + " ";
            }else {
                loginDay = day.replaceAll("-", "");
                loginTimeCondition = " b.logday = ? ";
            }

            // Registered users on the cohort day per channel and tag value, restricted to server 0
            // and platform 0 and excluding channel '0'.
            String sql1 = "select channel, tagvalue, count(distinct userid) from tagtotalusercreate where timezone = ? and createDay = '"+threebeforetoday+"' and platform = 0 and serverid = 0 and channel != '0' group by channel, tagvalue";
            //统计注册用户
            stmt1 = getMysqlReadStatement(sql1);
            stmt1.setString(1, timezone);
            rs1 = stmt1.executeQuery();
            Map<String, UserDayLeftBean> leftTagUserMap = new HashMap<String, UserDayLeftBean>();
            // leftTagUserMap is filled here first and the login pass below writes into it too;
            // rows are inserted only for its entries.
            ComputeUtil.computeLeftUserCreateNumById(rs1, leftTagUserMap);

            // Cohort users found active on day; a channel and tag pair with no active users yields
            // no row from this query.
            String sql2 = "select a.channel, a.tagvalue, count(distinct a.userid) from (select distinct channel, tagvalue, userid from tagtotalusercreate where createday='"+ threebeforetoday +"' and timezone=? and platform = 0 and serverid = 0 and channel != '0')a inner join realtime_activeuser b on a.userid=b.userid where "+ loginTimeCondition +" group by a.channel, a.tagvalue";

            stmt2 = getMysqlReadStatement(sql2);
            // The timezone placeholder precedes the WHERE filter, so the logday value, when
            // present, binds as parameter 2.
            stmt2.setString(1, timezone);
            if (loginDay != null) {
                stmt2.setString(2, loginDay);
            }
            rs2 = stmt2.executeQuery();
            ComputeUtil.computeLeftLoginUserNumById(rs2, leftTagUserMap);

            systmt = getMysqlStatement("insert into"+ " "+ TABLE +" "+ "(day, timezone, serverid, channelid, platformid, tagvalue, usercreatenum, loginusernum,user_left_rate) values (?,?,'0',?,'0',?,?,?,?)");
            // Deleting this timezone's channel-level rows for the cohort day first lets reruns
            // replace earlier results; the delete uses the insert's connection.
            PreparedStatement deleteStmt = systmt.getConnection().prepareStatement("delete from "+ TABLE +" where day = ? and timezone = ? and platformid = '0' and channelid != '0' and serverid = '0'");
            try {
                deleteStmt.setString(1, threebeforetoday);
                deleteStmt.setString(2, timezone);
                deleteStmt.execute();
            } finally {
                deleteStmt.close();
            }
            Timestamp ts = new Timestamp(DateUtil.getDay(threebeforetoday).getTime());
            for(Map.Entry<String, UserDayLeftBean> entry : leftTagUserMap.entrySet())
            {
                UserDayLeftBean userDayLeftBean = entry.getValue();
                String channelid_tagvalue = userDayLeftBean.getId();
                // Channel and tag value are taken back from the bean id by splitting at its first "_"
                // only.
                String channelId = channelid_tagvalue.split("_", 2)[0];
                String tagValue = channelid_tagvalue.split("_", 2)[1];
                // Each row carries the cohort-day timestamp, the channel and tag split from the
                // bean id, and the bean's two counts and rate; serverid and platformid are '0' in
                // the SQL.
                systmt.setTimestamp(1, ts);
                systmt.setString(2, timezone);
                systmt.setString(3, channelId);
                systmt.setString(4, tagValue);
                systmt.setInt(5, userDayLeftBean.getUserCreateNum());
                systmt.setInt(6, userDayLeftBean.getLoginUserNum());
                systmt.setFloat(7, userDayLeftBean.getDayLeft());
                systmt.addBatch();
            }
            // One batch holds every entry and is committed once at the end.
            systmt.executeBatch();
            systmt.getConnection().commit();

            logger.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(systmt, stmt1, stmt2, rs1, rs2);
        }
    }


    /**
     * Does nothing unless exactly three arguments are passed and DateUtil.getDay returns a
     * non-null date for the first.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            return;
        }
        if(DateUtil.getDay(args[0])==null) {
            return;
        }
        new RealTimeCountryUserThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
