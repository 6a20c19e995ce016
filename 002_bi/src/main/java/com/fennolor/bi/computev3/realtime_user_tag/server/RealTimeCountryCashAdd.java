/*
 * Sums the cashadd amounts per server and user tag for one day and timezone, and upserts them into
 * realtime_cashadd_tag with an HH:mm label. That label is each server's newest payment time
 * rounded down to five minutes. Every day bound and the timezone go into the SQL text itself, so
 * the read statement runs with no bindings. The rows are written in one batch and one commit, and
 * the statements are closed in finally.
 */
package com.fennolor.bi.computev3.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 使用realtime_addcash表，按5分钟计算各服务器各标签的cashadd数据
 */
public class RealTimeCountryCashAdd extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_cashadd_tag";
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
            // Multi-timezone mode spans logdays between the -1 and +1 offsets from
            // getFewDaysAgoString. It then narrows to the day's local 00:00:00–23:59:59 through
            // eventtime.
            if(is_multi_timezone.equals("true")){
                String prevDay = DateUtil.getFewDaysAgoString(dateStr, -1).replaceAll("-","");
                String nextDay = DateUtil.getFewDaysAgoString(dateStr, 1).replaceAll("-","");
                long start = TimeUtil.strToTimestamp(dateStr + " 00:00:00" , timezone);
                long end = TimeUtil.strToTimestamp(dateStr + " 23:59:59",timezone);

                // The newest eventtime is floored to 300 seconds (1000 → 900) and shifted by
                // (timezone − 8) × 60 minutes, so timezone 8 means no shift.
                select = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezone + "-8)*60) minute) as fiveMinute ";
                where = " a.logday >=" + prevDay + " and a.logday <="+ nextDay + " and a.eventtime >=" + start + " and a.eventtime <=" + end + " ";
            }else {
                String logDay = dateStr.replaceAll("-","");
                // Plain mode floors the newest logtime to five minutes and applies no shift.
                select = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                where = " a.logday = " + logDay + " ";
            }

            // The inner join drops users with no tag row. A user with several tags adds the same
            // cashadd to each of them.
            String sql = "select b.fiveMinute, a.serverid, a.tagvalue, a.nums from  " +
                    "(select a.serverid, t.tagvalue, sum(a.cashadd) as nums " +
                    "from realtime_addcash a " +
                    "inner join realtime_tag t on a.userid = t.userid " +
                    "where " + where +
                    "group by a.serverid, t.tagvalue) a " +
                    "inner join (select serverid, " + select +
                    "from realtime_addcash a where " + where + " group by serverid)b on a.serverid = b.serverid";

            pst = getMysqlReadStatement(sql);
            rs = pst.executeQuery();

            // Because timezone sits in the values text and channelid and platformid are fixed '0',
            // only five placeholders remain: day, time, serverid, tagvalue and cashadd.
            String insertSql = "insert into realtime_cashadd_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,cashadd) values (?," + timezone +",?,?,'0','0',?,?)"+
                    "ON DUPLICATE KEY UPDATE cashadd=VALUES(cashadd)";

            ps = getMysqlStatement(insertSql);
            Timestamp daystamp = new Timestamp(DateUtil.getDay(dateStr).getTime());
            while (rs.next()) {
                ps.setTimestamp(1, daystamp);
                // The HH:mm part, characters 11 to 15 of yyyy-MM-dd HH:mm:ss, becomes the time
                // column.
                ps.setString(2, rs.getString(1).substring(11, 16));
                ps.setString(3, rs.getString(2));
                // A null tagvalue from a tag row is stored as Unknown.
                ps.setString(4, rs.getString(3) == null ? "Unknown" : rs.getString(3));
                // The sum is read with getInt, so it is bound as an integer.
                ps.setInt(5, rs.getInt(4));
                ps.addBatch();
            }
            // The duplicate-key clause overwrites only cashadd, so rerunning the same key
            // refreshes the total. An empty result writes nothing.
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(pst,ps,rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a first argument DateUtil.getDay turns into a
        // non-null date.
        if(args.length==3 && DateUtil.getDay(args[0])!=null){
            new RealTimeCountryCashAdd().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
