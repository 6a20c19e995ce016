/*
 * Builds hourly next-day retention per server for users created on the day before the given day,
 * in one timezone. A first query counts creations per server and creation hour. A second counts
 * those users who are active on the given day, keyed the same way. Both are held in LinkedHashMaps
 * keyed by a (server, hour-string) pair. The creation map drives the inserts and the login map is
 * looked up by the same key. Unlike the other jobs in the package, this one reads neither
 * ifornot_spark nor is_multi_timezone.
 */
package com.fennolor.bi.computev3.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户渠道时间次日留存：每天计算前一天的小时级次日留存比
 */
public class RealTimeUserSecondLeftByHour extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Replaces every per-server hourly row for day - 1 and this timezone in
     * realtime_user_second_left_by_hour.
     */
    @Override
    public void selectAndInsertMysql(String day, String hiveName, String timezone) throws Exception {
        // hiveName is what the other jobs call statementId; it selects the big-data statement.
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, hiveName, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement ps = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;
        ResultSet rs1 = null;

        // Parsing throws on non-numeric text. The returned literal is normalised, so " 8 " becomes
        // "8".
        timezone = toNumericLiteral(timezone);
        // Despite its name, logtime holds the creation date "yyyy-MM-dd" (day minus one), not a
        // time.
        String logtime = DateUtil.getFewDaysAgoString(day, -1);
        try {
            bigDataStatement = getBigDataStatement(hiveName);

            // substring(logtime,1,13) keeps "yyyy-MM-dd HH", so each group is one server-hour.
            String sql = "select serverid,substring(logtime,1,13) as logtime,count(distinct userid) from totalusercreate where dt = '" + logtime + "' and timezone = " + timezone +"  and platform = 0 and serverid != 0 and channel = '0' group by serverid,logtime";
            rs = bigDataStatement.executeQuery(sql);
            // LinkedHashMap keeps insert order in query order. The key is (server, hour string).
            Map<AbstractMap.SimpleEntry<String,String>, Integer> userCreateMap = new LinkedHashMap<>();
            while (rs.next()) {
                String serverId = rs.getString(1);
                String logTime = rs.getString(2);
                Integer userCreateNum = rs.getInt(3);
                // Keys are SimpleEntry pairs, which compare by both parts, so a repeated (server,
                // hour) overwrites the earlier count.
                userCreateMap.put(new AbstractMap.SimpleEntry<>(serverId,logTime), null != userCreateNum?userCreateNum:0);
            }

            // Logins are matched on both userid and server, so a user active only on another
            // server does not count.
            String sql1 = "select a.serverid, substring(a.logtime,1,13) as logtime, count(distinct a.userid) from (select distinct serverid,userid,logtime from totalusercreate where dt = '" + logtime + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') as a left join (select distinct serverid,userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") b on a.userid = b.userid and a.serverid = b.serverid where b.userid is not null group by serverid,logtime";
            rs1 = bigDataStatement.executeQuery(sql1);
            // Built with the same (server, hour) keys as userCreateMap, so the lookup in the loop
            // below matches rows by value.
            Map<AbstractMap.SimpleEntry<String,String>,Integer> loginUserNumMap = new LinkedHashMap<>();
            while (rs1.next()) {
                String serverId = rs1.getString(1);
                String logTime = rs1.getString(2);
                Integer loginUserNum = rs1.getInt(3);
                loginUserNumMap.put(new AbstractMap.SimpleEntry<>(serverId,logTime), null != loginUserNum?loginUserNum:0);
            }
            String insertSql = "insert into realtime_user_second_left_by_hour (day,timezone,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?," + timezone + ",?,?,?,?,?,?,?)";
            ps = getMysqlStatement(insertSql);
            String delSql = "delete from realtime_user_second_left_by_hour where day = '" + logtime + "' and timezone = " + timezone + " and serverid != 0 and channelid = 0 and platformid = 0";
            // The delete for the creation day runs immediately, before any insert is batched, so
            // reruns replace instead of duplicating.
            ps.execute(delSql);

            // Every row is stored under the creation day, not under day.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(logtime).getTime());
            // Rows come only from creation counts, so a server-hour with logins but no creations
            // is never written.
            for (Map.Entry<AbstractMap.SimpleEntry<String, String>, Integer> simpleEntrySetEntry : userCreateMap.entrySet()) {
                String logtimeByHour = simpleEntrySetEntry.getKey().getValue();
                String serverId = simpleEntrySetEntry.getKey().getKey();
                // logtime is "yyyy-MM-dd HH"; the part after the date and separator is the hour
                Integer hour = Integer.valueOf(logtimeByHour.substring(logtime.length()+1));
                Integer usercreatenum = simpleEntrySetEntry.getValue();
                // A server-hour with creations but no logins has no entry, so it is written with
                // 0 logins.
                Integer loginusernum = loginUserNumMap.get(simpleEntrySetEntry.getKey());
                loginusernum = (null == loginusernum)?0:loginusernum;

                ps.setTimestamp(1, timestamp);
                ps.setInt(2, hour);
                ps.setString(3, serverId);
                ps.setString(4, "0");
                ps.setString(5, "0");
                ps.setInt(6, usercreatenum);
                ps.setInt(7, loginusernum);
                // A zero creation count gets a rate of 0 instead of a division.
                if(usercreatenum == 0)
                    ps.setFloat(8,0);
                else{
                    // For example, 3 logins out of 8 creations gives 0.375 before
                    // ComputeUtil.retainFourDecimal is applied.
                    float rate = ComputeUtil.retainFourDecimal((float)loginusernum/(float)usercreatenum);
                    ps.setFloat(8, rate);
                }
                ps.addBatch();
            }
            ps.executeBatch();
            // Commits the delete and all inserts through the statement's connection once the batch
            // has run.
            ps.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(ps,bigDataStatement,rs,rs1);
        }
    }

    /**
     * Trims the text and returns BigDecimal's plain form: "1E1" becomes "10", "8.0" stays "8.0",
     * and non-numeric input throws NumberFormatException.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Does nothing unless there are exactly three arguments (day, statement id, timezone) and the
     * day parses.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeUserSecondLeftByHour realTimeUserSecondLeftByHour = new RealTimeUserSecondLeftByHour();
            realTimeUserSecondLeftByHour.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
