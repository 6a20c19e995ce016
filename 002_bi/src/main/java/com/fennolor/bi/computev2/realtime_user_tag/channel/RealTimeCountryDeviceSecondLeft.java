/*
 * Computes next-day device retention per channel and tag: the devices created on the day before
 * the given day, and how many of them were active on the given day. Creation counts are read first
 * into a map through ComputeUtil.computeLeftUserCreateNumById. Login counts are then merged into
 * the same map by computeLeftLoginUserNumById, so this order is required. The rows already stored
 * for the creation day are deleted, and one row per map entry is inserted with the bean's rate,
 * then committed. Rows are dated by the creation day, not by the given day.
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

public class RealTimeCountryDeviceSecondLeft extends SQLBase {
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    private final static String TABLE = "realtime_device_second_left_tag";
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement createStatement =  null;
        PreparedStatement loginStatement = null;
        ResultSet rsCreate = null;
        ResultSet rsLogin = null;
        // createDay is one day before day, and it is the date the output rows carry.
        String createDay = DateUtil.getFewDaysAgoString(day, -1);

        try {
            String logTime ;
            if (is_multi_timezone.equals("true")){
                String beforeOneDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextOneDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long stamp_st2	= TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long stamp_et2 	= TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                logTime = " logday >=" + beforeOneDay + " and logday <=" + nextOneDay + " and eventtime >=" + stamp_st2 + " and eventtime <=" + stamp_et2 + " ";
            } else {
                // day is reformatted as yyyyMMdd here; after this it is read only through logTime.
                day = day.replaceAll("-","");
                logTime= " logday = " + day + " ";
            }

            //次日创号
            createStatement = getMysqlReadStatement("select channel, tagvalue, count(distinct deviceid) from tagtotalmaccreate " +
                    "where createDay = '"  + createDay + "' and timezone = " + timezone + " and platform = 0 and " +
                    "serverid = 0 and channel != '0' group by channel, tagvalue");
            rsCreate = createStatement.executeQuery();

            //留存登陆
            //总创号留存（注：登陆的设备为当天的所有创号设备）
            Map<String, UserDayLeftBean> map = new HashMap<>();
            // The map is filled from the creation counts before any login counts exist.
            ComputeUtil.computeLeftUserCreateNumById(rsCreate, map);
            // The distinct devices created on createDay are inner-joined with the distinct devices
            // active under the day filter, giving the retained devices per channel and tag.
            loginStatement = getMysqlReadStatement("select a.channel, a.tagvalue, count(distinct a.deviceid) from " +
                    "(select distinct channel, tagvalue, deviceid from tagtotalmaccreate where createDay = '" + createDay + "' and timezone = " + timezone +
                    " and platform = 0 and serverid = 0 and channel != '0')a inner join (select distinct deviceid from realtime_activeuser " +
                    "where " + logTime + ")b on a.deviceid = b.deviceid " +
                    "group by a.channel, a.tagvalue");
            rsLogin = loginStatement.executeQuery();
            ComputeUtil.computeLeftLoginUserNumById(rsLogin, map);
            insertStatement = getMysqlStatement("insert into " + TABLE + " (day, timezone, serverid, channelid, " +
                    "platformid, tagvalue, devicecreatenum, logindevicenum, device_left_rate) values (?," + timezone + ",'0',?,'0',?,?,?,?)");
            //删除数据库中原来计算的数据，保证幂等性
            insertStatement.execute("delete from " + TABLE + " where day = '" + createDay +
                    "' and timezone = " + timezone + " and platformid = '0' and channelid != '0' and serverid = '0'");
            Timestamp ts = new Timestamp(DateUtil.getDay(createDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()){
                UserDayLeftBean leftBean = entry.getValue();
                // The bean id holds the channel and the tag, joined by "_".
                String key = leftBean.getId();
                // The key is split at its first "_" only: the channel, then the whole tag.
                String channelid = key.split("_", 2)[0];
                String tagValue = key.split("_", 2)[1];
                insertStatement.setTimestamp(1, ts);
                insertStatement.setString(2, channelid);
                insertStatement.setString(3, tagValue);
                insertStatement.setInt(4, leftBean.getUserCreateNum());
                insertStatement.setInt(5, leftBean.getLoginUserNum());
                // The rate comes from the bean, which has both the creation count and the login
                // count for the id.
                insertStatement.setFloat(6, leftBean.getDayLeft());
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // All three statements and both result sets are closed, even on failure.
            closeAllConnection(insertStatement, createStatement, loginStatement, rsCreate, rsLogin);
        }
    }

    public static void main(String[] args) throws Exception {
        // The job runs only with three arguments whose first parses as a date.
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) == null) {
                return;
            }
            new RealTimeCountryDeviceSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
