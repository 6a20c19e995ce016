/*
 * Totals, per server, the currency held at the end of one local day and writes two rows per server
 * to remain_currency: type 3 from valueamount keyed by user, and type 2 from bindamount keyed by
 * role. Each query merges the day's rolelogin and rolelogout rows, takes each holder's amount at
 * their latest logtime, and sums those amounts per server. Rows from both result sets join a
 * single batch that begins with a delete of the same day and timezone, and the batch is committed
 * once at the end.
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

/**
 * 获取游戏货币和绑定货币数据
 */
public class RemainCurrency extends SQLBase {

    private final static Logger   LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String strDate, String statementId,
                                     String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", strDate, statementId, timezone);

        TimeUtil util = new TimeUtil();
        PreparedStatement pstmtInsert = null;
        Statement stmtSelect = null;
        ResultSet rs0 = null;
        ResultSet rs1 = null;

        try {
            // The delete goes into the batch as plain SQL before any insert, so executeBatch
            // clears the day's per-server rows for this timezone before re-adding them; serverid
            // '0' rows are untouched.
            pstmtInsert = getMysqlStatement("insert into remain_currency (day,timezone,serverid,currencytype,remain) values (?," + timezone + ",?,?,?)");
            pstmtInsert.addBatch("delete from remain_currency where day = '" + strDate + "' and timezone = "+ timezone + " and channelid = '0' and platformid = '0' and serverid != '0' ");

            Timestamp time = new Timestamp(DateUtil.getDay(strDate).getTime());
            // The dt partitions one day either side are read so that events of the local day are
            // found in whichever partition they landed; beginTime and endTime then cut back to the
            // exact day in the given timezone.
            String oneDayAgo = DateUtil.getFewDaysAgoString(strDate, -1);
            String oneDayLater = DateUtil.getFewDaysAgoString(strDate, 1);
            long beginTime = TimeUtil.strToTimestamp(strDate + " 00:00:00", timezone);
            long endTime = TimeUtil.strToTimestamp(strDate + " 23:59:59", timezone);

            stmtSelect = getBigDataStatement(statementId);
            // first_value over each (serverid,userid), ordered by logtime desc, gives every row of
            // that user the latest amount, and the distinct then leaves one row per user. For
            // example, a user seen at 10:00 with 500 and at 18:00 with 300 adds 300 to the
            // server's sum.
            String sql0 = "select c.serverid,sum(c.feibang) from (select distinct b.serverid,b.userid,b.feibang from (select "
                    + "serverid,userid,first_value (valueamount) over (partition by "
                    + "serverid,userid order by logtime desc) feibang from "
                    + "(select distinct serverid,userid,logtime,valueamount "
                    + "from rolelogin where dt >= '" + oneDayAgo + "' and dt <= '" + oneDayLater + "' and eventtime >= "
                    + beginTime + " and eventtime <= " + endTime
                    + " union all select distinct serverid,userid,logtime,valueamount "
                    + "from rolelogout where dt >= '" + oneDayAgo + "' and dt <= '" + oneDayLater + "' and eventtime >= "
                    + beginTime + " and eventtime <= " + endTime + ") a) b) c group by c.serverid";
            rs0 = stmtSelect.executeQuery(sql0);
            while(rs0.next()){
                //serverid,currencytype 游戏货币为3
                pstmtInsert.setTimestamp(1, time);
                pstmtInsert.setString(2, rs0.getString(1));
                pstmtInsert.setInt(3, 3);
                pstmtInsert.setLong(4, rs0.getLong(2));
                pstmtInsert.addBatch();
            }

            // Same shape as sql0, but partitioned by roleid and reading bindamount, so a user with
            // several roles contributes each role's latest bound amount separately.
            String sql1 = "select c.serverid,sum(c.feibang) from (select distinct b.serverid,b.roleid,b.feibang from (select "
                    + "serverid,roleid,first_value (bindamount) over (partition by "
                    + "serverid,roleid order by logtime desc) feibang from "
                    + "(select distinct serverid,roleid,logtime,bindamount "
                    + "from rolelogin where dt >= '" + oneDayAgo + "' and dt <= '" + oneDayLater + "' and eventtime >= "
                    + beginTime + " and eventtime <= " + endTime
                    + " union all select distinct serverid,roleid,logtime,bindamount "
                    + "from rolelogout where dt >= '" + oneDayAgo + "' and dt <= '" + oneDayLater + "' and eventtime >= "
                    + beginTime + " and eventtime <= " + endTime + ") a) b) c group by c.serverid";
            rs1 = stmtSelect.executeQuery(sql1);
            while(rs1.next()){
                //serverid,currencytype 绑定货币为2
                pstmtInsert.setTimestamp(1, time);
                pstmtInsert.setString(2, rs1.getString(1));
                pstmtInsert.setInt(3, 2);
                pstmtInsert.setLong(4, rs1.getLong(2));
                pstmtInsert.addBatch();
            }

            // The delete and both sets of inserts are sent together in this one executeBatch call,
            // and the explicit commit follows it.
            pstmtInsert.executeBatch();
            pstmtInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", util.getTimeAndReset());
        } finally {
            closeAllConnection(pstmtInsert, stmtSelect, rs0, rs1);
        }

    }


    /**
     * @params new String[] {day, statementId, timezone}
     * **/
    public static void main(String[] args) throws Exception {
        // Expects day, statementId and timezone; any other argument count, or a null from getDay,
        // returns without computing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RemainCurrency().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
