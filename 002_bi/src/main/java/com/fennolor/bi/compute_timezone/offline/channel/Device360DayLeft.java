/*
 * Builds per-channel 360-day device retention for one timezone. It counts devices created on the
 * cohort day in totalmaccreate (platform 0, server 0, channel not '0'), then counts how many of
 * them show up in dayuseractive on the run day. Both counts go into one map through ComputeUtil.
 * Each map entry becomes an insert row in a batch that starts with a delete of that cohort day's
 * rows. The batch is committed at the end.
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
 * @Description 360天设备留存
 */
public class Device360DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid, timezone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statement = null;
        Statement statementBigData = null;
        ResultSet resultSetCreate = null;
        ResultSet resultSetLogin = null;

        // 数据回推360天
        String cohortDay = DateUtil.getFewDaysAgoString(day, -359);
        // The window uses an offset of -359. A cohort day that DateUtil.isOpenedDate rejects ends
        // the run early, after only a log line, with no connection opened.
        if (!DateUtil.isOpenedDate(cohortDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        // Whatever fails inside this block, the finally clause still closes the two statements and
        // the two result sets.
        try {
            statementBigData = getBigDataStatement(statementid);

            //每个渠道360天前新创建的设备数
            String sqlCreateNum = "select channel,count(distinct deviceid) from totalmaccreate where dt = '" + cohortDay + "' and timezone=" + timezone + " and platform = 0 " +
                    "and serverid = 0 and channel != '0' group by channel";
            resultSetCreate = statementBigData.executeQuery(sqlCreateNum);
            Map<String, UserDayLeftBean> map = new HashMap();
            ComputeUtil.computeLeftUserCreateNum(resultSetCreate, map);

            //每个渠道360天前新创建的设备数，当天登陆数
            String loginNumSql = "select a.channel,count(distinct a.deviceid) from (select distinct channel,deviceid from totalmaccreate where dt = '" + cohortDay + "' and timezone=" + timezone + " " +
                    "and platform = 0 and serverid = 0 and channel != '0') " +
                    "as a left join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b on a.deviceid = b.deviceid " +
                    "where b.deviceid is not null group by a.channel";
            // Filtering the left join on a non-null b.deviceid turns it into a match. A channel
            // whose 500 cohort devices include 45 active on the run day yields 45.
            resultSetLogin = statementBigData.executeQuery(loginNumSql);
            // The active counts land in the map that already holds the creation counts, so the
            // creation query runs first.
            ComputeUtil.computeLeftLoginUserNum(resultSetLogin, map);

            //把结果插入到mysql数据库中
            String mysqlSql = "insert into device_360day_left (day,timezone,channelid,devicecreatenum,logindevicenum,leftnum) values (?," + timezone + ",?,?,?,?)";
            // Only day, channel id and the three numbers are bound. timezone is already part of
            // the SQL string.
            statement = getMysqlStatement(mysqlSql);

            String deleteSql = "delete from device_360day_left where day = '" + cohortDay + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone=" + timezone + "";
            // Putting the delete first in the batch makes a rerun for the same cohort day
            // overwrite rather than duplicate. An empty map leaves just this delete in the batch.
            statement.addBatch(deleteSql);

            // Every inserted row is stamped with the cohort day, not the run day.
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
            // The end log line runs only when the batch and the commit both complete.
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            //关闭所有连接
            closeAllConnection(statement, statementBigData, resultSetCreate, resultSetLogin);
        }
    }

    public static void main(String[] args) throws Exception {
        // Anything other than exactly three arguments, or a first argument that DateUtil.getDay
        // cannot parse, returns without running.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new Device360DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
