/*
 * Counts distinct recharging users per hour and server for one day and writes them to
 * realtime_addcash_user_by_hour. With ifornot_spark set, the query joins tags and its rows are
 * inserted directly, hour included. Otherwise the result set and day go to
 * RealTimeComputeUtil.getAddCashUserByHour, and the map it returns is inserted. In both branches,
 * the day's old per-server rows for the timezone are deleted first, then the inserts are batched
 * and committed once.
 */
package com.fennolor.bi.computev2.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeAddCashUserByHour extends SQLBase {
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
            if (is_multi_timezone.equals("true")) {

                String startDay7 = DateUtil.getFewDaysAgoString(day, -1);
                String endDay = DateUtil.getFewDaysAgoString(day, 1);

                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                // Builds a full local timestamp string with no five-minute rounding: epoch
                // eventtime is formatted, then shifted by timezone hours, so the substrings below
                // can cut the hour out of it.
                timePrefix = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) ";
                // Reads partitions one day either side of day, limited to the local day's
                // eventtime range in timezone.
                whereClause = " a.dt >= '" + startDay7 + "' and a.dt <= '" + endDay + "' and a.eventtime >= " + startTime + " and a.eventtime <= " + endTime + " ";

            } else {
                timePrefix = " logtime ";
                whereClause = " a.dt = '" + day + "' ";
            }
            smt = getBigDataStatement(statementId);
            if (ifornot_spark.equals("1")) {
                // SQL substring is 1-based, so characters 12 and 13 of 'yyyy-MM-dd HH:mm:ss' are
                // HH, which getInt reads as 0 to 23. No per-user minimum is taken, so a user who
                // recharges in two different hours counts in both.
                String sql = "select substring(" + timePrefix + ",12,2) as hour,serverid,b.tagvalue,count(distinct userid) from addcash a inner join tag b on a.userid = b.id where " + whereClause + " and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' group by hour,serverid,b.tagvalue"; // 充值用户数
                rs = smt.executeQuery(sql);
                ps = getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values (?," + timezone + ",?,?,'0','0',?,?)");
                // execute runs the delete immediately, outside the batch, so the day's old
                // per-server rows are gone before any insert is queued.
                ps.execute("delete from realtime_addcash_user_by_hour where day = '" + day + "' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                while (rs.next()) {
                    ps.setTimestamp(1, timestamp);
                    // Hour comes from column 1, server from column 2, tag from column 3 and the
                    // count from column 4, in the order the select lists them.
                    ps.setInt(2, rs.getInt(1));
                    ps.setString(3, rs.getString(2));
                    ps.setString(4, rs.getString(3));
                    ps.setInt(5, rs.getInt(4));
                    ps.addBatch();
                }
                ps.executeBatch();
                ps.getConnection().commit();
            } else {
                // Characters 1 to 13 keep 'yyyy-MM-dd HH', so the date stays in the hour key, and
                // this full text, along with day, is what the util receives.
                String sql = "select substring(" + timePrefix + ",1,13) as hour, serverid,count(distinct userid) from addcash a where " + whereClause + " group by hour,serverid"; // 充值用户数
                rs = smt.executeQuery(sql);
                // The map is keyed by hour and server id and holds the user count for each key.
                // Each entry becomes one insert, with getHour and getId filling the hour and
                // serverid columns.
                Map<HourAndIdBean, Integer> addCashUserMapByHour = RealTimeComputeUtil.getAddCashUserByHour(rs, day);
                ps = getMysqlStatement("insert into realtime_addcash_user_by_hour (day,timezone,hour,serverid,channelid,platformid,addcash_user) values (?," + timezone + ",?,?,'0','0',?)");
                ps.execute("delete from realtime_addcash_user_by_hour where day = '" + day + "' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0'");
                Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
                for (Map.Entry<HourAndIdBean, Integer> entry : addCashUserMapByHour.entrySet()) {
                    HourAndIdBean hourAndIdBean = entry.getKey();
                    int addCashUser = entry.getValue().intValue();
                    ps.setTimestamp(1, timestamp);
                    ps.setInt(2, hourAndIdBean.getHour());
                    ps.setString(3, hourAndIdBean.getId());
                    ps.setInt(4, addCashUser);
                    ps.addBatch();
                }
                ps.executeBatch();
                ps.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Always reached, even when the query or insert throws, and ps may still be null if
            // the failure came before it was created.
            closeAllConnection(ps, smt, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Ignores the call unless there are exactly three arguments and DateUtil.getDay accepts
        // the first.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeAddCashUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
