/*
 * Computes retention per creation day and tag. For creation-day offsets 1 through 29 from the
 * given day, it counts the users created with platform 0, server 0 and channel '0', and how many
 * of those users are active on the given day. The offsets are walked in windows of four, with one
 * read query per window. Every result row goes into a single insert batch, which begins with a
 * delete of the day's overall rows and is committed once at the end.
 */
package com.fennolor.bi.compute.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retention per creation day and tag, measured by who is active on the given day.
 */
public class RealTimeCountryUserDaysLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Each window spans SeqNum+1 = 4 creation-day offsets.
     */
    private static final int SeqNum = 3;
    /**
     * Nominal retention span; the offsets are capped at days+5 = 29.
     */
    private static final int days = 24; //24天留存
    private static final String TABLE = "realtime_user_days_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timer = new TimeUtil();

        PreparedStatement pstmt = null;
        PreparedStatement mysqlReadPstmt = null;
        ResultSet rs = null;
        // 24天追1月的数据 每次追4天
        String logday = day.replaceAll("-", "");
        try {
            String insertSql = "insert into " + TABLE + " (day,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left) values (?,?,?,?,?,?,?,?,?)";
            pstmt = getMysqlStatement(insertSql);
            pstmt.addBatch("delete from "+TABLE+" where day = '"+day+"' and serverid = '0' and channelid = '0' and platformid = '0'");
            // 24/3 gives 8 passes. With start = 1 + 4i and end = start + 3, the windows are 1 to
            // 4, 5 to 8, and so on up to 25 to 28, then 29 to 32, which is capped below.
            int windowCount = days/SeqNum;
            int seq = (int)Math.ceil(windowCount);
            for(int i = 0 ; i < seq; i++) {
                // 起始偏移量
                int start = 1 + i*(SeqNum+1);
                // 结束偏移量
                int end = start+SeqNum;
                // On the last pass start is 29, which is not above 29, so it runs, and its end of
                // 32 is cut to 29, giving a one-day window. Together the windows cover offsets 1
                // to 29 with no gap or overlap.
                if(start > days+5) { break; }
                if(end > days+5) { end = days+5; }
                // startDay uses the smaller offset and endDay the larger one, matching the
                // createday >= endDay and createday <= startDay bounds in the query.
                String startDay = DateUtil.getFewDaysAgoString(day, -start);
                String endDay = DateUtil.getFewDaysAgoString(day, -end);
                // The left join keeps creation days and tags that have no active users, and ifnull
                // turns their missing count into 0.
                String sql = "select a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0) from " +
                        "(select createday, tagvalue, count(distinct userid) as newuser from tagtotalusercreate where createday>='"+endDay+"' " +
                        "and createday<='"+startDay+"' and platform = 0 and serverid = 0 and channel = '0' group by createday, tagvalue)a " +
                        "left join" +
                        "(select a.mindt, a.tagvalue, count(distinct a.userid) leftuser from " +
                        "(select distinct createday as mindt, userid, tagvalue from tagtotalusercreate where createday>='"+endDay+"' and createday<='"+startDay+"' and serverid =0 and channel ='0' and platform =0) a inner join " +
                        "(select distinct userid from realtime_activeuser where logday="+logday+") b on a.userid=b.userid group by a.mindt, a.tagvalue)b " +
                        "on a.createday = b.mindt and a.tagvalue= b.tagvalue order by a.createday";
                closeAllConnection(rs, mysqlReadPstmt);
                mysqlReadPstmt = getMysqlReadStatement(sql);
                // Each pass closes the previous rs and mysqlReadPstmt first; the last pair is
                // closed in the finally block.
                rs = mysqlReadPstmt.executeQuery();
                // Rows are filed under the measuring day, and the creation day goes into its own
                // column.
                Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
                while(rs.next()) {
                    Integer usercreatenum = rs.getInt(3);
                    Integer loginusernum = rs.getInt(4);
                    pstmt.setTimestamp(1, ts);
                    pstmt.setString(2, "0");
                    pstmt.setString(3, "0");
                    pstmt.setString(4, "0");
                    String createday = rs.getString(1);
                    pstmt.setString(5, createday);
                    String tagvalue = rs.getString(2);
                    pstmt.setString(6, tagvalue);
                    pstmt.setInt(7, usercreatenum);
                    pstmt.setInt(8, loginusernum);
                    // The rate is active users over created users, for example 3 of 8 gives 0.375,
                    // which is then passed through ComputeUtil.retainFourDecimal.
                    pstmt.setFloat(9, ComputeUtil.retainFourDecimal((float)loginusernum/usercreatenum));
                    pstmt.addBatch();
                }
            }
            // All windows share one batch, so the delete and every window's inserts are committed
            // together.
            pstmt.executeBatch();
            pstmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(pstmt, mysqlReadPstmt, rs);
        }
    }

    /**
     * Runs only with exactly two arguments whose first parses as a day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryUserDaysLeft tmp = new RealTimeCountryUserDaysLeft();
            tmp.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
