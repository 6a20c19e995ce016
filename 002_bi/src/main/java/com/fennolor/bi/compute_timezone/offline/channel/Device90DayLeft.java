/*
 * Calculates per-channel 90-day device retention for one timezone. From the big-data store it
 * takes the devices created on the cohort day (platform 0, server 0, channel not '0') and counts
 * them per channel. It then counts how many of those devices appear in dayuseractive on the run
 * day. Both results meet in one map through ComputeUtil. A batch clears the cohort day's rows,
 * inserts one row per map entry, and is committed.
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
 * @Description 90天设备留存
 */
public class Device90DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid, timezone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statement = null;
        Statement statementBigData = null;
        ResultSet resultSetCreate = null;
        ResultSet resultSetLogin = null;

        // 数据回推90天
        String cohortDay = DateUtil.getFewDaysAgoString(day, -89);
        // This window uses an offset of -89. A cohort day rejected by DateUtil.isOpenedDate stops
        // the run before any statement exists, leaving stored data unchanged.
        if (!DateUtil.isOpenedDate(cohortDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        // Resources opened here are released in finally, even when a query or the batch throws.
        try {
            statementBigData = getBigDataStatement(statementid);

            //每个渠道90天前新创建的设备数
            String sqlCreateNum = "select channel,count(distinct deviceid) from totalmaccreate where dt = '" + cohortDay + "' and timezone=" + timezone + " and platform = 0 " +
                    "and serverid = 0 and channel != '0' group by channel";
            resultSetCreate = statementBigData.executeQuery(sqlCreateNum);
            Map<String, UserDayLeftBean> map = new HashMap();
            ComputeUtil.computeLeftUserCreateNum(resultSetCreate, map);

            //每个渠道90天前新创建的设备数，当天登陆数
            String loginNumSql = "select a.channel,count(distinct a.deviceid) from (select distinct channel,deviceid from totalmaccreate where dt = '" + cohortDay + "' and timezone=" + timezone + " " +
                    "and platform = 0 and serverid = 0 and channel != '0') " +
                    "as a left join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b on a.deviceid = b.deviceid " +
                    "where b.deviceid is not null group by a.channel";
            // Only cohort devices that have a matching row in dayuseractive for the run day
            // survive the non-null filter. For example, 150 created with 20 active gives 20.
            resultSetLogin = statementBigData.executeQuery(loginNumSql);
            // This call reuses the map filled from the creation query, so the creation counts must
            // already be loaded.
            ComputeUtil.computeLeftLoginUserNum(resultSetLogin, map);

            //把结果插入到mysql数据库中
            String mysqlSql = "insert into device_90day_left (day,timezone,channelid,devicecreatenum,logindevicenum,leftnum) values (?," + timezone + ",?,?,?,?)";
            // Because timezone is concatenated into the SQL, each row binds only five values:
            // cohort day, channel id, the two counts and the retention value.
            statement = getMysqlStatement(mysqlSql);

            String deleteSql = "delete from device_90day_left where day = '" + cohortDay + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone=" + timezone + "";
            // The delete runs first within the batch, so repeated runs for a cohort day replace
            // its rows. If the map is empty, nothing is inserted after it.
            statement.addBatch(deleteSql);

            // Each row carries the cohort day as its day value.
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
            // The end log is reached only when both the batch and the commit succeed.
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            //关闭所有连接
            closeAllConnection(statement, statementBigData, resultSetCreate, resultSetLogin);
        }
    }

    public static void main(String[] args) throws Exception {
        // Exactly three arguments are needed, and the first must parse with DateUtil.getDay.
        // Otherwise it returns without output.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new Device90DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
