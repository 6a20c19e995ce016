/*
 * Computes 120-day device retention per tag for one time zone and stores it in
 * device_120day_left_tag. selectAndInsertMysql first derives the creation date of the device
 * cohort from day. On one big-data Statement it then counts the distinct devices created on that
 * date per tag, and how many of them are active on day. ComputeUtil merges both counts into one
 * map keyed by tag. The map is written as one batch that first clears that date's all-dimension
 * rows, and the batch is then committed.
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

public class Device120DayLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String time_zone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, time_zone);
        // The zone is pasted unquoted into every SQL string, so it is first normalised to plain
        // decimal text. Non-numeric input throws NumberFormatException before any connection
        // opens, and exponent input such as 1E+1 becomes 10.
        time_zone = new BigDecimal(time_zone).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        Statement statement = null;
        ResultSet tagCreate = null;
        ResultSet loginAndCreate = null;

        // 判断当前时间的date, 是否 早于 开服时间+间隔时间
        String openServerDate = DateUtil.getFewDaysAgoString(day, -119);
        // The offset -119 makes day the 120th day when the creation date counts as the first.
        // Returning here happens before any statement opens, so nothing needs closing.
        if (!DateUtil.isOpenedDate(openServerDate)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            statement = getBigDataStatement(statementId);
            tagCreate = statement.executeQuery("select tagvalue,count(distinct deviceid) from tagtotalmaccreate where dt = '" + openServerDate + "' and timezone = " + time_zone + " and platform = 0 and serverid = 0 and channel = '0' group by tagvalue");
            Map<String, UserDayLeftBean> totalDay = new HashMap<String, UserDayLeftBean>();
            ComputeUtil.computeLeftUserCreateNum(tagCreate, totalDay);
            // Running this query on the same Statement closes tagCreate under JDBC, so the create
            // counts must already be in the map. The inner join keeps only cohort devices that are
            // active on day.
            loginAndCreate = statement.executeQuery("select a.tagvalue,count(distinct a.deviceid) from (select distinct deviceid,tagvalue from tagtotalmaccreate where dt = '" + openServerDate + "' and timezone = " + time_zone + " and platform = 0 and serverid = 0 and channel = '0') as a inner join (select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone = " + time_zone + ") as b on a.deviceid = b.deviceid group by a.tagvalue");
            ComputeUtil.computeLeftLoginUserNum(loginAndCreate, totalDay);
            pstmt = getMysqlStatement("insert into device_120day_left_tag (day,timezone,serverid,channelid,platformid,tagvalue,devicecreatenum,logindevicenum,device_left_rate) values (?,"+ time_zone +",?,?,?,?,?,?,?)");
            // This delete is queued before the inserts so that a rerun for the same creation date
            // replaces its rows instead of adding to them. With an empty map, only this delete
            // runs.
            pstmt.addBatch("delete from device_120day_left_tag where day = '" + openServerDate + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone = " + time_zone + "");

            // Rows are stored under the creation date, not under day.
            Timestamp day_ts = new Timestamp(DateUtil.getDay(openServerDate).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : totalDay.entrySet()) {
                UserDayLeftBean d = entry.getValue();
                pstmt.setTimestamp(1, day_ts);
                pstmt.setString(2, "0");
                pstmt.setString(3, "0");
                pstmt.setString(4, "0");
                pstmt.setString(5, d.getId());
                pstmt.setInt(6, d.getUserCreateNum());
                pstmt.setInt(7, d.getLoginUserNum());
                pstmt.setFloat(8, d.getDayLeft());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmt, statement, tagCreate, loginAndCreate);
        }

    }

    public static void main(String[] args) throws Exception {

        // Expects day, statementId and time zone. Any other argument count, or a date that getDay
        // cannot parse, does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new Device120DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }

}
