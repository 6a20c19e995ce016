/*
 * Computes seven-day retention per channel for users whose first payment fell six days before the
 * run day, and rewrites those rows in firstpay_user_seven_left. selectAndInsertMysql counts that
 * payer cohort per channel from payuser, then counts how many of them appear in
 * realtime_activeuser on the run day. Both counts are merged into one map through ComputeUtil. It
 * then deletes the cohort day's existing rows, batch-inserts one row per map entry and commits.
 * main checks its three arguments and runs the job once.
 */
package com.fennolor.bi.computev2.realtime.channel;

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
 * 计算firstpay_user_seven_left
 *
 *
 */
public class RealTimeFirstPaySevenLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    /**
     * Target table; its name is also used as the column that receives the retention value in the
     * insert.
     */
    private static final String TABLE = "firstpay_user_seven_left";

    public RealTimeFirstPaySevenLeft() {
    }
    
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement userCreateStatement = null;
        PreparedStatement loginStatement = null;
        ResultSet userCreateSet = null;
        ResultSet loginSet = null;

        // Cohort day six days before the run day: a run for day D counts payers created on D-6, so
        // D is their seventh day counting the first. It is computed here, while day still has its
        // dashes, because the single-timezone branch below strips them.
        String beforDay = DateUtil.getFewDaysAgoString(day, -6);
        
        try {
            String sql ;
            // In multi-timezone mode, the logday range from D-1 to D+1 (dashes removed) narrows
            // the rows scanned. The eventtime bounds then keep only events between local 00:00:00
            // and 23:59:59 of D in the given timezone, since that local day can reach into
            // neighbouring logday values.
            if ("true".equals(is_multi_timezone)) {
                String before = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String after = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
                sql = " a.logday >=" + before + " and a.logday <=" + after + " and a.eventtime >=" + startTime + " and a.eventtime <=" + endTime + " ";
            } else{
                // day is reassigned to its compact form; after this it is used only in the logday
                // filter.
                day = day.replaceAll("-", "");
                sql = " a.logday = " + day + " ";
            }
        
            // Cohort size per channel: distinct payers created on beforDay in this timezone,
            // restricted to serverid 0, platform 0 and channels other than '0'.
            userCreateStatement = getMysqlReadStatement("select channel, count(distinct userid) from payuser where createday = '" + beforDay + "' and timezone = ? and serverid =0 and platform =0 and channel !='0' group by channel");
            userCreateStatement.setString(1, timezone);
            userCreateSet = userCreateStatement.executeQuery();
            Map<String,UserDayLeftBean> idUserDayLeftNumMap = new HashMap<String, UserDayLeftBean>();
            // The create counts and, below, the login counts are fed into this same map keyed by
            // channel, which the insert loop later reads.
            ComputeUtil.computeLeftUserCreateNum(userCreateSet, idUserDayLeftNumMap);

            // The inner join keeps only run-day active users who belong to the cohort. Distinct on
            // both sides keeps repeated activity rows or duplicate payuser rows from inflating a
            // channel's count.
            loginStatement = getMysqlReadStatement("select b.channel, count(distinct a.userid) from (select distinct userid from realtime_activeuser a where " + sql + ") a "
                    + "inner join (select distinct channel, userid from payuser where createday = '" + beforDay + "' and timezone = ? and serverid =0 and platform =0 and channel !='0')b on a.userid = b.userid group by b.channel");
            loginStatement.setString(1, timezone);
            loginSet = loginStatement.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(loginSet, idUserDayLeftNumMap);

            insertStatement = getMysqlStatement("insert into " + TABLE
                    + " (day,timezone,channelid,beforenum,afternum,"+TABLE+") values "
                    + "(?,?,?,?,?,?)");

            //刷新数据时删除原有的天数据
            PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from " + TABLE + " where day = '" + beforDay + "' and serverid = '0' " +
                    "and platformid = '0' and channelid != '0' and timezone = ?");
            // Existing rows for the cohort day, timezone and non-'0' channels are removed first,
            // on the insert statement's own connection, so a rerun replaces them and the commit
            // below is issued on that same connection.
            try {
                deleteStatement.setString(1, timezone);
                deleteStatement.execute();
            } finally {
                deleteStatement.close();
            }

            Timestamp time;
            // The stored day is the cohort day, not the run day, matching the delete filter above.
            time = new Timestamp(DateUtil.getDay(beforDay).getTime());

            // One row is written per map entry; if both queries return nothing, the batch is empty
            // and only the delete takes effect.
            for(Map.Entry<String, UserDayLeftBean> entry : idUserDayLeftNumMap.entrySet()){
                UserDayLeftBean userDayLeftBean = entry.getValue();
                insertStatement.setTimestamp(1, time);
                insertStatement.setString(2, timezone);
                insertStatement.setString(3, userDayLeftBean.getId());
                insertStatement.setInt(4, userDayLeftBean.getUserCreateNum());
                insertStatement.setInt(5, userDayLeftBean.getLoginUserNum());
                insertStatement.setFloat(6, userDayLeftBean.getDayLeft());
                insertStatement.addBatch();
            }

            insertStatement.executeBatch();
            // The commit is reached only after executeBatch returns; an exception earlier skips
            // it, while the finally block still closes the statements and result sets.
            insertStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertStatement,userCreateStatement,loginStatement,userCreateSet,loginSet);
        }
    }
    
    /**
     * 程序入口
     */
    public static void main(String[] args) throws Exception {
        // Exactly three arguments are expected (day, statementId, timezone), and day must parse
        // through DateUtil.getDay; otherwise the program returns without doing anything.
        // statementId is only logged.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeFirstPaySevenLeft().selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
