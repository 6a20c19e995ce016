/*
 * For each device-creation day in a window ending the day before the given day, computes per
 * channel and tag how many devices were created and how many of those were active on the given
 * day. Both counts and their ratio go into realtime_device_days_left. The window runs from 59 days
 * back to one day back, and its start is clamped to mOpenDate. The existing rows for the day and
 * timezone are deleted first; the new rows are then batch-inserted and committed, so a rerun
 * replaces them. main runs the job only with three arguments whose first parses as a date.
 */
package com.fennolor.bi.computev2.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryDeviceDaysLeft extends SQLBase {
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    private final static String TABLE = "realtime_device_days_left";
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatement =  null;
        ResultSet resultSet = null;
        // With -1 meaning one day earlier, prevDay is the day before day and firstDay is 59 days
        // before, so the window is day-59 through day-1.
        String prevDay = DateUtil.getFewDaysAgoString(day, -1);
        String firstDay= DateUtil.getFewDaysAgoString(day, -59);

        // If the previous day is not an opened date there are no creation days to report, so the
        // method returns before deleting or writing anything.
        if (!DateUtil.isOpenedDate(prevDay)) {
            return;
        }
        // The window start is clamped so it never reaches back before mOpenDate.
        if (!DateUtil.isOpenedDate(firstDay)) {
            firstDay= mOpenDate;
        }
        try {
            String logTime;
            if (is_multi_timezone.equals("true")) {
                String beforeOneDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextOneDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long stamp_st2	= TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long stamp_et2 	= TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // Columns are left unqualified because this fragment is used only inside a
                // subquery on realtime_activeuser.
                logTime = " logday >= " + beforeOneDay + " and logday <= " + nextOneDay + " and eventtime >= " + stamp_st2 + " and eventtime <=" + stamp_et2;
            } else {
                String logDay = day.replaceAll("-","");
                logTime= " logday = " + logDay + " ";
            }
            insertStatement = getMysqlStatement("insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, createday, tagvalue, devicecreatenum, logindevicenum, device_days_left) " +
                    "values (?," + timezone + ",?,?,?,?,?,?,?,?)");
            // The delete covers the same scope that the inserts fill: serverid '0', platformid '0'
            // and any channel other than '0', for this day and timezone.
            insertStatement.execute("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid != '0' and platformid = '0'");
            // Subquery a counts new devices per createday, channel and tag. Subquery b counts how
            // many of those same devices appear in realtime_activeuser under the day filter. The
            // left join with ifnull gives 0 to groups with no active device, and rows come back
            // ordered by createday.
            selectStatement = getMysqlReadStatement("select a.createday, a.tagvalue, a.newdevice, ifnull(b.leftdevice, 0), a.channel " +
                    "from (select createday, channel, tagvalue, count(distinct deviceid) as newdevice " +
                    "from tagtotalmaccreate force index(createday_index) where createday >= '" + firstDay +
                    "' and createday <='" + prevDay + "' and timezone=" + timezone + " and platform = 0 and serverid = 0 and channel != '0' group by createday, channel, tagvalue)a " +
                    "left join (select a.mindt, a.channel, a.tagvalue, count(distinct a.deviceid) leftdevice from (select distinct createday as mindt,deviceid,tagvalue,channel " +
                    "from tagtotalmaccreate force index(createday_index) where createday>='" + firstDay + "' and createday<='" + prevDay + "' and timezone=" + timezone +
                    " and serverid =0 and channel !='0' and platform=0) a " +
                    "inner join (select distinct deviceid from realtime_activeuser where " + logTime + ") b on a.deviceid = b.deviceid " +
                    "group by a.mindt, a.channel, a.tagvalue)b on a.createday = b.mindt and a.tagvalue= b.tagvalue and a.channel = b.channel order by a.createday");
            resultSet = selectStatement.executeQuery();
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                // Column 4 is already wrapped in ifnull, so the retained count is 0 rather than
                // SQL null when no device was active.
                Integer creatDevicedNum = resultSet.getInt(3);
                Integer leftDeviceNum = resultSet.getInt(4);
                insertStatement.setTimestamp(1, ts);//day
                insertStatement.setString(2, "0");//serverid
                // Column 5 is the channel, which the query selects last.
                insertStatement.setString(3, resultSet.getString(5));//channelid
                insertStatement.setString(4, "0");//platformid
                insertStatement.setString(5, resultSet.getString(1));//createday
                insertStatement.setString(6, resultSet.getString(2));//tagvalue
                insertStatement.setInt(7, creatDevicedNum);//devicecreatenum
                insertStatement.setInt(8, leftDeviceNum);//logindevicenum
                // For example, 37 active devices out of 200 created gives 0.185, which is then
                // passed through ComputeUtil.retainFourDecimal.
                insertStatement.setFloat(9, ComputeUtil.retainFourDecimal((float)leftDeviceNum/(float)creatDevicedNum));//device_days_left
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();
            // The delete and all inserts are committed here, after the batch.
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertStatement, selectStatement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // With any other argument count, or a first argument that does not parse as a date,
        // nothing runs.
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) == null) {
                return;
            }
            new RealTimeCountryDeviceDaysLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
