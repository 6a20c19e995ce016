/*
 * Computes third-day retention of paying devices per channel into paydevice_third_left. The paying
 * day is two days before the given day, making the given day the third counted from it. Distinct
 * paying devices per non-zero channel on the paying day are counted. Then those also active in the
 * same channel on the given day are counted. Both results pass through ComputeUtil into
 * userLeftMap, which is inserted under the paying day after a queued delete, then committed.
 */
package com.fennolor.bi.computev2.offline.channel;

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
 * field: day+timezone+channelid+paydevice+leftdevice+paydevice_third_left
 */
public class PayDeviceThirdLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeutil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSetCreateUser = null;
        ResultSet resultSetloginuser = null;

        // paying day: two days before the given day
        String enddate = DateUtil.getFewDaysAgoString(day, -2);

        // Leaves before connecting when the paying day is before the open date, so earlier results
        // stay as they are.
        if (!DateUtil.isOpenedDate(enddate)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            String logTables;
            // For multiple timezones the paying day's local day may span neighbouring partitions,
            // so three dt values are scanned and eventtime trims them to that day. Otherwise one
            // dt partition is used.
            if (is_multi_timezone.equals("true")) {
                String startdate = DateUtil.getFewDaysAgoString(enddate, -1);
                String endDate = DateUtil.getFewDaysAgoString(enddate, +1);

                long startTime = TimeUtil.strToTimestamp(enddate + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(enddate + " 23:59:59", timezone);
                logTables = " dt >= '" + startdate + "' and dt <= '" + endDate + "' and eventtime >= "+startTime+" and eventtime <= "+endTime+" ";
            } else {
                logTables = " dt = '" + enddate + "' ";
            }

            bigDataStatement = getBigDataStatement(statementId);

            // 充值 device --
            String userdevice = "select channel,count(distinct deviceid) from addcash where " + logTables + " and channel != '0' group by channel";

            // Maps each deviceid through realdeviceid where it matches nowdeviceid, keeping the
            // raw id when there is no match, so several ids of one real device count once.
            if (computeWithRealdeviceid) {
                userdevice = "select a.channel, count(distinct ifnull(b.realdeviceid, a.deviceid)) from"
                        + " (select * from addcash where " + logTables + " and channel != '0')a"
                        + " left join (select * from realdeviceid)b"
                        + " on a.deviceid = b.nowdeviceid"
                        + " group by a.channel";
            }

            resultSetCreateUser = bigDataStatement.executeQuery(userdevice);
            // key channel, value UserDayLeftBean
            Map<String, UserDayLeftBean> userLeftMap = new HashMap<>();
            // Stores the paying-device counts per channel; the retained counts join them after the
            // next query.
            ComputeUtil.computeLeftUserCreateNum(resultSetCreateUser, userLeftMap);

            // A device is retained if it paid in a channel on the paying day and is active in that
            // channel on the given day. For example, 8 paying devices with 2 active on the given
            // day give 8 and 2. The addcash side is not filtered by channel, but the join on
            // channel removes channel 0 through the active side.
            String userdevicefix = "select a.channel, count(distinct a.deviceid) from"
                    + " (select distinct channel,deviceid from addcash where " + logTables + ") as a"
                    + " inner join (select distinct channel,deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + " and channel != '0')"
                    + " b on a.deviceid = b.deviceid and a.channel = b.channel"
                    + " group by a.channel order by a.channel";

            if (computeWithRealdeviceid) {
                // Real-id variant: ids are mapped before the join, so a device counts as retained
                // only when dayuseractive holds the mapped id.
                userdevicefix = "select a.channel, count(distinct a.deviceid) from"
                        + " (select distinct a.channel, ifnull(b.realdeviceid, a.deviceid) as deviceid from (select * from addcash where " + logTables + ")a"
                        + " left join (select * from realdeviceid)b on a.deviceid = b.nowdeviceid)a"
                        + " inner join (select distinct channel,deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + " and channel != '0')"
                        + " b on a.deviceid = b.deviceid and a.channel = b.channel"
                        + " group by a.channel";
            }


            resultSetloginuser = bigDataStatement.executeQuery(userdevicefix);
            // put fix data into left results
            ComputeUtil.computeLeftLoginUserNum(resultSetloginuser, userLeftMap);

            // delete | paydevice_third_left | result
            mysqlStatement = getMysqlStatement("insert into paydevice_third_left (day,timezone,channelid,paydevice,leftdevice,paydevice_third_left) values (?," + timezone + ",?,?,?,?)");
            // The queued delete covers the paying day, the same date the inserts below store, and
            // runs before them in the batch.
            mysqlStatement.addBatch("delete from paydevice_third_left where day = '" + enddate + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone=" + timezone + "");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(enddate).getTime());
            // Writes one row per channel entry with paying count, retained count and the
            // getDayLeft rate.
            for (Map.Entry<String, UserDayLeftBean> entry : userLeftMap.entrySet()) {
                UserDayLeftBean userDay = entry.getValue();

                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2, userDay.getId());
                mysqlStatement.setInt(3, userDay.getUserCreateNum());
                mysqlStatement.setInt(4, userDay.getLoginUserNum());
                mysqlStatement.setFloat(5, userDay.getDayLeft());

                mysqlStatement.addBatch();
            }

            // Sends the delete and inserts in the order they were queued.
            mysqlStatement.executeBatch();
            // 手动提交当前mysqlStatement的connection
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeutil.getTimeAndReset());
        } finally {
			// Releases the MySQL statement, big-data statement and both result sets even when a
			// query or insert fails.
			closeAllConnection(mysqlStatement, bigDataStatement, resultSetCreateUser, resultSetloginuser);
		}
    }

    /**
     * Requires day, statementId and timezone; a different argument count or a day for which
     * DateUtil.getDay returns null ends silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return ;
        }
        new PayDeviceThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
