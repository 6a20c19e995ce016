/*
 * Computes, for one day, how many users created on each of the 1 to 29 previous days were active
 * that day, per creation day, server and tag, and replaces those rows in realtime_user_days_left.
 * selectAndInsertMysql walks the creation days in windows of four, running one read query per
 * window. Every row goes into a single insert batch that a delete heads, and one commit at the end
 * makes them visible together. main starts the run from the command line.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryUserDaysLeft extends SQLBase {
    private static final int SeqNum = 3;
    private static final int days = 24;
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_days_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil t = new TimeUtil();
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        ResultSet rs = null;
        String cur = day.replaceAll("-", "");
        String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        // The active-day bounds are taken from the raw timezone string before it is normalized for
        // the SQL text.
        long minTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long maxTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        timezone = toNumericLiteral(timezone);
        try {
            // ps1 stays open across all windows and collects the rows of every window in one
            // batch.
            String insertSql = "insert into realtime_user_days_left (day,timezone,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left) values (?," + timezone + ",?,?,?,?,?,?,?,?)";
            ps1 = getMysqlStatement(insertSql);
            // Queued first so it runs before any insert; it clears this day's per-server rows
            // (serverid not '0') for this timezone.
            ps1.addBatch("delete from realtime_user_days_left where day = '" + day + "' and timezone = " + timezone + " and serverid != '0' and channelid = '0' and platformid = '0'");
            // 按每4天一组，查询1-29天前新增用户在当天的留存
            int num = (int) Math.ceil((30 - 1) / (4 * 1.0));
            // num is ceil(29 / 4) = 8, so start runs 1, 5, ..., 29 and end is start + 3. The last
            // window is clamped from 32 to 29, so each creation day 1 to 29 days back is read
            // exactly once.
            for (int i = 0; i < num; i++) {
                int start = 1 + 4 * i;
                int end = start + 4 - 1;
                if(start > 30-1){
                    continue;
                }
                if (end > 30-1) {
                    end = 30 - 1;
                }
                // curDay is the nearer bound and lastDay the farther one; for i = 1 they span 5 to
                // 8 days back. They keep their dashes because createday is compared as a quoted
                // string.
                String curDay = DateUtil.getFewDaysAgoString(day, -start);
                String lastDay = DateUtil.getFewDaysAgoString(day, -end);
                // The previous ps2 (with its connection) and rs are closed before being replaced
                // on each pass; the last pair is closed in the finally block.
                closeAllConnection(rs, ps2);
                // The left side counts users per createday, server and tag in tagtotalusercreate,
                // limited to platform 0, channel '0' and serverid not 0. The right side counts
                // those same users who appear in realtime_activeuser within the day's eventtime
                // bounds. The left join plus ifnull turns "nobody active" into 0 instead of
                // dropping the row.
                ps2 = getMysqlReadStatement("select a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0), a.serverid from (select createday, serverid, tagvalue, count(distinct userid) as newuser from tagtotalusercreate where createday>='" + lastDay + "' and createday<='" + curDay + "' and timezone=" + timezone + " and platform = 0 and serverid != 0 and channel = '0' group by createday, serverid, tagvalue)a left join(select a.mindt, a.serverid, a.tagvalue, count(distinct a.userid) leftuser from (select distinct createday as mindt,userid,tagvalue,serverid from tagtotalusercreate where createday>='" + lastDay + "' and createday<='" + curDay + "' and timezone=" + timezone + " and serverid !=0 and channel='0' and platform=0) a inner join (select distinct a.userid, a.serverid from realtime_activeuser a where logday >=" + preDay + " and logday <=" + nextDay + " and eventtime >=" + minTimestamp + " and eventtime <=" + maxTimestamp + ") b on a.userid=b.userid and a.serverid = b.serverid group by a.mindt, a.serverid, a.tagvalue)b on a.createday = b.mindt and a.tagvalue= b.tagvalue and a.serverid = b.serverid order by a.createday");
                rs = ps2.executeQuery();
                Timestamp cdt = new Timestamp(DateUtil.getDay(day).getTime());
                while (rs.next()) {
                    Integer newuser = rs.getInt(3);
                    Integer leftuser = rs.getInt(4);
                    ps1.setTimestamp(1, cdt);
                    // The column order differs from the insert: server comes from column 5,
                    // createday and tag from columns 1 and 2, while channel and platform are
                    // written as "0".
                    ps1.setString(2, rs.getString(5));
                    ps1.setString(3, "0");
                    ps1.setString(4, "0");
                    ps1.setString(5, rs.getString(1));
                    ps1.setString(6, rs.getString(2));
                    ps1.setInt(7, newuser);
                    ps1.setInt(8, leftuser);
                    // The rate is retained over created, passed through
                    // ComputeUtil.retainFourDecimal; for example, 37 active out of 200 created
                    // gives 0.185.
                    ps1.setFloat(9, ComputeUtil.retainFourDecimal(leftuser.floatValue() / newuser.floatValue()));
                    ps1.addBatch();
                }
            }
            // The whole batch runs once, after every window has been added, so one commit covers
            // the delete and all windows.
            ps1.executeBatch();
            ps1.getConnection().commit();

            LOGGER.info("end, useTime={}", t.getTimeAndReset());
        } finally {
            closeAllConnection(ps1,ps2,rs);
        }
    }

    /**
     * Keeps only a plain decimal for the SQL text by trimming and reparsing with BigDecimal, for
     * example " 8 " gives 8; non-numeric input throws NumberFormatException.
     */
    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        // Runs only with day, statementId and timezone, where day passes DateUtil.getDay; any
        // other input returns silently.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryUserDaysLeft client = new RealTimeCountryUserDaysLeft();
            client.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
