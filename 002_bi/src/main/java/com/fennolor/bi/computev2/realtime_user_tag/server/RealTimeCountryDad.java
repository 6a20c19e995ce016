/*
 * Counts distinct active devices per device tag and server from realtime_activeuser for one day
 * and upserts them into realtime_dad_tag under a five-minute slot. Two optional pieces come from
 * inherited settings: adid_deviceid_num turns on an anti-join that drops listed devices, and
 * realtime_compute_byHour swaps the whole query for one over realtime_activeuser_tagvalue. In
 * either form the first result column is the slot text, followed by server, tag and count, so the
 * same batch loop serves both. is_multi_timezone chooses between an eventtime window in the given
 * zone and a logday match.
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

/**
 * 使用realtime_activeuser表，按5分钟计算各服务器各设备标签的活跃设备数（dad），写入realtime_dad_tag
 */
public class RealTimeCountryDad extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_dad_tag";

    @Override
    public void selectAndInsertMysql(String dateStr, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", new Object[]{dateStr, statementId, timezone});
        TimeUtil time = new TimeUtil();
        PreparedStatement ps = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            String joinSql = "";
            String whereSql = "";
            // When adid_deviceid_num is set, devices present in remove_deviceid with devicetype 1
            // and a day on or after mOpenDate match the left join and are dropped by the is-null
            // check.
            if (adid_deviceid_num != null) {
                joinSql = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '" + mOpenDate + "' and c.devicetype = 1 ";
                whereSql = " and c.deviceid is null ";
            }

            String select = "";
            String where = "";
            // The neighbouring logdays are included because a local day in another zone can cross
            // them; eventtime then bounds the result to the requested day.
            if(is_multi_timezone.equals("true")){
                String prevDay = DateUtil.getFewDaysAgoString(dateStr, -1).replaceAll("-","");
                String nextDay = DateUtil.getFewDaysAgoString(dateStr, 1).replaceAll("-","");
                long start = TimeUtil.strToTimestamp(dateStr + " 00:00:00" , timezone);
                long end = TimeUtil.strToTimestamp(dateStr + " 23:59:59",timezone);

                // Latest eventtime floored to 300 seconds, then shifted (timezone − 8) × 60
                // minutes; timezone -4 gives -720 minutes.
                select = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
                where = " a.logday >=" + prevDay + " and a.logday <="+ nextDay + " and a.eventtime >=" + start + " and a.eventtime <=" + end;
            }else {
                String logDay = dateStr.replaceAll("-","");
                select = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                where = " a.logday = " + logDay + " ";
            }
            // Default form: distinct devices per tag and server from the realtime_deviceid_tag
            // join, each paired with its own server's latest slot.
            String sql = "select b.fiveMinute, a.serverid, a.tagvalue, a.nums from " +
                    "(select b.tagvalue, a.serverid, count(distinct a.deviceid) as nums " +
                    "from realtime_activeuser a force index(activeuser_logday_index) inner join realtime_deviceid_tag b on a.deviceid = b.deviceid " + joinSql +
                    "where " + where + whereSql +
                    " group by b.tagvalue, a.serverid)a " +
                    "inner join (select serverid, " + select +
                    "from realtime_activeuser a force index(activeuser_logday_index) where " + where +
                    " group by serverid)b on a.serverid = b.serverid";
            // In this form the slot comes from a scalar subquery over all servers, so every row
            // shares one time; tags come from devicetagvalue, and empty tags are excluded.
            if ("true".equals(realtime_compute_byHour)) {
                sql = "select (select " + select +
                        "from realtime_activeuser a force index(activeuser_logday_index) where " + where + ") as fiveminute, a.serverid, a.devicetagvalue, count(distinct a.deviceid) " +
                        "from realtime_activeuser_tagvalue a force index(activeuser_logday_index)" + joinSql + " where " + where + whereSql + " and a.devicetagvalue != ''" +
                        " group by a.devicetagvalue, a.serverid";
            }
            pst = getMysqlReadStatement(sql);
            rs = pst.executeQuery();

            // Placeholders are day, time, serverid, tagvalue and dad, since timezone is a literal;
            // an existing unique key has its dad replaced.
            String insertSql = "insert into realtime_dad_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,dad) values (?," + timezone +",?,?,'0','0',?,?) " +
                    "ON DUPLICATE KEY UPDATE dad = VALUES(dad)";

            ps = getMysqlStatement(insertSql);
            Timestamp daystamp = new Timestamp(DateUtil.getDay(dateStr).getTime());
            while (rs.next()) {
                ps.setTimestamp(1, daystamp);
                // Characters 11 to 15 of the slot text give HH:mm.
                ps.setString(2, rs.getString(1).substring(11, 16));
                ps.setString(3, rs.getString(2));
                // A null tag is stored as Unknown.
                ps.setString(4, rs.getString(3) == null ? "Unknown" : rs.getString(3));
                ps.setInt(5, rs.getInt(4));
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            // Releases both statements and the result set in every outcome.
            closeAllConnection(pst, ps, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly date, statement id and timezone, with a date DateUtil.getDay accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeCountryDad().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
