/*
 * Lists the distinct devices that paid on one day, together with their install date and
 * attribution fields. It then rewrites that day's rows for the timezone in the MySQL table
 * ad_adv_totalpaydevice_tracker. The query runs on the big-data connection. Three unioned branches
 * tag each row in its first column with its source: the create view, the latest back record, or
 * created devices with no back record. The rows are streamed into one MySQL batch that starts with
 * a delete, and a single commit then applies the delete and the inserts together.
 */
package com.fennolor.bi.computev2.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时广告付费设备: paying devices of the day by install cohort, from the realtime views, written to
 * ad_adv_totalpaydevice_tracker.
 */
public class RealtimeAdvTotalPayDevice extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String hiveid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, hiveid, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        Statement ps3 = null;
        ResultSet resultSet2 = null;

        try {
            String timetmp = "";
            String attributiontmep = "";

            // When an attribution window is configured (nonzero), only rows with attribution = 1
            // are kept. The filter is added only to branches 0 and 2, which read
            // ad_adv_totalmaccreate_view. The back-record branch does not get it.
            if (attributionWindowPeriod != 0) {
                attributiontmep = " and attribution = 1";
            }

            // The second clause reduces to "zone is not 20", so this is the same test the other
            // jobs use. The local day is taken from the neighbouring dt partitions and cut down by
            // eventtime. Otherwise one partition is read.
            if (is_multi_timezone.equals("true") || (!time_zone.equals("20") && !is_multi_timezone.equals("true"))) {
                String firstDate = DateUtil.getFewDaysAgoString(day, -1);
                String secondDate = DateUtil.getFewDaysAgoString(day, 1);
                long A = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long B = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // The columns carry the a. prefix because this fragment is placed after joins in
                // which both sides have dt.
                timetmp = " a.dt >= '" + firstDate + "' and a.dt <= '" + secondDate + "' and a.eventtime >= " + A + " and a.eventtime <= " + B + " ";
            } else {
                timetmp = " a.dt = '" + day + "' ";
            }

            StringBuilder dat = new StringBuilder();
            // Branch 1 keeps a single back record per device: row_number ordered by dt descending,
            // with rn = 1, picks the most recent one. Branch 2 left joins every back record and
            // keeps only the rows where none matched (c.deviceid is null). Because the tag column
            // differs between branches, union only removes duplicates inside a branch.
            dat.append("select distinct 0, '")
                    .append(day)
                    .append("' as paydate,")
                    .append(" b.dt, b.platform, country, tracker, appid, siteid, placement, b.deviceid from addcash_view a")
                    .append(" join ad_adv_totalmaccreate_view b on a.deviceid = b.deviceid")
                    .append(" where ").append(timetmp)
                    .append(" and b.dt >= '").append(mOpenDate).append("'")
                    .append(" and b.dt <= '").append(day).append("' and b.timezone = ").append(timezone)
                    .append(attributiontmep)
                    .append(" union select distinct 1, '")
                    .append(day)
                    .append("' as paydate,")
                    .append(" b.dt, b.platform, country, tracker, appid, siteid, placement, b.deviceid from addcash_view a")
                    .append(" join (select dt, platform, country, tracker, appid, siteid, placement, deviceid, row_number() over (partition by deviceid order by dt desc) as rn from ad_adv_totalmacback")
                    .append(" where dt >= '").append(mOpenDate).append("'")
                    .append(" and dt <= '").append(day).append("' and timezone = ").append(timezone).append(")b on a.deviceid = b.deviceid")
                    .append(" where ").append(timetmp)
                    .append(" and rn = 1")
                    .append(" union select distinct 2, '")
                    .append(day)
                    .append("' as paydate,")
                    .append(" b.dt, b.platform, country, tracker, appid, siteid, placement, b.deviceid from addcash_view a")
                    .append(" join ad_adv_totalmaccreate_view b on a.deviceid = b.deviceid")
                    .append(" left join (select deviceid from ad_adv_totalmacback where dt >= '").append(mOpenDate).append("'")
                    .append(" and dt <= '").append(day).append("' and timezone = ").append(timezone).append(")c on c.deviceid = a.deviceid")
                    .append(" where ").append(timetmp)
                    .append(" and b.dt >= '").append(mOpenDate).append("'")
                    .append(" and b.dt <= '").append(day).append("' and b.timezone = ").append(timezone)
                    .append(attributiontmep)
                    .append(" and c.deviceid is null");

            // Unlike the totals job, this one uses the statement id passed in by the caller.
            ps3 = getBigDataStatement(hiveid);
            resultSet2 = ps3.executeQuery(dat.toString());
            // Timezone is placed directly into the fourth column. That leaves ten placeholders, in
            // the order tag, pay date, install date, platform, country, tracker, appid, siteid,
            // placement and device id. Because of insert ignore, a row that clashes with an
            // existing key is dropped instead of failing the batch.
            ps = getMysqlStatement("insert ignore into ad_adv_totalpaydevice_tracker values (?,?,?," + timezone + ",?,?,?,?,?,?,?)");
            // The delete is queued as the first batch entry, so it runs before any insert. A rerun
            // for the same day and timezone therefore replaces its rows, and an empty query result
            // still clears the day.
            ps.addBatch("delete from ad_adv_totalpaydevice_tracker where logdate = '" + day + "' and timezone = " + timezone);
            while (resultSet2.next()) {
                ps.setInt(1, resultSet2.getInt(1));     //0.存储特征
                ps.setString(2, resultSet2.getString(2));    //1.充值日期，yyyyMMdd
                ps.setString(3, resultSet2.getString(3));    //2.注册日期，yyyyMMdd
                ps.setString(4, resultSet2.getString(4)); //3.Platform
                ps.setString(5, resultSet2.getString(5)); //4.Country
                ps.setString(6, resultSet2.getString(6));       //5.tracker
                ps.setString(7, resultSet2.getString(7));              //6.appid
                ps.setString(8, resultSet2.getString(8));              //7.siteid
                ps.setString(9, resultSet2.getString(9));        //8.placement
                ps.setString(10, resultSet2.getString(10));       // 9.MAC

                ps.addBatch();
            }
            ps.executeBatch();
            // One commit covers the delete and every insert in the batch.
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(ps, ps3, resultSet2);
        }
    }

    /**
     * Expects day, statement id and timezone. It does nothing unless there are exactly three
     * arguments and the day parses.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealtimeAdvTotalPayDevice().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
