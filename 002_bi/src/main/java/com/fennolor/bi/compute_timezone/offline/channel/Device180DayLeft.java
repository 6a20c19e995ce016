/*
 * Computes 180-day device retention per channel for one timezone and stores it in MySQL. It reads
 * the devices first created on the cohort day (platform 0, server 0, channel not '0') from the
 * big-data store. It then counts which of those devices were active on the run day. ComputeUtil
 * merges both counts into one map. A single batch deletes the cohort day's existing rows, inserts
 * one row per map entry, and is then committed.
 */
package com.fennolor.bi.compute_timezone.offline.channel;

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

/**
 * @Description 180天设备留存
 */
public class Device180DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid, timezone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statement = null;
        Statement statementBigData = null;
        ResultSet resultSetCreate = null;
        ResultSet resultSetLogin = null;

        // 数据回推180天
        String cohortDay = DateUtil.getFewDaysAgoString(day, -179);
        // An offset of -179 is used for the 180-day window. If DateUtil.isOpenedDate rejects the
        // cohort day, the method returns before any statement is opened, so stored rows stay
        // untouched.
        if (!DateUtil.isOpenedDate(cohortDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        // The finally block closes both statements and both result sets, whether the queries and
        // the batch succeed or throw.
        try {
            statementBigData = getBigDataStatement(statementid);

            //每个渠道180天前新创建的设备数
            String sqlCreateNum = "select channel,count(distinct deviceid) from totalmaccreate where dt = '" + cohortDay + "' and timezone=" + timezone + " and platform = 0 " +
                    "and serverid = 0 and channel != '0' group by channel";
            resultSetCreate = statementBigData.executeQuery(sqlCreateNum);
            Map<String, UserDayLeftBean> map = new HashMap();
            ComputeUtil.computeLeftUserCreateNum(resultSetCreate, map);

            //每个渠道180天前新创建的设备数，当天登陆数
            String loginNumSql = "select a.channel,count(distinct a.deviceid) from (select distinct channel,deviceid from totalmaccreate where dt='" + cohortDay + "' and timezone=" + timezone + " and " +
                    "platform = 0 and serverid = 0 and channel != '0') " +
                    "as a left join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b on a.deviceid = b.deviceid " +
                    "where b.deviceid is not null group by a.channel";
            // The left join plus 'b.deviceid is not null' keeps only cohort devices that also
            // appear in dayuseractive on the run day. For example, 200 new devices in a channel
            // with 30 of them active gives that channel a count of 30.
            resultSetLogin = statementBigData.executeQuery(loginNumSql);
            // This call fills the same map that computeLeftUserCreateNum already filled, so the
            // creation counts are loaded first.
            ComputeUtil.computeLeftLoginUserNum(resultSetLogin, map);

            //把结果插入到mysql数据库中
            String mysqlSql = "insert into device_180day_left (day,timezone,channelid,devicecreatenum,logindevicenum,leftnum) values (?," + timezone + ",?,?,?,?)";
            // timezone is written into the SQL text, which leaves five placeholders: cohort day,
            // channel id, created count, active count and retention value.
            statement = getMysqlStatement(mysqlSql);

            String deleteSql = "delete from device_180day_left where day = '" + cohortDay + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone=" + timezone + "";
            // The delete is queued ahead of the inserts so that rerunning a cohort day replaces
            // its rows instead of adding more. If the map is empty, the batch holds only this
            // delete.
            statement.addBatch(deleteSql);

            Timestamp cohortDayTimestamp = new Timestamp(DateUtil.getDay(cohortDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                UserDayLeftBean deviceDayLeftBean = entry.getValue();
                statement.setTimestamp(1, cohortDayTimestamp);
                statement.setString(2, deviceDayLeftBean.getId());
                statement.setInt(3, deviceDayLeftBean.getUserCreateNum());
                statement.setInt(4, deviceDayLeftBean.getLoginUserNum());
                statement.setFloat(5, deviceDayLeftBean.getDayLeft());
                statement.addBatch();
            }

            //执行sql
            statement.executeBatch();
            // The elapsed-time log is reached only after the batch and the commit have both
            // succeeded.
            statement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            //关闭所有连接
            closeAllConnection(statement, statementBigData, resultSetCreate, resultSetLogin);
        }

    }

    public static void main(String[] args) throws Exception {
        // Expects exactly three arguments: day, statement id and timezone. With any other count,
        // or a day DateUtil.getDay cannot parse, it returns silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new Device180DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
