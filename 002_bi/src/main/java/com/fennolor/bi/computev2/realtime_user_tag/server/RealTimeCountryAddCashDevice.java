/*
 * Counts, for one day, the distinct devices in realtime_addcash that have a tag row in
 * realtime_deviceid_tag, per tag and server, and upserts each count into
 * realtime_addcash_device_tag under that server's latest five-minute slot. selectAndInsertMysql
 * first builds a day filter and a slot expression, then runs one read query that joins the per-tag
 * counts to the per-server slot. It then feeds every result row into a batched write statement and
 * commits once. The inherited is_multi_timezone flag decides whether the day is cut by event time
 * in the requested zone or by logday alone.
 */
package com.fennolor.bi.computev2.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 使用realtime_addcash与realtime_deviceid_tag表，按5分钟计算各服务器各标签的addcash_device数据
 */
public class RealTimeCountryAddCashDevice extends SQLBase{
    /**
     * Every job in this package logs to the shared logger named calculate rather than to a
     * per-class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_addcash_device_tag";
    @Override
    public void selectAndInsertMysql(String dateStr, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", new Object []{dateStr, statementId, timezone});
        TimeUtil time = new TimeUtil();
        PreparedStatement ps = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            String select = "";
            String where = "";
            // A local day in another zone can spill into neighbouring logday partitions, so logday
            // is widened by one day each way and eventtime then trims rows to 00:00:00–23:59:59 of
            // the local day.
            if(is_multi_timezone.equals("true")){
                String prevDay = DateUtil.getFewDaysAgoString(dateStr, -1).replaceAll("-","");
                String nextDay = DateUtil.getFewDaysAgoString(dateStr, 1).replaceAll("-","");
                long start = TimeUtil.strToTimestamp(dateStr + " 00:00:00" , timezone);
                long end = TimeUtil.strToTimestamp(dateStr + " 23:59:59",timezone);

                // The latest eventtime of the server is rounded down to a multiple of 300 seconds
                // (1000 becomes 900), then moved by (timezone − 8) hours in minutes; timezone 5
                // gives -180 minutes.
                select = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
                where = " a.logday >=" + prevDay + " and a.logday <="+ nextDay + " and a.eventtime >=" + start + " and a.eventtime <=" + end;
            }else {
                String logDay = dateStr.replaceAll("-","");
                select = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                where = " a.logday = " + logDay + " ";
            }
            // Both subqueries share the same filter; the inner join gives every (tag, server)
            // count the slot of its server, so all tags of one server land in the same time row.
            String sql = " select b.fiveMinute, a.serverid, a.tagvalue, a.nums from " +
                    "(select b.tagvalue, a.serverid, count(distinct a.deviceid) as nums from realtime_addcash a inner join realtime_deviceid_tag b on a.deviceid = b.deviceid " +
                    "where " + where + " group by b.tagvalue, a.serverid)a " +
                    "inner join (select serverid, " + select +"from realtime_addcash a " +
                    "where " + where + " group by serverid)b on a.serverid = b.serverid";

            pst = getMysqlReadStatement(sql);
            rs = pst.executeQuery();

            // Because timezone is spliced in as a literal, the five placeholders are day, time,
            // serverid, tagvalue and count; hitting an existing unique key replaces
            // addcash_device, so a rerun in the same slot overwrites instead of adding.
            String insertSql = " insert into realtime_addcash_device_tag (day, timezone, time, serverid, channelid, platformid, tagvalue, addcash_device) " +
                    "values (?," + timezone + ",?,?,'0','0',?,?) ON DUPLICATE KEY UPDATE addcash_device=VALUES(addcash_device)";

            ps = getMysqlStatement(insertSql);
            Timestamp daystamp = new Timestamp(DateUtil.getDay(dateStr).getTime());
            while (rs.next()) {
                ps.setTimestamp(1, daystamp);
                // fiveMinute reads as yyyy-MM-dd HH:mm:ss, so characters 11 to 15 give the HH:mm
                // slot label.
                ps.setString(2, rs.getString(1).substring(11, 16));
                ps.setString(3, rs.getString(2));
                ps.setString(4, rs.getString(3) == null ? "Unknown" : rs.getString(3));
                ps.setInt(5, rs.getInt(4));
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            // Both statements and the result set are closed even when the query or the batch
            // throws.
            closeAllConnection(pst,ps,rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Only exactly three arguments with a date that DateUtil.getDay accepts start the job;
        // anything else returns silently.
        if(args.length==3 && DateUtil.getDay(args[0])!=null){
            new RealTimeCountryAddCashDevice().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
