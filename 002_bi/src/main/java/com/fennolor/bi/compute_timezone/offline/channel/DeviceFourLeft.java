/*
 * Works out four-day device retention per channel for one timezone. It counts devices created on
 * the cohort day in totalmaccreate (platform 0, server 0, channel not '0') per channel. It then
 * counts how many of them were active in dayuseractive on the run day. ComputeUtil merges these
 * counts into one map. A committed batch clears the cohort day's rows and writes one row per
 * entry, with the retention value stored in the device_four_left column.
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
 * @Description 四日设备留存
 */
public class DeviceFourLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid, timezone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statement = null;
        Statement statementBigData = null;
        ResultSet resultSetCreate = null;
        ResultSet resultSetLogin = null;

        // 数据回推四天
        String cohortDay = DateUtil.getFewDaysAgoString(day, -3);
        // An offset of -3 gives the four-day window. A cohort day that DateUtil.isOpenedDate
        // rejects makes the method log and return before opening anything.
        if (!DateUtil.isOpenedDate(cohortDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        // Closing happens in finally, so the statements and result sets are released even after an
        // exception.
        try {
            statementBigData = getBigDataStatement(statementid);

            //每个渠道四天前新创建的设备数
            String sqlCreateNum = "select channel,count(distinct deviceid) from totalmaccreate where dt = '" + cohortDay + "' and timezone=" + timezone + " and platform = 0 " +
                    "and serverid = 0 and channel != '0' group by channel";
            resultSetCreate = statementBigData.executeQuery(sqlCreateNum);
            Map<String, UserDayLeftBean> map = new HashMap();
            ComputeUtil.computeLeftUserCreateNum(resultSetCreate, map);

            //每个渠道四天前新创建的设备数，当天登陆数
            String loginNumSql = "select a.channel,count(distinct a.deviceid) from (select distinct channel,deviceid from totalmaccreate where dt = '" + cohortDay + "' and timezone=" + timezone + " and " +
                    "platform = 0 and serverid = 0 and channel != '0') " +
                    "as a left join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b on a.deviceid = b.deviceid " +
                    "where b.deviceid is not null group by a.channel";
            // Only cohort devices matched in dayuseractive on the run day pass the non-null
            // filter. For example, 90 created with 40 active gives 40 for that channel.
            resultSetLogin = statementBigData.executeQuery(loginNumSql);
            // This call fills the same map the creation counts went into, so those counts are
            // loaded before this one.
            ComputeUtil.computeLeftLoginUserNum(resultSetLogin, map);

            //把结果插入到mysql数据库中
            String mysqlSql = "insert into device_four_left (day,timezone,channelid,devicecreatenum,logindevicenum,device_four_left) values (?," + timezone + ",?,?,?,?)";
            // With timezone written into the SQL, the statement binds five values: cohort day,
            // channel id, created count, active count and the device_four_left value.
            statement = getMysqlStatement(mysqlSql);

            String deleteSql = "delete from device_four_left where day = '" + cohortDay + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone=" + timezone + "";
            // Because the delete is queued first, a repeated run for the cohort day overwrites
            // instead of duplicating. An empty map leaves only the delete to execute.
            statement.addBatch(deleteSql);

            // Each inserted row gets the cohort day as its day.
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
            statement.getConnection().commit();
            // The end log line follows only a successful batch and commit.
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            //关闭所有连接
            closeAllConnection(statement, statementBigData, resultSetCreate, resultSetLogin);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments with a first one that DateUtil.getDay can parse. Otherwise
        // it returns without computing anything.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new DeviceFourLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
