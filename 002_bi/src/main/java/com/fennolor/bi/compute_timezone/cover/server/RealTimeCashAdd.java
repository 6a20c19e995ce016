/*
 * Sums recharge amounts from addcash into five-minute buckets per server, and also per tag value
 * when the inherited ifornot_spark is "1", then rewrites the matching rows of realtime_cashadd for
 * one day and timezone. The inherited is_multi_timezone flag decides how buckets are formed and
 * which partitions are read. Query rows are bound one by one into a batched MySQL insert, which is
 * executed and then committed.
 */
package com.fennolor.bi.compute_timezone.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCashAdd extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        Statement smt = null;
        ResultSet rs = null;
        try {
            String timePrefix;
            String whereClause;
            // In multi-timezone mode the dt window is widened to the neighbouring days (offsets -1
            // and 1), so events filed under another dt are still reached, and the eventtime bounds
            // then keep only the local day.
            if (is_multi_timezone.equals("true")) {

                String startDay7 = DateUtil.getFewDaysAgoString(day, -1);
                String endDay = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                // floor(eventtime/300)*300 rounds down to a five-minute step, e.g. 1000 becomes
                // 900, and hours_add shifts the formatted bucket by the timezone offset.
                timePrefix = " hours_add(from_unixtime(cast(floor(eventtime/300)*300 as bigint),'yyyy-MM-dd HH:mm:ss')," + timezone + ") as fiveMinute ";
                whereClause = " a.dt >= '" + startDay7 + "' and a.dt <= '" + endDay + "' and a.eventtime >= " + startTime + " and a.eventtime <= " + endTime + " ";

            } else {
                timePrefix = " from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute ";
                whereClause = " a.dt = '" + day + "' ";
            }

            smt = getBigDataStatement(statementId);
            // The tag variant joins tag on userid and yields four columns instead of three, so the
            // insert and the bindings below must change with it.
            if (ifornot_spark.equals("1")) {
                String sql = "select " + timePrefix + ", serverid, b.tagvalue, sum(cashadd) from addcash a inner join tag b on a.userid = b.id where " + whereClause + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' group by fiveMinute, serverid, b.tagvalue";
                rs = smt.executeQuery(sql); // 充值金额
                ps = getMysqlStatement("insert into realtime_cashadd (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) values (?," + timezone + ",?,?,'0','0',?,?)");
            } else {
                String sql = "select " + timePrefix + ", serverid, sum(cashadd) from addcash a where " + whereClause + " group by fiveMinute, serverid";
                rs = smt.executeQuery(sql); // 充值金额
                ps = getMysqlStatement("insert into realtime_cashadd (day,timezone,time,serverid,channelid,platformid,cashadd) values (?," + timezone + ",?,?,'0','0',?)");
            }
            // Only server rows (serverid not '0', channel and platform '0') are removed, which is
            // the shape the inserts write.
            ps.addBatch("delete from realtime_cashadd where day = '" + day + "' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0'");
            Timestamp timestampDay = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                ps.setTimestamp(1, timestampDay);
                // Characters 11 to 15 of a 'yyyy-MM-dd HH:mm:ss' bucket are 'HH:mm', so a bucket
                // ending in 13:05:00 is stored as '13:05'.
                ps.setString(2, rs.getString(1).substring(11, 16));
                ps.setString(3, rs.getString(2));
                if (ifornot_spark.equals("1")) {
                    ps.setString(4, rs.getString(3));
                    ps.setInt(5, rs.getInt(4));
                } else {
                    ps.setInt(4, rs.getInt(3));
                }
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(ps, smt, rs);
        }
    }

    /**
     * Runs only with exactly three arguments and a day that DateUtil.getDay can parse; otherwise
     * it returns silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeCashAdd().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
