/*
 * Computes next-day retention split by hour of creation: for each hour of the day before day, how
 * many users were created and how many of them were active on day. Two queries fill ordered maps
 * keyed by the date-and-hour prefix of logtime. The output rows for that creation day are then
 * deleted, and one row per creation hour is batched, executed and committed, with all resources
 * closed in the finally block.
 */
package com.fennolor.bi.computev2.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 查询逐时次日留存
 *
 */
public class RealTimeUserSecondLeftByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementName, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementName, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pst = null;
        Statement stmtBigData = null;
        ResultSet rsBigData = null;
        ResultSet rsBigData1 = null;

        String dayAgo = DateUtil.getFewDaysAgoString(day, -1);

        try {

            stmtBigData = getBigDataStatement(statementName);
            // substring(logtime,1,13) keeps yyyy-MM-dd HH, so each key names one creation hour.
            String sql = "select substring(logtime,1,13) as logtime,count(distinct userid) from totalusercreate where dt = '" + dayAgo + "' and timezone = " + timezone +
                    " and platform = 0 and serverid = 0 and channel = '0' group by logtime";
            rsBigData = stmtBigData.executeQuery(sql);

            // LinkedHashMap keeps rows in query order, which is also the order the inserts are
            // batched.
            Map<String, Integer> mapCreate = new LinkedHashMap<String, Integer>();

            while (rsBigData.next()) {
                String logtime = rsBigData.getString(1);
                Integer userCreateNum = rsBigData.getInt(2);
                mapCreate.put(logtime, null != userCreateNum ? userCreateNum : 0);
            }

            String sql1 = "select substring(a.logtime,1,13) as logtime, count(distinct a.userid) from (select distinct userid,logtime from totalusercreate where dt = '" + dayAgo + "' and timezone = " + timezone +
                    " and platform = 0 and serverid = 0 and channel = '0') as a " +
                    " left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone +
                    ") b " +
                    " on a.userid = b.userid where b.userid is not null group by logtime";
            rsBigData1 = stmtBigData.executeQuery(sql1);

            Map<String, Integer> mapLogin = new LinkedHashMap<String, Integer>();

            while (rsBigData1.next()) {
                String logtime = rsBigData1.getString(1);
                Integer loginUsrNum = rsBigData1.getInt(2);
                mapLogin.put(logtime, null != loginUsrNum ? loginUsrNum : 0);
            }

            pst = getMysqlStatement("insert into realtime_user_second_left_by_hour (day,timezone,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?," + timezone + ",?,?,?,?,?,?,?)");

            String sqlDel = "delete from realtime_user_second_left_by_hour where day = '" + dayAgo + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'";
            // Here the delete runs at once instead of joining the batch; it targets dayAgo, the
            // same day written into each row.
            pst.execute(sqlDel);
            Timestamp dayts = new Timestamp(DateUtil.getDay(dayAgo).getTime());

            for (Map.Entry<String, Integer> item : mapCreate.entrySet()) {
                String logtime = item.getKey();
                // The hour is whatever follows the date and the space, e.g. a key ending in 07
                // gives 7; this relies on logtime's date part having the same length as dayAgo.
                Integer hour = Integer.valueOf(logtime.substring(dayAgo.length() + 1));
                Integer userCreateNum = item.getValue();
                // Hours where nobody returned have no login entry and are written with 0; hours
                // without creations produce no row at all.
                Integer loginUsrNum = mapLogin.get(logtime);
                loginUsrNum = null == loginUsrNum ? 0 : loginUsrNum;

                pst.setTimestamp(1, dayts);
                pst.setInt(2, hour);
                pst.setString(3, "0");
                pst.setString(4, "0");
                pst.setString(5, "0");
                pst.setInt(6, userCreateNum);
                pst.setInt(7, loginUsrNum);
                // Guards the division; otherwise 30 returning of 120 created gives 0.25 after
                // rounding to four decimals.
                if (userCreateNum == 0) {
                    pst.setFloat(8, 0);
                } else {
                    pst.setFloat(8, ComputeUtil.retainFourDecimal((float) loginUsrNum / userCreateNum));
                }

                pst.addBatch();
            }

            pst.executeBatch();
            pst.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pst, stmtBigData, rsBigData, rsBigData1);
        }

    }

    /**
     * Does nothing unless given exactly three arguments with a parsable day first.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeUserSecondLeftByHour rsc = new RealTimeUserSecondLeftByHour();
            rsc.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
