/*
 * Computes new-user retention per server and tag value for users created on createDay, offset -2
 * from the run day, counting those active on day. It uses the same pipeline as
 * RealTimeCountryUserSecondLeft. A create count per serverid and tagvalue fills leftData through
 * ComputeUtil, and an active count joined on userid and serverid is merged into it. The rows for
 * createDay and timezone in realtime_user_third_left_tag are then deleted, rewritten in one batch
 * and committed.
 */
package com.fennolor.bi.computev3.realtime_user_tag.server;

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

/*
 按地区算新增后3天剩余
    */
public class RealTimeCountryUserThirdLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_third_left_tag";


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement createStatement = null;
        PreparedStatement activeStatement = null;
        PreparedStatement insertStatement = null;
        ResultSet createResultSet = null;
        ResultSet activeResultSet = null;
        // The -2 offset is the only difference from the second-day job; the activity window below
        // is still built around day.
        String createDay = DateUtil.getFewDaysAgoString(day, -2);
        try {
            String logdayCondition;
            String eventTimeCondition;
            // The flag is inherited and matched against the literal string "true".
            if(is_multi_timezone.equals("true")){
                String mindt = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
                String maxdt = DateUtil.getFewDaysAgoString(day,1).replaceAll("-","");
                long minEventTime = TimeUtil.strToTimestamp(day + " 00:00:00" , timezone);
                long maxEventTime = TimeUtil.strToTimestamp(day + " 23:59:59" , timezone);
                logdayCondition = " b.logday >=" + mindt + " and b.logday <=" + maxdt + " ";
                // The logday range spans offsets -1 to +1 around day, and eventtime limits it to
                // day's 00:00:00 through 23:59:59 in timezone.
                eventTimeCondition = "and b.eventtime >=" + minEventTime +" and b.eventtime <=" + maxEventTime + " ";
            }
            else{
                // In single-timezone mode, logday is matched to day directly, with no eventtime
                // bound.
                logdayCondition = " b.logday = " + DateUtil.getFewDaysAgoString(day,0).replaceAll("-","") + " ";
                eventTimeCondition = "";
            }

            createStatement = getMysqlReadStatement("select serverid, tagvalue, count(distinct userid) from " +
                    "tagtotalusercreate where timezone = ? and createDay = ? " +
                    "and platform = 0 and serverid != 0 and channel = '0' group by serverid, tagvalue");
            createStatement.setString(1, timezone);
            createStatement.setString(2, createDay);
            createResultSet = createStatement.executeQuery();

            Map<String,UserDayLeftBean> leftData = new HashMap<>();

            // The create count must fill leftData before the active count is merged into it.
            ComputeUtil.computeLeftUserCreateNumById(createResultSet,leftData);

            activeStatement = getMysqlReadStatement("select a.serverid, a.tagvalue, count(distinct a.userid) from "+
                    "(select distinct serverid, tagvalue, userid from tagtotalusercreate where createday=? and timezone="+
                    "? and platform = 0 and serverid != 0 and channel = '0')a inner join realtime_activeuser b on a.userid=b.userid and a.serverid=b.serverid "+
                    "where "+logdayCondition+eventTimeCondition+" group by a.serverid, a.tagvalue");
            // Binding order here is createday then timezone, the opposite of the create query.
            activeStatement.setString(1, createDay);
            activeStatement.setString(2, timezone);

            activeResultSet = activeStatement.executeQuery();

            ComputeUtil.computeLeftLoginUserNumById(activeResultSet,leftData);


            insertStatement = getMysqlStatement("insert into " + TABLE + " " +
                    "(day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values " +
                    "(?,?,?,'0','0',?,?,?,?)");

            //清除指定历史数据
            try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement(
                    "delete from "+TABLE+" where day = ? and timezone = ?"
                    +" and platformid = '0' and channelid = '0' and serverid != '0'")) {
                // The delete uses createDay, the same date written into each inserted row, so only
                // this job's prior output for that day and timezone is removed.
                deleteStatement.setString(1, createDay);
                deleteStatement.setString(2, timezone);
                deleteStatement.execute();
            }

            // The row date comes from createDay, parsed back to a Date, not from the run day.
            Timestamp useTime = new Timestamp(DateUtil.getDay(createDay).getTime());
            for(Map.Entry<String, UserDayLeftBean> single : leftData.entrySet()){
                UserDayLeftBean current = single.getValue();
                // With limit 2, an id such as 12_a_b yields serverid 12 and tagvalue a_b.
                String idTeam[] = current.getId().split("_", 2);
                insertStatement.setTimestamp(1,useTime);
                insertStatement.setString(2,timezone);
                insertStatement.setString(3,idTeam[0]);
                insertStatement.setString(4,idTeam[1]);
                insertStatement.setInt(5,current.getUserCreateNum());
                insertStatement.setInt(6,current.getLoginUserNum());
                insertStatement.setFloat(7,current.getDayLeft());
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();
            // The commit goes to the insert statement's connection, the same one the delete ran
            // on.
            insertStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }
        finally {
            closeAllConnection(insertStatement,createStatement,activeStatement,createResultSet,activeResultSet);
        }
    }

    /**
     * Runs only with exactly three arguments and a day that DateUtil.getDay can parse; any other
     * input returns without output.
     */
    public static void main(String args[]) throws Exception {
        if (args.length == 3) {
            if(DateUtil.getDay(args[0]) == null){
                return;
            }
            RealTimeCountryUserThirdLeft computeApp = new RealTimeCountryUserThirdLeft();
            computeApp.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
