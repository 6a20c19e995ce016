/*
 * Computes device retention by tag, with server, channel and platform all at 0, for devices
 * created 29 days before the run day. It counts how many of those devices were active on the run
 * day. The cohort date goes through DateUtil.isOpenedDate first, and when that check fails the job
 * logs and returns. Otherwise two big-data queries fill one shared map through ComputeUtil,
 * creation counts first so login counts find their entries. The entries are written to MySQL after
 * a delete of the cohort day's all-level rows, in one batch that is then committed.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.all;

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

/**
 * Retention by tag over a 29-day gap between device creation and the run day, at the all-server,
 * all-channel, all-platform level.
 */
public class DeviceMonthLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String time_zone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, time_zone);
        // Turns the time zone into plain decimal text, for example "1E1" into "10". Anything
        // non-numeric throws before any query runs.
        time_zone = new BigDecimal(time_zone).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        Statement statement = null;
        ResultSet tagCreate = null;
        ResultSet loginAndCreate = null;

        // 判断当前时间的date, 是否 早于 开服时间+间隔时间
        String openServerDate = DateUtil.getFewDaysAgoString(day, -29);
        // If the cohort date (run day shifted by 29) falls before the opening date, there is no
        // cohort yet, so the job logs and writes nothing.
        if (!DateUtil.isOpenedDate(openServerDate)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            statement = getBigDataStatement(statementId);
            // Distinct devices per tag for the cohort day, taken only from rows where server,
            // platform and channel are all 0.
            tagCreate = statement.executeQuery("select tagvalue,count(distinct deviceid) from tagtotalmaccreate where dt = '" + openServerDate + "' and timezone = " + time_zone + " and platform = 0 and serverid = 0 and channel = '0' group by tagvalue");
            Map<String, UserDayLeftBean> totalDay = new HashMap<String, UserDayLeftBean>();
            ComputeUtil.computeLeftUserCreateNum(tagCreate, totalDay);
            // The join uses device id only, since the activity side is filtered by run day and
            // time zone but not by server.
            loginAndCreate = statement.executeQuery("select a.tagvalue,count(distinct a.deviceid) from (select distinct deviceid,tagvalue from tagtotalmaccreate where dt = '" + openServerDate + "' and timezone = " + time_zone + " and platform = 0 and serverid = 0 and channel = '0') as a inner join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone = " + time_zone + ") as b on a.deviceid = b.deviceid group by a.tagvalue");
            ComputeUtil.computeLeftLoginUserNum(loginAndCreate, totalDay);
            pstmt = getMysqlStatement("insert into device_month_left_tag (day,timezone,serverid,channelid,platformid,tagvalue,devicecreatenum,logindevicenum,device_left_rate) values (?,"+ time_zone +",?,?,?,?,?,?,?)");
            // The delete uses the same cohort day and zero keys as every insert below, so each
            // rerun for one run day replaces its earlier rows.
            pstmt.addBatch("delete from device_month_left_tag where day = '" + openServerDate + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone = " + time_zone + "");

            Timestamp day_ts = new Timestamp(DateUtil.getDay(openServerDate).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : totalDay.entrySet()) {
                UserDayLeftBean d = entry.getValue();
                pstmt.setTimestamp(1, day_ts);
                pstmt.setString(2, "0");
                pstmt.setString(3, "0");
                pstmt.setString(4, "0");
                // The bean id fills the tag value column.
                pstmt.setString(5, d.getId());
                pstmt.setInt(6, d.getUserCreateNum());
                pstmt.setInt(7, d.getLoginUserNum());
                // The stored rate comes from the bean rather than being computed here.
                pstmt.setFloat(8, d.getDayLeft());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // All four resources are closed here whether the batch succeeded or threw.
            closeAllConnection(pstmt, statement, tagCreate, loginAndCreate);
        }

    }

    public static void main(String[] args) throws Exception {

        // Does nothing unless exactly three arguments are given and DateUtil.getDay accepts the
        // first.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new DeviceMonthLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }

}
