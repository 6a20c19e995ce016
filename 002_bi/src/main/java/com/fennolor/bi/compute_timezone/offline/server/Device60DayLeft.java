/*
 * Computes per-server 60-day device retention for one time zone and saves it in device_60day_left.
 * Devices created on each server on the cohort date are counted. The same devices are then matched
 * against day's activity table, and ComputeUtil collects both counts into a map keyed by server.
 * That map is written as a batch that first deletes the cohort date's existing rows, and the batch
 * is then committed.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Device60DayLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet resultSet1 = null, resultSet2 = null;
        // BigDecimal parsing throws on non-numeric text and normalises numbers such as "+8" to
        // "8"; the result goes straight into the SQL text, unquoted.
        timezone = new BigDecimal(timezone).toPlainString();
        //60天之前
        String time = DateUtil.getFewDaysAgoString(day, -59);
        // time, at offset -59 (one less than 60), is the creation date, and currentDay, at offset
        // 0, is the login date checked against it.
        String currentDay = DateUtil.getFewDaysAgoString(day, 0);
        // Returning here precedes any connection, so no table is touched.
        if (!DateUtil.isOpenedDate(time)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            statement = getBigDataStatement(statementId);
            // 获取time这一天创建角色的人数
            resultSet1 = statement.executeQuery(
                    "select serverid,count(distinct deviceid) from totalmaccreate where dt = '" + time
                            + "' and timezone="+timezone+" and platform = 0 and serverid != 0 and channel = '0' group by serverid");
            Map<String, UserDayLeftBean> userDayLeftBeanMap = new HashMap<>();
            // This ResultSet must be drained now: under JDBC, the next executeQuery on the same
            // Statement closes it.
            ComputeUtil.computeLeftUserCreateNum(resultSet1, userDayLeftBeanMap);

            // 获取time这一天创建角色new，并且day这一天登录的人数
            resultSet2 = statement.executeQuery(
                    "select a.serverid,count(distinct a.deviceid) " +
                            "from (select distinct serverid,deviceid from totalmaccreate where dt = '" + time + "' and timezone="+timezone+" and platform = 0 and serverid != 0 and channel = '0') as a " +
                            "left join (select distinct serverid,deviceid from dayuseractive where dt = '" + currentDay + "' and timezone="+timezone+") b " +
                            "on a.deviceid = b.deviceid and a.serverid = b.serverid where b.deviceid is not null group by a.serverid");
            // Only cohort devices found in dayuseractive on currentDay with the same serverid
            // survive the not-null filter; e.g. 50 created and 12 returning on server 3 give
            // (3,50) earlier and (3,12) here.
            ComputeUtil.computeLeftLoginUserNum(resultSet2, userDayLeftBeanMap);

            preparedStatement = getMysqlStatement("insert into device_60day_left (day,timezone,serverid,devicecreatenum,logindevicenum,leftnum) values (?,"+timezone+",?,?,?,?)");
            // 防止重复插入
            preparedStatement.addBatch("delete from device_60day_left where day = '" + time + "' and platformid = '0' and channelid = '0' and serverid != '0' and timezone="+timezone+"");
            // Queued before the inserts, the delete clears that cohort date's rows so reruns
            // replace them; stored rows carry the cohort date, not day.
            Timestamp sqlDate = new Timestamp(DateUtil.getDay(time).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : userDayLeftBeanMap.entrySet()) {
                UserDayLeftBean userDayLeftBean = entry.getValue();
                preparedStatement.setTimestamp(1, sqlDate);
                preparedStatement.setString(2, userDayLeftBean.getId());
                preparedStatement.setInt(3, userDayLeftBean.getUserCreateNum());
                preparedStatement.setInt(4, userDayLeftBean.getLoginUserNum());
                preparedStatement.setFloat(5, userDayLeftBean.getDayLeft());
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            // A single commit applies the delete and every insert together.
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, statement, resultSet1, resultSet2);
        }
    }

    
    public static void main(String[] args) throws Exception{
        // Any argument count other than three, or a day DateUtil.getDay cannot parse, makes main
        // return silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        Device60DayLeft device60DayLeft = new Device60DayLeft();
        device60DayLeft.selectAndInsertMysql(args[0], args[1],args[2]);
    }

   
}
