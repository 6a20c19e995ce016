/*
 * Computes three-day retention, per platform, for paying users whose payuser createday is two days
 * before the given day. Cohort sizes from payuser fill a platform-keyed map first. The counts of
 * those users found in realtime_activeuser on the given day are then merged into that map. Each
 * map entry becomes one row of firstpay_user_third_left, dated with the cohort day. Old rows for
 * that day and timezone are deleted before the batch is committed.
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

public class RealTimeFirstPayThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "firstpay_user_third_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insert = null;
        PreparedStatement createNumPState = null;
        PreparedStatement loginNumPState =  null;
        ResultSet createNumRs = null;
        ResultSet loginNumRs = null;
        //计算3日新增的day数据
        String createDay = DateUtil.getFewDaysAgoString(day,-2);
        try{
            String timeRange;
            // In multi-timezone mode the eventtime bounds are the start and end of the day in the
            // given timezone. The logday range from the day before to the day after only widens
            // the scan so no local-day event is missed. Otherwise one logday, the day without
            // dashes, selects the rows.
            if("true".equals(is_multi_timezone)){
                String oneBeforeDay = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
                String afterOneDay = DateUtil.getFewDaysAgoString(day,1).replaceAll("-","");
                long beginTimeStamp = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
                long endTimeStamp = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
                timeRange = " a.logday >=" + oneBeforeDay + " and a.logday <=" + afterOneDay + " and a.eventtime >=" + beginTimeStamp + " and a.eventtime <=" + endTimeStamp +" ";
            }else{
                String logDayStr = day.replaceAll("-","");
                timeRange = " a.logday = " + logDayStr + " ";
            }


            createNumPState = getMysqlReadStatement("select platform, count(distinct userid) from payuser where createday = '" +createDay +"' and timezone = " + timezone + " and serverid =0 and platform !=0 and channel ='0' group by platform");
            createNumRs = createNumPState.executeQuery();
            Map<String,UserDayLeftBean> resMap = new HashMap<String,UserDayLeftBean>();
            ComputeUtil.computeLeftUserCreateNum(createNumRs,resMap);
            // This counts cohort users per payuser platform who also have activity inside
            // timeRange. Cohort users with no activity drop out through the inner join.
            loginNumPState = getMysqlReadStatement("select b.platform, count(distinct a.userid) " +
                    "from (select distinct userid from realtime_activeuser a where " +timeRange  + ") a " +
                    "inner join (select distinct platform, userid from payuser where createday = '" + createDay + "' and timezone = " + timezone + " and serverid =0 and platform !=0 and channel ='0')b on a.userid = b.userid group by b.platform");
            loginNumRs = loginNumPState.executeQuery();
            // This merges the active counts into the map built from the cohort query, so it has to
            // follow that call.
            ComputeUtil.computeLeftLoginUserNum(loginNumRs,resMap);

            insert = getMysqlStatement("insert into " + TABLE + " (day,timezone,platformid,beforenum,afternum,firstpay_user_third_left) values (?,"+timezone+",?,?,?,?)");
            // Rows are removed before inserting so that a rerun for the same day and timezone
            // replaces the figures instead of duplicating them. platformid '0' rows are not
            // touched.
            insert.execute("delete from " + TABLE + " where day = '" + createDay + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
            // Every row carries the cohort day at midnight, not the day the job ran for.
            Timestamp ts = new Timestamp(DateUtil.getDay(createDay).getTime());

            for(Map.Entry<String,UserDayLeftBean> entry : resMap.entrySet()){
                UserDayLeftBean userDayLeftBean = entry.getValue();
                insert.setTimestamp(1,ts);
                insert.setString(2,userDayLeftBean.getId());
                insert.setInt(3,userDayLeftBean.getUserCreateNum());
                insert.setInt(4,userDayLeftBean.getLoginUserNum());
                insert.setFloat(5,userDayLeftBean.getDayLeft());
                insert.addBatch();
            }
            insert.executeBatch();
            // The commit is made on the insert statement's connection once the whole batch has
            // executed.
            insert.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Statements and result sets are closed here even when a query or the batch throws.
            closeAllConnection(insert,createNumPState, loginNumPState, createNumRs, loginNumRs);
        }
    }

    public static void main(String[] args) throws Exception {
        if(args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeFirstPayThirdLeft tool = new RealTimeFirstPayThirdLeft();
        tool.selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
