/*
 * Computes each server's peak concurrent online count over one local day in the given timezone,
 * and replaces that day's per-server rows in the pcu table with the result. The query first sums
 * the online numbers of all platforms and channels within each five-minute bucket, then keeps each
 * server's highest bucket total.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pcu extends SQLBase {

    private final static Logger   LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String strDate, String statementId,
                                     String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", strDate, statementId, timezone);

        TimeUtil util = new TimeUtil();
        PreparedStatement pstmtInsert = null;
        Statement stmtSelect = null;
        ResultSet rs0 = null;

        // Neighbouring dt partitions are scanned because a local day can spill into them; the
        // eventtime bounds then trim the rows back to the exact day.
        String oneDayAgo = DateUtil.getFewDaysAgoString(strDate, -1);
        String oneDayLater = DateUtil.getFewDaysAgoString(strDate, 1);
        long beginTime = TimeUtil.strToTimestamp(strDate + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(strDate + " 23:59:59", timezone);

        try {
            stmtSelect = getBigDataStatement(statementId);
            // quantum puts each event into a 300-second bucket counted from the day start shifted
            // by the timezone hours; the +150 rounds to the nearest bucket, so an offset of 149 s
            // gives floor(299/300)=0 and 150 s gives 1. The filter quantum < 288 drops the bucket
            // starting at 288*300 = 86400 s, which is the next day.
            String sql = "select serverid,max(nums) from " +
                    "(select serverid,quantum,sum(onlinenum) as nums from " +
                    "(select serverid,platform,channel,max(onlinenum) as onlinenum," +
                    "floor((eventtime- unix_timestamp('" + strDate + "','yyyy-MM-dd')+"+timezone+"*3600+150)/300)" +
                    " as quantum from onlinenum where dt >= '" + oneDayAgo + "' and dt <= '" + oneDayLater +
                    "' and eventtime >= " + beginTime + " and eventtime <= " + endTime + " " +
                    "group by serverid,platform,channel,quantum) as a where a.quantum < 288 " +
                    "group by serverid,quantum) a group by serverid";
            rs0 = stmtSelect.executeQuery(sql);

            pstmtInsert = getMysqlStatement("insert into pcu (day,timezone,serverid,channelid,platformid,pcu) values (?," + timezone + ",?,'0','0',?)");
            // The delete is queued ahead of the inserts in the same batch, so a rerun replaces
            // that day's rows instead of adding to them; serverid '0' rows are kept.
            pstmtInsert.addBatch("delete from pcu where day = '" + strDate + "' and timezone = "+ timezone + " and channelid = '0' and platformid = '0' and serverid != '0' ");

            Timestamp time = new Timestamp(DateUtil.getDay(strDate).getTime());
            while (rs0.next()) {
                pstmtInsert.setTimestamp(1, time);
                pstmtInsert.setString(2, rs0.getString(1));
                pstmtInsert.setInt(3, rs0.getInt(2));
                pstmtInsert.addBatch();
            }
            pstmtInsert.executeBatch();
            pstmtInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", util.getTimeAndReset());
        } finally {
            closeAllConnection(pstmtInsert, stmtSelect, rs0);
        }

    }


    /**
     * @params new String[] {day, statementId, timezone}
     * **/
    public static void main(String[] args) throws Exception {
        // Any other argument count, or a null from getDay, returns without computing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new Pcu().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
