/*
 * Builds the per-channel three-day figure stored in realtime_mac_third_left. It counts devices
 * first created on a cohort day, then counts how many of them show activity in realtime_activeuser
 * during the given day in the requested timezone. ComputeUtil merges both counts into one bean per
 * channel. Each bean becomes one insert row, run in a batch after a delete of the cohort day's
 * existing channel rows, and the batch is then committed.
 */
package com.fennolor.bi.compute_timezone.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3日次日留存
 *
 */
public class RealTimeMacThirdLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_mac_third_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        checkTimezone(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null, readMysqlPs1 = null, readMysqlPs2 = null;
        ResultSet rs = null, rs1 = null;
        // Cohort day is day shifted by -2 through DateUtil. It is bound twice in each query and is
        // the day written to the table.
        String dayToString = DateUtil.getFewDaysAgoString(day, -2);
        // These logday bounds are day shifted by -1 and +1 with dashes removed; they narrow the
        // rows scanned around day.
        String logFirstDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String logSecondDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        // Day's local start and end as TimeUtil converts them for the timezone; both bounds are
        // inclusive in the eventtime filter.
        long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try {
            // First-time devices per channel: a device counts only if no row for it has an earlier
            // createDay in this timezone. Channel '0' is not excluded in this query.
            readMysqlPs1 = getMysqlReadStatement("select t.channel,count(distinct t.deviceid) from totalmaccreate t " +
                    "left join totalmaccreate b " +
                    " on t.deviceid = b.deviceid and b.timezone = " + timezone + " " +
                    " and b.createDay < ?" +
                    " where t.createDay = ? and t.timezone = " + timezone + " and b.deviceid is null group by t.channel");
            readMysqlPs1.setString(1, dayToString);
            readMysqlPs1.setString(2, dayToString);
            rs = readMysqlPs1.executeQuery();
            // One map collects creation counts and then return counts per channel.
            Map<String, UserDayLeftBean> batch = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(rs, batch);
            StringBuilder sql = new StringBuilder();
            // The b join keeps only devices created on the cohort day, the c join rejects any with
            // an earlier creation, and counting is by b.channel.
            sql.append("select b.channel,count(distinct a.deviceid) from ");
            sql.append("realtime_activeuser a ");
            sql.append("left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? and b.timezone = " + timezone + " ");
            sql.append("left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? and c.timezone = " + timezone + " ");
            // For example, with day one day after the cohort day, an activity counts if its
            // eventtime falls inside day's window and its logday lies between the two bounds.
            sql.append("where a.logday >= ? and a.logday <= ? and a.eventtime >= ? and a.eventtime <= ? ");
            sql.append("and b.deviceid is not null and c.deviceid is null group by b.channel");

            readMysqlPs2 = getMysqlReadStatement(sql.toString());
            readMysqlPs2.setString(1, dayToString);
            readMysqlPs2.setString(2, dayToString);
            readMysqlPs2.setString(3, logFirstDay);
            readMysqlPs2.setString(4, logSecondDay);
            readMysqlPs2.setLong(5, startTime);
            readMysqlPs2.setLong(6, endTime);
            rs1 = readMysqlPs2.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(rs1, batch);
            // Fixed '0' for serverid and platformid, with timezone embedded in the text; these
            // match the delete's filter.
            ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_third_left" +
                    ") values (?," + timezone + ",'0',?,'0',?,?,?)");
            // Queued ahead of the inserts, so rows for channels other than '0' are removed first
            // and reruns do not duplicate them.
            ps.addBatch("delete from " + TABLE + " where day = '" + dayToString + "' and timezone = " + timezone +  " and serverid = '0' and platformid = '0' and channelid != '0' ");
            // Stored date is the cohort day.
            Timestamp curDay = new Timestamp(DateUtil.getDay(dayToString).getTime());
            // Each map entry gives one insert; with an empty map the batch holds only the delete.
            for (Map.Entry<String, UserDayLeftBean> entry : batch.entrySet()) {
                UserDayLeftBean value = entry.getValue();
                ps.setTimestamp(1, curDay);
                ps.setString(2, value.getId());
                ps.setInt(3, value.getUserCreateNum());
                ps.setInt(4, value.getLoginUserNum());
                ps.setFloat(5, value.getDayLeft());
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(ps, readMysqlPs1, readMysqlPs2, rs, rs1);
        }
    }

    /**
     * Rejects null or unparsable timezones with IllegalArgumentException, because the string is
     * later inserted unquoted into SQL.
     */
    private static void checkTimezone(String timezone) {
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("invalid timezone: " + timezone, e);
        }
    }

    /**
     * Requires exactly three arguments and a parsable day, and otherwise exits quietly.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null)
            new RealTimeMacThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
