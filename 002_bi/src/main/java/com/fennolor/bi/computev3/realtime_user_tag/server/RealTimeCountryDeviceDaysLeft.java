/*
 * Computes device retention for devices created on each of the 29 days before the given day. For
 * each creation day, server and tag value, it stores the count of new devices, how many of them
 * are active on the given day, and their ratio. selectAndInsertMysql first queues a delete of the
 * day's server-level rows. It then runs one read query per window of creation days, adding every
 * result row to the same insert batch, and commits once after all windows.
 */
package com.fennolor.bi.computev3.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryDeviceDaysLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_device_days_left";
    /**
     * SeqNum and days only set the loop bound. 24 / 3 is integer division giving 8, so Math.ceil
     * receives 8 and eight windows run. The window step is SeqNum+1, which is 4.
     */
    private static final int SeqNum = 3;
    private static final int days = 24;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timer = new TimeUtil();

        PreparedStatement insertStatement = null;

        PreparedStatement readStatement = null;

        ResultSet resultSet = null;

        try {
            String timezoneOffset = new BigDecimal(timezone.trim()).toPlainString();
            String logday_filter_sql;
            // As in the other realtime jobs, multi-timezone mode widens logday to the neighbouring
            // days for the index and lets eventtime bound the local day exactly.
            if(is_multi_timezone.equals("true")){
                String prevDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startMills = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endMills = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                logday_filter_sql = " logday >= " + prevDay + " and logday <= " + nextDay + " and eventtime >= " + startMills +
                        " and eventtime <= " + endMills;
            }else{
                String date_str = day.replaceAll("-", "");
                logday_filter_sql = " logday = " + date_str + " ";
            }

            String insertSql = "insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, createday, tagvalue, devicecreatenum, logindevicenum, device_days_left) values " +
                    "(?," + timezoneOffset + ",?,0,0,?,?,?,?,?)";

            insertStatement = getMysqlStatement(insertSql);
            // Queued before any insert row, this delete removes the day's rows for this offset
            // with a nonzero server and zero channel and platform. Those are exactly the rows this
            // method writes, so a rerun does not duplicate them.
            insertStatement.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezoneOffset + " and serverid != 0 and channelid = 0 and platformid = 0");

            // creation days 1..29 back, queried in windows of four days
            for (int i = 0; i < Math.ceil(days / SeqNum); i++) {
                // startDays is 1+4i and endDays is three more. i=0 gives 1..4, i=6 gives 25..28,
                // and i=7 gives 29..32, which is clamped below to 29..29.
                int startDays = 1 + (SeqNum + 1) * i;
                int endDays = startDays + SeqNum;
                // With eight windows the largest start is 29, so this break is reached only if
                // days or SeqNum change.
                if (startDays > 29) {
                    break;
                }
                if (endDays > 29) {
                    endDays = 29;
                }

                // Since negative counts move back, fromDay is the nearer bound and toDay the
                // farther one. For a day D and i=0, the query reads creation days D-4 through D-1.
                String fromDay = DateUtil.getFewDaysAgoString(day, -startDays);
                String toDay = DateUtil.getFewDaysAgoString(day, -endDays);

                // Subquery a counts new devices per creation day, server and tag. Subquery b
                // counts those devices that also appear, for the same server, in
                // realtime_activeuser under the day filter. The left join with ifnull yields 0
                // retained where none came back.
                String readSql = "select a.createday, a.tagvalue, a.newdevice, ifnull(b.leftdevice, 0), a.serverid from " +
                        "(select createday, serverid, tagvalue, count(distinct deviceid) as newdevice from tagtotalmaccreate  where createday >= '" + toDay + "' and createday <= '" + fromDay + "'" +
                        " and timezone = " + timezoneOffset + " and platform = 0 and serverid != 0 and channel = '0' group by createday, serverid, tagvalue)a " +
                        "left join (select a.mindt, a.serverid, a.tagvalue, count(distinct a.deviceid) leftdevice from " +
                        "(select distinct createday as mindt,deviceid,tagvalue,serverid from tagtotalmaccreate where createday>='" + toDay + "' and createday<='" + fromDay + "' and " +
                        "timezone=" + timezoneOffset + " and serverid !=0 and channel='0' and platform=0) a inner join " +
                        "(select distinct deviceid, serverid from realtime_activeuser where " + logday_filter_sql + ") b on a.deviceid=b.deviceid and a.serverid = b.serverid " +
                        "group by a.mindt, a.serverid, a.tagvalue)b on a.createday = b.mindt and a.tagvalue= b.tagvalue and a.serverid = b.serverid order by a.createday";

                // Each loop closes the previous readStatement and resultSet before reassigning
                // them; the last pair reaches closeAllConnection in finally.
                closeAllConnection(resultSet, readStatement);
                readStatement = getMysqlReadStatement(readSql);

                resultSet = readStatement.executeQuery();

                // The same timestamp of the run day is used for every window; the creation day
                // goes into its own column.
                Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());

                while (resultSet.next()) {

                    Integer newDeviceNum = resultSet.getInt(3);
                    Integer leftDeviceNum = resultSet.getInt(4);

                    insertStatement.setTimestamp(1, dayTime);
                    insertStatement.setInt(2, resultSet.getInt(5));
                    insertStatement.setString(3, resultSet.getString(1));
                    insertStatement.setString(4, resultSet.getString(2));
                    insertStatement.setInt(5, newDeviceNum);
                    insertStatement.setInt(6, leftDeviceNum);
                    // Retained over new devices, e.g. 15 of 60 gives 0.25, passed through
                    // ComputeUtil.retainFourDecimal before storing.
                    insertStatement.setFloat(7, ComputeUtil.retainFourDecimal(leftDeviceNum.floatValue()/newDeviceNum.floatValue()));

                    insertStatement.addBatch();
                }
            }

            // The delete and every window's rows are sent in this one batch and committed
            // together.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(insertStatement, readStatement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly day, statementId and timezone with a parseable day; otherwise it returns
        // silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCountryDeviceDaysLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
