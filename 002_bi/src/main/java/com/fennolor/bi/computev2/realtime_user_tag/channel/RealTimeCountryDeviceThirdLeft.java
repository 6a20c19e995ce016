/*
 * Computes retention two days after creation per channel and tag: the devices created two days
 * before the given day, and how many of them were active on the given day. The creation counts per
 * channel and tag are put into a map first. The active counts are merged into that map next, so
 * the two ComputeUtil calls must stay in this order. The old rows for the creation day are deleted
 * and one row per map entry is inserted and committed, dated by the creation day. main runs the
 * job only with three arguments whose first parses as a date.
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

public class RealTimeCountryDeviceThirdLeft extends SQLBase {
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    private final static String TABLE = "realtime_device_third_left_tag";
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement createStatement =  null;
        PreparedStatement loginStatement = null;
        ResultSet rsCreate = null;
        ResultSet rsLogin = null;
        // createDay is two days before day, and it is the date the output rows carry.
        String createDay = DateUtil.getFewDaysAgoString(day, -2);

        try {
            String logTime;
            if (is_multi_timezone.equals("true")){
                String beforeOneDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextOneDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long stamp_st2	= TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long stamp_et2 	= TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // The b. prefix is needed because this fragment sits in a query that joins
                // tagtotalmaccreate a with realtime_activeuser b.
                logTime = " b.logday >=" + beforeOneDay + " and b.logday <=" + nextOneDay + " and b.eventtime >=" + stamp_st2 + " and b.eventtime <=" + stamp_et2 + " ";
            } else {
                // day is reformatted as yyyyMMdd for the single-day logday filter.
                day = day.replaceAll("-","");
                logTime= " b.logday = " + day + " ";
            }
            //两天前创号
            createStatement = getMysqlReadStatement("select channel, tagvalue, count(distinct deviceid) from tagtotalmaccreate " +
                    "where createDay = '"  + createDay + "' and timezone = " + timezone + " and platform = 0 and " +
                    "serverid = 0 and channel != '0' group by channel, tagvalue");
            rsCreate = createStatement.executeQuery();

            //留存登陆
            Map<String, UserDayLeftBean> map = new HashMap<>();
            // The creation counts must be in the map before the login counts are merged into it.
            ComputeUtil.computeLeftUserCreateNumById(rsCreate, map);
            // Created devices are joined directly to their activity rows; count(distinct) keeps a
            // device with many activity rows from being counted more than once. Unlike the
            // creation query, this query filters only on createday, timezone and the day filter,
            // not on platform, serverid or channel.
            loginStatement = getMysqlReadStatement("select a.channel, a.tagvalue, count(distinct a.deviceid) from " +
                    "tagtotalmaccreate a inner join realtime_activeuser b on a.deviceid = b.deviceid  " +
                    "where a.createday='" + createDay + "' and a.timezone=" + timezone + " and " + logTime + " group by a.channel, a.tagvalue");
            rsLogin = loginStatement.executeQuery();
            ComputeUtil.computeLeftLoginUserNumById(rsLogin, map);
            insertStatement = getMysqlStatement("insert into " + TABLE + " (day, timezone, serverid, channelid, " +
                    "platformid, tagvalue, devicecreatenum, logindevicenum, device_left_rate) values (?," + timezone + ",'0',?,'0',?,?,?,?)");
            //删除数据库中原来计算的数据，保证幂等性
            insertStatement.execute("delete from " + TABLE + " where day = '" + createDay +
                    "' and timezone = " + timezone + " and platformid = '0' and channelid != '0' and serverid = '0'");
            // The day column holds the creation day.
            Timestamp ts = new Timestamp(DateUtil.getDay(createDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()){
                UserDayLeftBean leftBean = entry.getValue();
                String key = leftBean.getId();
                // Channel and tag are recovered by splitting the key at its first "_" only, so a
                // tag holding "_" stays whole.
                String channelid = key.split("_", 2)[0];
                String tagValue = key.split("_", 2)[1];
                insertStatement.setTimestamp(1, ts);
                insertStatement.setString(2, channelid);
                insertStatement.setString(3, tagValue);
                insertStatement.setInt(4, leftBean.getUserCreateNum());
                insertStatement.setInt(5, leftBean.getLoginUserNum());
                // getDayLeft supplies the rate from the bean's two counts.
                insertStatement.setFloat(6, leftBean.getDayLeft());
                insertStatement.addBatch();
            }
            // All entries go out in one batch, and the commit below also covers the delete.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes every statement and result set, even on failure.
            closeAllConnection(insertStatement, createStatement, loginStatement, rsCreate, rsLogin);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) == null) {
                return;
            }
            new RealTimeCountryDeviceThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
