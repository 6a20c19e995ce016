/*
 * Recomputes, for one day and timezone, how many first-pay devices from each earlier pay day and
 * channel are active today, and their share. Only pay days from day-59 to yesterday are
 * considered, clamped to the open date. One query yields the counts, and the method deletes the
 * day's channel rows and batch-inserts one row per pay day and channel. The job stops early when
 * yesterday is not an open date.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeFirstPayDeviceDaysLeft extends SQLBase {
    private final static Logger logger = LoggerFactory.getLogger("calculate");
    private final static String TABLE = "first_pay_device_days_left";

    public RealTimeFirstPayDeviceDaysLeft() {
    }

    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        logger.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        PreparedStatement pstmtLeft = null;
        ResultSet massiveCreateLeft = null;

        String yesterday = DateUtil.getFewDaysAgoString(day, -1);
        String fiftynine = DateUtil.getFewDaysAgoString(day, -59);

        // If yesterday is before the open date there is no earlier pay day to measure, so nothing
        // is deleted or written.
        if(!DateUtil.isOpenedDate(yesterday)) {
            return;
        }

        // Moves the window start up to mOpenDate when day-59 falls before it; the end stays
        // yesterday.
        if(!DateUtil.isOpenedDate(fiftynine)){
            fiftynine = mOpenDate;
        }

        try {
            String selectRealTime;
            List<Object> realTimeParams = new ArrayList<>();
            // This query's real-time subquery has no alias, so the columns are unprefixed.
            // Multi-timezone mode inlines a three-day logday range and the local-day eventtime
            // bounds; otherwise logday is bound as a parameter.
            if(is_multi_timezone.equals("true")){
                String yesterday_timeZone = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                Long startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
                Long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);

                selectRealTime = " logday >= " +yesterday_timeZone + " and logday <= " + tomorrow +
                        " and eventtime >= " + startTime + " and eventtime <=" + endTime;
            }else {
                String select_logday = day.replaceAll("-", "");
                selectRealTime = " logday = ? ";
                realTimeParams.add(select_logday);
            }

            pstmt = getMysqlStatement("insert into first_pay_device_days_left (day, timezone, serverid, channelid, platformid, first_pay_day, tagvalue, first_pay_device_num, login_device_num, device_days_left) values " +
                    "(?,?,?,?,?,?,?,?,?,?)");
            // Clears this day's channel rows for the timezone before the new ones are batched, so
            // reruns replace them.
            try (PreparedStatement deleteStmt = pstmt.getConnection().prepareStatement("delete from first_pay_device_days_left where day = ? and timezone = ? and serverid = '0' and channelid != '0' and platformid = '0'")) {
                deleteStmt.setString(1, day);
                deleteStmt.setString(2, timezone);
                deleteStmt.execute();
            }

            // 新增付费设备数
            String createSql = "select a.createday, '', a.newdevice, ifnull(b.leftdevice, 0), a.channel from (" +
                    "select createday, channel, count(distinct deviceid) as newdevice from paydevice force index(createday_index) where createday >= ? and createday <= ? and timezone=? " +
                    "group by createday, channel)a left join (" +
                    "select a.mindt, a.channel, count(distinct a.deviceid) leftdevice from " +
                    "(select distinct createday as mindt, deviceid, channel from paydevice force index(createday_index) where createday>=? " +
                    "and createday<=? and timezone=?)a inner join (" +
                    "select distinct deviceid from realtime_activeuser where "+selectRealTime+") b on " +
                    "a.deviceid = b.deviceid group by a.mindt, a.channel)b on a.createday = b.mindt and a.channel = b.channel order by a.createday";
            pstmtLeft = getMysqlReadStatement(createSql);
            // Indexes 1 to 3 and 4 to 6 repeat the same window and timezone for the two paydevice
            // subqueries; any logday value follows at 7.
            pstmtLeft.setString(1, fiftynine);
            pstmtLeft.setString(2, yesterday);
            pstmtLeft.setString(3, timezone);
            pstmtLeft.setString(4, fiftynine);
            pstmtLeft.setString(5, yesterday);
            pstmtLeft.setString(6, timezone);
            setParameters(pstmtLeft, 7, realTimeParams);
            massiveCreateLeft = pstmtLeft.executeQuery();

            Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());
            while(massiveCreateLeft.next()){
                Integer payDeviceNum = massiveCreateLeft.getInt(3);
                Integer loginDeviceNum = massiveCreateLeft.getInt(4);
                pstmt.setTimestamp(1, dayTime);
                pstmt.setString(2, timezone);
                pstmt.setString(3, "0");
                pstmt.setString(4, massiveCreateLeft.getString(5));
                pstmt.setString(5, "0");
                // first_pay_day receives the pay day from the query, while day holds the job's own
                // date.
                pstmt.setString(6, massiveCreateLeft.getString(1));
                pstmt.setString(7, massiveCreateLeft.getString(2));
                pstmt.setInt(8, payDeviceNum);
                pstmt.setInt(9, loginDeviceNum);
                // Retention = active/paying, rounded to 4 places, e.g. 3/8 gives 0.375; payDeviceNum is
                // at least 1 because each group has a device.
                pstmt.setFloat(10, ComputeUtil.retainFourDecimal((float) loginDeviceNum /payDeviceNum));
                pstmt.addBatch();
            }
            // All rows are sent as one batch and then committed on the insert connection.
            pstmt.executeBatch();
            pstmt.getConnection().commit();

            logger.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmt, pstmtLeft, massiveCreateLeft);

        }
    }

    /**
     * Sets list values at consecutive indexes from startIndex; nothing is bound when the list is
     * empty.
     */
    private static void setParameters(PreparedStatement statement, int startIndex, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(startIndex + i, params.get(i));
        }
    }

    /**
     * Proceeds only when exactly three arguments arrive and the first is a date DateUtil.getDay
     * accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                new RealTimeFirstPayDeviceDaysLeft().selectAndInsertMysql(args[0],args[1],args[2]);
            }
        }
    }
}
