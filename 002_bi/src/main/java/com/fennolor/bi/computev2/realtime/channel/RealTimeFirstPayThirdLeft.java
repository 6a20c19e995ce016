/*
 * Computes third-day retention per channel for payers whose first payment was two days before the
 * run day, and rewrites those rows in firstpay_user_third_left. It follows the same sequence as
 * the seven-day job. First it counts the payer cohort per channel, then the cohort members active
 * on the run day, merging both into one map via ComputeUtil. After that it deletes the cohort
 * day's rows for the timezone, batch-inserts one row per channel and commits. Only the cohort
 * offset and the target table differ.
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
 * 计算从 00:00-day 23:59:59的数据
 *
 *  查出前两天首次付费的账号在今天的登录账号数、总账号数
 * (今天登录的账号数/总账号数)
 *
 *
 */
public class RealTimeFirstPayThirdLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    /**
     * Target table; its name doubles as the column that receives the ratio.
     */
    private static final String TABLE = "firstpay_user_third_left";

    public RealTimeFirstPayThirdLeft() {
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

        // Cohort day for run day D is D-2, so D is the cohort's third day counting the payment day
        // as the first. It must be computed before the single-timezone branch removes the dashes
        // from day.
        String beforDay = DateUtil.getFewDaysAgoString(day, -2); 
        
        try {
        	String sql ;  
            // This branch reads is_multi_timezone with equals on the field itself, so the field
            // must be non-null here. The logday window from D-1 to D+1 limits the scan, while the
            // eventtime bounds cut it to the local calendar day in timezone.
            if (is_multi_timezone.equals("true")) {
            	String shijiandayBefore = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String shijiandayAfter = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
                sql = " a.logday >=" + shijiandayBefore + " and a.logday <=" + shijiandayAfter + " and a.eventtime >=" + startTime + " and a.eventtime <=" + endTime + " ";
            } else{
            	// day is replaced by its undashed form and is used afterwards only in this logday
            	// filter.
            	day = day.replaceAll("-", "");
            	sql = " a.logday = " + day + " ";
            }

            // Cohort count per channel: distinct payuser userids created on beforDay, serverid 0,
            // platform 0 and a channel other than '0', with the timezone as the only placeholder.
            userCreateStatement = getMysqlReadStatement("select channel, count(distinct userid) from payuser where createday = '" + beforDay + "' and timezone = ? and serverid =0 and platform =0 and channel !='0' group by channel");
            userCreateStatement.setString(1, timezone);
            userCreateSet = userCreateStatement.executeQuery();
            Map<String,UserDayLeftBean> idUserDayLeftNumMap = new HashMap<String, UserDayLeftBean>();
            // The map keyed by channel is filled first with cohort sizes; the login counts are
            // merged into the same map below.
            ComputeUtil.computeLeftUserCreateNum(userCreateSet, idUserDayLeftNumMap);

            // Active run-day users are deduplicated, then inner-joined to the cohort, so a user
            // counts once per channel they are listed under in payuser for that day.
            loginStatement = getMysqlReadStatement("select b.channel, count(distinct a.userid) from (select distinct userid from realtime_activeuser a where " + sql + ") a "
                    + "inner join (select distinct channel, userid from payuser where createday = '" + beforDay + "' and timezone = ? and serverid =0 and platform =0 and channel !='0')b on a.userid = b.userid group by b.channel");
            loginStatement.setString(1, timezone);
            loginSet = loginStatement.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(loginSet, idUserDayLeftNumMap);

            insertStatement = getMysqlStatement("insert into " + TABLE
                    + " (day,timezone,channelid,beforenum,afternum,"+TABLE+") values "
                    + "(?,?,?,?,?,?)");

            //刷新数据时删除原有的天数据
            PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from " + TABLE + " where day = '" + beforDay + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone = ?");
            // Rows for the cohort day, this timezone and non-'0' channels are deleted before
            // inserting, on the insert statement's connection, so reruns overwrite instead of
            // adding duplicates.
            try {
                deleteStatement.setString(1, timezone);
                deleteStatement.execute();
            } finally {
                deleteStatement.close();
            }

            Timestamp time;
            // Rows are dated with the cohort day, which is what the delete above matches on.
            time = new Timestamp(DateUtil.getDay(beforDay).getTime());

            // Each channel in the map yields one insert, carrying the cohort size, login count and
            // the bean's retention value.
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

            // The commit follows the batch on the same connection that ran the delete.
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
        // The job runs only with exactly three arguments and a day string that DateUtil.getDay can
        // parse; otherwise it exits silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeFirstPayThirdLeft().selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
