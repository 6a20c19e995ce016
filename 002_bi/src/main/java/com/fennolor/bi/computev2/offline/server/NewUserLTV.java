/*
 * Computes per-server cumulative payment figures for new-user cohorts and writes them to
 * new_user_ltv for one end day and timezone. For each offset in days it takes the cohort created
 * that many days before day, sums the cash that cohort paid on its creation server up to day, and
 * counts its paying users, grouped by tagvalue and server. The end day's per-server rows are
 * deleted first, then every cohort's rows are batched and committed together.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewUserLTV extends SQLBase {
    private static final int SeqNum = 1; // 每批用 union all 合并查询的天数
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Offsets back from day: each day from 0 to 59, then every 30 days to 359, then every 60 days
     * to 719, giving 76 cohorts.
     */
    private static final int[] days = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 89, 119, 149, 179, 209, 239, 269, 299, 329, 359, 419, 479, 539, 599, 659, 719};

    @Override
    public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,statementId,timezone);
        final TimeUtil util = new TimeUtil();
        PreparedStatement pstmt = null;
        Statement stmt = null;
        ResultSet rs = null;
        String nextDay=DateUtil.getFewDaysAgoString(day, 1);
        // Upper eventtime bound used in multi-timezone mode: the last second of day in the given
        // timezone.
        long eventtime=TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
        try {
            stmt = getBigDataStatement(statementId);
            pstmt = getMysqlStatement("insert into new_user_ltv (startday,endday,timezone,tagvalue,serverid,channelid,platformid,addcash_user,cashadd) values (?,?," + timezone + ",?,?,'0','0',?,?)");
            // Clears the end day's per-server rows for this timezone before reinserting, so
            // rerunning the same day does not duplicate them; this runs at once rather than in the
            // batch.
            pstmt.execute("delete from new_user_ltv where endday = '" + day + "' and timezone = " + timezone + " and serverid != '0'");
            // Number of batches: ceil(76 / 1) = 76, one cohort per query; with SeqNum 3 it would
            // be ceil(76 / 3) = 26, and the last batch would hold one offset.
            int cycleNum = (int)Math.ceil(1.0* days.length/SeqNum);
            for(int i=0;i<cycleNum;i++){
                StringBuffer sql = new StringBuffer();
                for(int z=0;z<SeqNum;z++){
                    int index=i * SeqNum + z;
                    // Keeps the last, partly filled batch within the array.
                    if(index<days.length){
                        // An offset of 7 gives the cohort created seven days before day; offset 0
                        // gives the cohort created on day itself.
                        String startday= DateUtil.getFewDaysAgoString(day,-days[index]);
                        String timeFormat="yyyy-MM-dd HH:mm:ss";
                        // Cohorts dated before the open date are skipped, so no query is built for
                        // them.
                        if(DateUtil.isOpenedDate(startday)){
                            String timecon=null;
                            if(is_multi_timezone.equals("true")){
                                // The dt partition range is widened by one day on each side, and
                                // the exact window is then enforced by eventtime, from startday
                                // 00:00:00 to day 23:59:59 in the given timezone.
                                String starday=DateUtil.getFewDaysAgoString(startday, -1);
                                long createtime=TimeUtil.strToTimestamp(startday + " 00:00:00",timezone);
                                timecon=" dt >= '"+starday+"' and dt <= '"+nextDay+"' and eventtime >="+createtime+" and eventtime <="+eventtime+" ";
                            }else{
                                timecon=" dt >= '"+startday+"' and dt <= '"+day+"' ";
                            }
                            // Positive payments are joined to users created on startday (platform
                            // 0, channel '0', serverid > 0) on both userid and serverid, so cash
                            // paid on other servers is left out; the first column is the literal
                            // startday, so each row carries its cohort date.
                            String tmpOne="select '"+startday+"',b.tagvalue, a.serverid,count(distinct a.userid),sum(a.cashadd) from "+
                                " (select serverid,userid,cashadd from addcash where "+timecon+" and cashadd > 0 ) as a "+
                                " join  (select tagvalue,serverid,userid from totalusercreate where dt = '"+startday+"' and timezone = "+timezone+" and platform = 0 and serverid > 0 and channel = '0') b "+
                                " on a.userid = b.userid and a.serverid = b.serverid group by b.tagvalue, a.serverid";
                            sql.append((z==0) ? "" : " union all ");
                            sql.append(tmpOne);
                        }
                        
                    }
                }
                // No query runs when every offset in the batch was before the open date.
                if(sql.length()>0){
                    rs = stmt.executeQuery(sql.toString());
                    while (rs.next()) {
                        // Result columns are startday, tagvalue, serverid, paying users and cash;
                        // channelid and platformid are fixed as '0' in the insert SQL.
                        pstmt.setString(1, rs.getString(1));
                        pstmt.setString(2, day);
                        pstmt.setString(3, rs.getString(2));
                        pstmt.setString(4, rs.getString(3));
                        pstmt.setLong(5, rs.getLong(4));
                        pstmt.setLong(6, rs.getLong(5));
                        pstmt.addBatch();
                    }
                }                
            }
            // Rows from all cohorts accumulate in one batch, which runs once after the loop.
            pstmt.executeBatch();
            pstmt.getConnection().commit();
            LOGGER.info("end, useTime={}", util.getTimeAndReset());
        } finally {
            closeAllConnection(pstmt, stmt, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Returns silently unless it gets exactly day, statementId and timezone, with a day that
        // DateUtil.getDay can parse.
        if (args.length != 3)
            return;
        if (DateUtil.getDay(args[0]) == null)
            return;
        NewUserLTV job = new NewUserLTV();
        job.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
