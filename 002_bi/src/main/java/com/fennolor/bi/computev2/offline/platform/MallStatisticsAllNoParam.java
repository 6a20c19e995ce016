/*
 * Produces the coarsest of these mall aggregates: a day's negative currency changes summed per
 * platform, currency type and reason, with param neither filtered nor grouped, written to
 * mall_statistics_all_no_param. The day filter feeds one grouped big-data query. Its rows are
 * batched as inserts after a delete of the day's rows, then committed. main runs it from
 * command-line arguments.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MallStatisticsAllNoParam extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementID,
                                     String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementID, timeZone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement ps = null;
        Statement s = null;
        ResultSet r = null;
        try {
            String whereStr = ""; 
            // When is_multi_timezone is "true", eventtime must fall in day's 00:00:00 to 23:59:59
            // for timeZone, while dt spans the -1 and 1 offsets from day; otherwise only dt = day
            // is read.
            if (is_multi_timezone.equals("true")) {
                String beforeday = DateUtil.getFewDaysAgoString(day, -1);
                String afterday = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
                whereStr = " dt >= '" + beforeday + "' and dt <= '" + afterday
                    + "' and eventtime >= " + startTime + " and eventtime <= "
                    + endTime + " ";
            } else {
                whereStr = " dt = '" + day + "' ";
            }
            s = getBigDataStatement(statementID);
            // Only negative changenum rows are summed, so each group's sumchangenum is below zero
            // and times counts its spend records.
            String sql ="select platform,currencytype,reason,"
                + "sum(changenum),"
                + "count(logid),"
                + "count(distinct roleid) from currency"
                + " where " + whereStr
                + " and changenum < 0"
                + " group by platform,currencytype,reason";
            r = s.executeQuery(sql);
            // With timezone written into the SQL, the seven placeholders are the day followed by
            // the six result columns.
            ps = getMysqlStatement("insert into mall_statistics_all_no_param (day,timezone,platformid,currencytype,reason,sumchangenum,times,rolenum)"
                                          + " values "
                                          + "(?," + timeZone + ",?,?,?,?,?,?)");
            // Comes first in the batch, so reruns for the same day and timezone replace the
            // platform rows instead of stacking them.
            ps.addBatch("delete from mall_statistics_all_no_param where day = '"
                                + day
                                + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="
                                + timeZone + "");
            // One timestamp for the day is shared by every inserted row.
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (r.next()) {
                ps.setTimestamp(1, ts);
                ps.setString(2, r.getString(1));
                ps.setInt(3, r.getInt(2));
                ps.setInt(4, r.getInt(3));
                ps.setLong(5, r.getLong(4));
                ps.setInt(6, r.getInt(5));
                ps.setInt(7, r.getInt(6));
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(ps, s, r);
        }
    }

    public static void main(String[] args) throws Exception {
        // Quietly skips the run on a wrong argument count or an unparseable day.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new MallStatisticsAllNoParam().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
