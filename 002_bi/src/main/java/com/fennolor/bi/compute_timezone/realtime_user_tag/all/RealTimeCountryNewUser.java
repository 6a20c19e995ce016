/*
 * Counts, per tag value, the tagged users active during the given day in the given timezone who
 * have no totalusercreate record for this timezone dated before that day. It upserts one row per
 * tag into realtime_new_user_tag, stamped with the HH:mm of the latest activity's five-minute
 * bucket. The work is one read query, a batch of upserts and a commit.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_new_user_tag";

    @Override
    public void selectAndInsertMysql(String day, String ds, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, ds, timezone);

        TimeUtil time = new TimeUtil();
        PreparedStatement insert = null, select = null;
        ResultSet resultSet = null;

        // logday区间
        String bd = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        // One extra logday on each side covers a timezone day that spans two logday values;
        // eventtime narrows it to the exact day.
        String ed = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");

        // 当前日期时区零点的时间戳
        long bts = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        // 当前日期时区23:59:59的时间戳
        long ets = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            // newUser
            String sql = "select (select date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute from realtime_activeuser force index(activeuser_logday_index) where logday >=" + bd + " and logday <=" + ed + " and eventtime >=" + bts + " and eventtime <=" + ets + ") as fiveminute, b.tagvalue, count(distinct a.userid) as nums from realtime_activeuser a force index(activeuser_logday_index)  inner join realtime_tag b on a.userid=b.userid left join totalusercreate c on a.userid=c.userid and c.createday <'" + day + "' and c.timezone = " + timezone + "  where a.logday >=" + bd + " and a.logday <=" + ed + " and a.eventtime >=" + bts + " and a.eventtime <=" + ets + " and c.userid is null group by b.tagvalue";
            select = getMysqlReadStatement(sql);
            resultSet = select.executeQuery();

            sql = "insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,new_user) values (?," + timezone + ",?,?,?,?,?,?) ON DUPLICATE KEY UPDATE new_user=VALUES(new_user)";
            insert = getMysqlStatement(sql);

            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                insert.setTimestamp(1, ts);
                // Characters 11 to 15 of the shifted datetime are "HH:mm"; a null tagvalue is
                // stored as "Unknown".
                insert.setString(2, resultSet.getString(1).substring(11, 16));
                insert.setString(3, "0");
                insert.setString(4, "0");
                insert.setString(5, "0");
                insert.setString(6, resultSet.getString(2) == null ? "Unknown" : resultSet.getString(2));
                insert.setInt(7, resultSet.getInt(3));
                insert.addBatch();
            }
            // On a duplicate key only new_user is overwritten, so each run refreshes the count for
            // its bucket.
            insert.executeBatch();
            insert.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(select, insert, resultSet);
        }
    }

    /**
     * Only runs with exactly three arguments whose first DateUtil.getDay accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryNewUser realTimeCountryNewUser = new RealTimeCountryNewUser();
            realTimeCountryNewUser.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
