/*
 * Measures how many devices created on one earlier day still logged in on a statistic day, per
 * server and tag value, and rewrites those counts and a retention rate into
 * device_120day_left_tag. selectAndInsertMysql derives the creation day from dateStr and runs two
 * queries on the big-data statement. ComputeUtil merges both results into one map of beans, and
 * the method then sends a delete and one insert per bean as a single batch before committing.
 */
package com.fennolor.bi.compute.offline_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Device120DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dateStr, String id) throws Exception {
        LOGGER.info("start, day={}, statementId={}", dateStr, id);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement st = null;
        ResultSet createResultSet = null;
        ResultSet resultSet = null;
        // day is the cohort's creation date, shifted from dateStr by offset -119. It filters the
        // cohort and the delete, while dateStr only chooses the login day in dayuseractive.
        String day = DateUtil.getFewDaysAgoString(dateStr, -119);
        // Returns before any statement is opened, so the finally block below is never reached.
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            st = getBigDataStatement(id);
            // 计算各服务器、标签下当天创建的设备数
            createResultSet = st.executeQuery(
                    "select serverid, tagvalue, count(distinct deviceid) from tagtotalmaccreate where dt = '" + day
                            + "' and platform = 0 and serverid != 0 and channel = '0'" + " group by serverid,tagvalue");
            Map<String, UserDayLeftBean> statistic = new HashMap<>();
            // Loads the create counts from the first query into the shared statistic map before
            // the login pass writes into the same map.
            ComputeUtil.computeLeftUserCreateNumById(createResultSet, statistic);

            // 计算这些设备在统计日登录的数量
            resultSet = st.executeQuery(
                    "select a.serverid,a.tagvalue,count(distinct a.deviceid) from (select distinct serverid, deviceid, tagvalue from tagtotalmaccreate where dt = '"
                            + day + "' and platform = 0 and serverid != 0 and channel = '0') as a inner join (select distinct serverid,deviceid from dayuseractive where dt = '"
                            + dateStr + "') as b on a.deviceid = b.deviceid " + "and a.serverid = b.serverid"
                            + " group by a.serverid, a.tagvalue");

            // The inner join matches on both deviceid and serverid, so a device active on dateStr
            // only under another server is not counted. Only groups with at least one such device
            // come back.
            ComputeUtil.computeLeftLoginUserNumById(resultSet, statistic);

            // 插入数据
            mysqlStatement = getMysqlStatement(
                    "insert into device_120day_left_tag (day,serverid,channelid,platformid,tagvalue,devicecreatenum,logindevicenum,device_left_rate) values (?,?,'0','0',?,?,?,?)");
            // Queued ahead of the insert rows. Its filter covers every tag value of the channel
            // '0', platform '0', nonzero-server rows that this job writes for day.
            mysqlStatement.addBatch("delete from device_120day_left_tag where day = '" + day
                    + "' and platformid = '0' and channelid = '0' and serverid != '0'");
            Timestamp day1 = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : statistic.entrySet()) {
                UserDayLeftBean bean = entry.getValue();
                String key = bean.getId();
                // The bean id is serverid and tagvalue joined by "_"; it is split at the first "_"
                // only, so the tag value keeps any underscore.
                String serverId = key.split("_", 2)[0];
                // For example an id of "12_vip_a" gives serverId "12" and tagValue "vip_a". An id
                // with no "_" makes index 1 throw ArrayIndexOutOfBoundsException.
                String tagValue = key.split("_", 2)[1];
                mysqlStatement.setTimestamp(1, day1);
                mysqlStatement.setString(2, serverId);
                mysqlStatement.setString(3, tagValue);
                mysqlStatement.setInt(4, bean.getUserCreateNum());// 创建设备数量
                mysqlStatement.setInt(5, bean.getLoginUserNum());// 统计日登录设备数量
                mysqlStatement.setFloat(6, bean.getDayLeft());// 留存率
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, st, createResultSet, resultSet);
        }
    }

    /**
     * Expects a date string and a statement id. With any other argument count, or when
     * DateUtil.getDay returns null for the date, it exits without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new Device120DayLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
