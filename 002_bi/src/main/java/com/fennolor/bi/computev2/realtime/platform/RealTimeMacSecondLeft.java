/*
 * Computes next-day device retention per platform: how many devices first created on the day
 * before the given day were active in realtime_activeuser on the given day.
 * ComputeUtil.country30Left() chooses between two pairs of queries. One pair reads
 * tagtotalmaccreate with fixed server, channel and platform filters. The other derives first
 * creation from totalmaccreate by excluding devices that have an earlier createDay in the same
 * timezone. Cohort and active counts are merged in a platform-keyed map and written as one batch
 * to realtime_mac_second_left under the cohort day.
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

public class RealTimeMacSecondLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_mac_second_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ipstm = null;
        PreparedStatement createNumPState = null;
        PreparedStatement loginNumPState =  null;
        ResultSet createNumRs = null;
        ResultSet loginNumRs = null;
        //计算次日新增的day数据
        String createDay = DateUtil.getFewDaysAgoString(day,-1);
        try{
            String timeRange;
            // In multi-timezone mode the eventtime bounds hold the query to the local day in the
            // given timezone. The logday window, from the day before to the day after, catches
            // that day's events stored under a neighbouring logday. Otherwise one logday equal to
            // the day without dashes is used.
            if(is_multi_timezone.equals("true")){
                String oneBeforeDay = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
                String afterOneDay = DateUtil.getFewDaysAgoString(day,1).replaceAll("-","");
                long beginTimeStamp = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
                long endTimeStamp = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
                timeRange = " a.logday >=" + oneBeforeDay + " and a.logday <=" + afterOneDay + " and a.eventtime >=" + beginTimeStamp + " and a.eventtime <=" + endTimeStamp +" ";
            }else{
                String logDayStr = day.replaceAll("-","");
                timeRange = " a.logday = " + logDayStr + " ";
            }

            // 选择新增设备的统计来源表
            ComputeUtil util = new ComputeUtil();
            // This branch counts devices whose tag-table createDay is the cohort day, limited to
            // serverid 0, channel '0' and a non-zero platform.
            if(util.country30Left()){
                createNumPState = getMysqlReadStatement("select platform, count(distinct deviceid) from tagtotalmaccreate where createDay = ? and timezone = " +timezone +" and serverid =0 and channel ='0' and platform !=0 group by platform");
                createNumPState.setString(1,createDay);
            }else{
                // The self left join keeps cohort-day rows t for which no row b of the same device
                // has an earlier createDay in this timezone, so only devices first seen on the
                // cohort day count. A device also created two days earlier is dropped. Both
                // placeholders take the cohort day.
                createNumPState = getMysqlReadStatement("select t.platform,count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b on t.deviceid = b.deviceid and b.timezone = "+timezone+" and b.createDay < ? where t.createDay = ? and t.timezone = "+timezone+" and b.deviceid is null and t.platform != 0 group by t.platform");
                createNumPState.setString(1,createDay);
                createNumPState.setString(2,createDay);
            }
            createNumRs = createNumPState.executeQuery();
            Map<String,UserDayLeftBean> resMap = new HashMap<String,UserDayLeftBean>();
            ComputeUtil.computeLeftUserCreateNum(createNumRs,resMap);
            // The same check picks the login query as picked the cohort query, so both counts come
            // from the same device table.
            if(util.country30Left()){
                loginNumPState = getMysqlReadStatement("select a.platform, count(distinct a.deviceid) from (select distinct platform, deviceid from tagtotalmaccreate where createDay = ? and timezone = " + timezone + " and serverid =0 and channel ='0' and platform !=0)a inner join (select distinct deviceid from realtime_activeuser a where " + timeRange + ")b on a.deviceid = b.deviceid group by a.platform");
                loginNumPState.setString(1,createDay);
            }else{
                // This starts from activity inside timeRange and keeps devices that have a
                // totalmaccreate row on the cohort day (b not null) and none earlier (c null). It
                // then counts distinct devices per platform of b. Both placeholders are the cohort
                // day.
                loginNumPState = getMysqlReadStatement("select b.platform,count(distinct b.deviceid) from realtime_activeuser a left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? and b.timezone = " +
                        timezone +
                        " left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? and c.timezone = " +
                        timezone+
                        " where " + timeRange +
                        " and b.deviceid is not null and c.deviceid is null group by b.platform");
                loginNumPState.setString(1,createDay);
                loginNumPState.setString(2,createDay);
            }

            loginNumRs = loginNumPState.executeQuery();
            // Adds the active counts to the entries already created from the cohort result.
            ComputeUtil.computeLeftLoginUserNum(loginNumRs,resMap);

            ipstm = getMysqlStatement("insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_second_left) values (?,"+timezone+",'0','0',?,?,?,?)");
            // Old rows for the cohort day and timezone are deleted so a rerun replaces them.
            // platformid '0' rows stay.
            ipstm.execute("delete from " + TABLE + " where day = '" + createDay + "' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");
            // Rows are dated with the cohort day, not the run day.
            Timestamp ts = new Timestamp(DateUtil.getDay(createDay).getTime());
            for(Map.Entry<String,UserDayLeftBean> entry : resMap.entrySet()){
                UserDayLeftBean userDayLeftBean = entry.getValue();
                ipstm.setTimestamp(1,ts);
                ipstm.setString(2,userDayLeftBean.getId());
                ipstm.setInt(3,userDayLeftBean.getUserCreateNum());
                ipstm.setInt(4,userDayLeftBean.getLoginUserNum());
                ipstm.setFloat(5,userDayLeftBean.getDayLeft());
                ipstm.addBatch();
            }
            ipstm.executeBatch();
            ipstm.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // All statements and result sets are closed even when a step throws.
            closeAllConnection(ipstm,createNumPState, loginNumPState, createNumRs, loginNumRs);
        }
    }

    public static void main(String[] args) throws Exception {
        if(args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeMacSecondLeft tool = new RealTimeMacSecondLeft();
        tool.selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
