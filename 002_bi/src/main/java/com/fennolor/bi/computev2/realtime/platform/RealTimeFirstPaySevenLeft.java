/*
 * Computes seven-day retention, per platform, for paying users whose payuser createday is six days
 * before the given day. It reads the cohort size per platform into a map, then merges into the
 * same map how many of those users appear in realtime_activeuser on the given day. The map is then
 * written as one committed batch to firstpay_user_seven_left, dated with the cohort day, after
 * that day's old rows for the timezone are deleted.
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

public class RealTimeFirstPaySevenLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "firstpay_user_seven_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insert = null;
        PreparedStatement createNumPState = null;
        PreparedStatement loginNumPState =  null;
        ResultSet createNumRs = null;
        ResultSet loginNumRs = null;
        //计算7日新增的day数据
        String createDay = DateUtil.getFewDaysAgoString(day,-6);
        try{
            String timeRange;
            // With multiple timezones, eventtime is bounded to the local day in the given
            // timezone. logday is widened by one day on each side so that events of that local day
            // stored under a neighbouring logday are still scanned. Otherwise a single logday is
            // used: the day with its dashes removed, compared as an unquoted number.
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
            // This step fills resMap keyed by platform and must run before the login counts are
            // merged into the same map.
            ComputeUtil.computeLeftUserCreateNum(createNumRs,resMap);
            // The inner join keeps only cohort users, chosen with the same filters as the query
            // above, who have a realtime_activeuser row inside timeRange. The platform is taken
            // from payuser, so both counts are grouped the same way.
            loginNumPState = getMysqlReadStatement("select b.platform, count(distinct a.userid) " +
                    "from (select distinct userid from realtime_activeuser a where " +timeRange  + ") a " +
                    "inner join (select distinct platform, userid from payuser where createday = '" + createDay + "' and timezone = " + timezone + " and serverid =0 and platform !=0 and channel ='0')b on a.userid = b.userid group by b.platform");
            loginNumRs = loginNumPState.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(loginNumRs,resMap);

            insert = getMysqlStatement("insert into " + TABLE + " (day,timezone,platformid,beforenum,afternum,firstpay_user_seven_left) values (?,"+timezone+",?,?,?,?)");
            // Deleting the cohort day's rows for this timezone first lets the job be rerun without
            // piling up rows. Rows with platformid '0' are left alone.
            insert.execute("delete from " + TABLE + " where day = '" + createDay + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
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
            insert.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insert,createNumPState, loginNumPState, createNumRs, loginNumRs);
        }
    }

    public static void main(String[] args) throws Exception {
        // When there are not exactly three arguments, or the first does not parse as a day, it
        // returns without doing anything. The arguments are the day, the statement id and the
        // timezone.
        if(args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeFirstPaySevenLeft tool = new RealTimeFirstPaySevenLeft();
        tool.selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
