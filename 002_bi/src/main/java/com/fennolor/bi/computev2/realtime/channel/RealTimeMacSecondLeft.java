/*
 * Computes next-day device retention per channel and stores it in realtime_mac_second_left under
 * the creation day. It counts devices created the day before the run day, then those among them
 * seen in realtime_activeuser on the run day, and stores both with their ratio.
 * ComputeUtil.country30Left selects the source. One option is tagtotalmaccreate, filtered to
 * serverid 0 and platform 0. The other is totalmaccreate with a self join that keeps only devices
 * first created on that day. Both counts pass through one map before the creation day's rows are
 * deleted, reinserted in one batch and committed.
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
 *
 */
public class RealTimeMacSecondLeft  extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    private static final String TABLE = "realtime_mac_second_left";

    public RealTimeMacSecondLeft() {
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

        // Creation day D-1 for run day D, taken while day still has its dashes and passed to the
        // queries in that dashed form.
        String beforDay = DateUtil.getFewDaysAgoString(day, -1);

        
        try {
            String sql ;  
            // In multi-timezone mode, logday from D-1 to D+1 bounds the scan and eventtime keeps
            // the local calendar day of D; otherwise day is stripped of dashes and logday alone
            // selects it.
            if (is_multi_timezone.equals("true")) {
                String shijiandayBefore = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String shijiandayAfter = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
                sql = " a.logday >=" + shijiandayBefore + " and a.logday <=" + shijiandayAfter + " and a.eventtime >=" + startTime + " and a.eventtime <=" + endTime + " ";
            } else{
            	day = day.replaceAll("-", "");
            	sql = " a.logday = " + day + " ";
            }
            
            ComputeUtil computeUtil = new ComputeUtil();
            // country30Left is evaluated here and again before the login query; both queries need
            // to come from the same branch for the map's two counts to describe the same set of
            // devices.
            if (computeUtil.country30Left()) {//从tagtotalmaccreate取前一天新增的设备
                userCreateStatement = getMysqlReadStatement("select channel, count(distinct deviceid) from tagtotalmaccreate where createDay = ? and timezone = ? and serverid =0 and channel !='0' and platform=0 group by channel");
                userCreateStatement.setString(1,beforDay);
                userCreateStatement.setString(2,timezone);
            }else {//从totalmaccreate取前一天首次新增的设备
                // Example: a device with totalmaccreate rows on D-5 and D-1 matches b through the
                // D-5 row and is excluded, so only devices whose earliest creation in this
                // timezone is D-1 are counted.
                userCreateStatement = getMysqlReadStatement("select t.channel,count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b " +
                        "on t.deviceid = b.deviceid and b.timezone = ? and b.createDay < ? " +//排除之前已新增过的设备
                        "where t.createDay = ? and t.timezone = ? and b.deviceid is null and t.channel != '0' group by t.channel");
                // Placeholders follow the SQL text: timezone and beforDay for join b, then
                // beforDay and timezone for t.
                userCreateStatement.setString(1,timezone);
                userCreateStatement.setString(2,beforDay);
                userCreateStatement.setString(3,beforDay);
                userCreateStatement.setString(4,timezone);
            }

            // The create counts fill the channel-keyed map first; the login counts are merged into
            // it after the next query.
            userCreateSet = userCreateStatement.executeQuery();

            Map<String,UserDayLeftBean> idUserDayLeftNumMap = new HashMap<String, UserDayLeftBean>();
            ComputeUtil.computeLeftUserCreateNum(userCreateSet, idUserDayLeftNumMap);
        	
            if (computeUtil.country30Left()) {//前一天新增的设备中当天登录的设备
                // Here the sql filter's alias a refers to realtime_activeuser inside derived table
                // b, so the filter text has to stay inside that subquery.
                loginStatement = getMysqlReadStatement("select a.channel, count(distinct a.deviceid) from " +
                        "(select distinct channel, deviceid from tagtotalmaccreate where createDay = ? and timezone = ? and serverid =0 and channel !='0' and platform=0)a " +
                        "inner join (select distinct deviceid from realtime_activeuser a where " + sql + ")b on a.deviceid = b.deviceid group by a.channel");
                loginStatement.setString(1,beforDay);
                loginStatement.setString(2,timezone);
            }else {//当天登录的设备中前一天首次新增的设备
                // Starting from the run day's activity, join b finds devices created on beforDay
                // and join c finds any earlier creation; the where clause keeps b present and c
                // absent. Parameters are beforDay, timezone, beforDay and timezone in that order.
                loginStatement = getMysqlReadStatement("select b.channel,count(distinct a.deviceid) from realtime_activeuser a " +
                        "left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? and b.timezone = ? " +
                        "left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? and c.timezone = ? " +
                        "where " + sql + " and b.deviceid is not null and c.deviceid is null group by b.channel");
                loginStatement.setString(1,beforDay);
                loginStatement.setString(2,timezone);
                loginStatement.setString(3,beforDay);
                loginStatement.setString(4,timezone);
            }
            loginSet = loginStatement.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(loginSet, idUserDayLeftNumMap);

            insertStatement = getMysqlStatement("insert into " + TABLE
                    + " (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_second_left) values "
                    + "(?,?,'0',?,'0',?,?,?)");
            // The delete is keyed on the creation day, matching the day written below, so a rerun
            // for the same run day replaces its rows.
            PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from " + TABLE + " where day = '" + beforDay + "' and timezone = ? and serverid = '0' and platformid = '0' and channelid != '0' ");
            try {
                deleteStatement.setString(1, timezone);
                deleteStatement.execute();
            } finally {
                deleteStatement.close();
            }
            Timestamp time;
            time = new Timestamp(DateUtil.getDay(beforDay).getTime());

            // One insert per channel in the map; index++ follows the placeholders, while serverid
            // and platformid are fixed to '0' in the SQL.
            for(Map.Entry<String, UserDayLeftBean> entry : idUserDayLeftNumMap.entrySet()){
                UserDayLeftBean userDayLeftBean = entry.getValue();
                int index = 1;
                insertStatement.setTimestamp(index++, time);
                insertStatement.setString(index++, timezone);
                insertStatement.setString(index++, userDayLeftBean.getId());
                insertStatement.setInt(index++, userDayLeftBean.getUserCreateNum());
                insertStatement.setInt(index++, userDayLeftBean.getLoginUserNum());
                insertStatement.setFloat(index++, userDayLeftBean.getDayLeft());
                insertStatement.addBatch();
            }

            insertStatement.executeBatch();
            // Commit is on the insert statement's connection, the same one that ran the delete.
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
        // Requires exactly three arguments with a parseable day; otherwise returns without
        // running.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeMacSecondLeft().selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
