/*
 * Computes, for each creation day from the inherited mOpenDate through the day before day, the
 * share of each server and tag cohort of new users that was active on day. The result replaces the
 * server-level rows for day in realtime_user_days_left. One big-data query gives the cohort size
 * and active count per row. Each row is batch-inserted with its rate after the old rows are
 * deleted, then committed.
 */
package com.fennolor.bi.computev3.cover_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时_新用户留存率tag
 */
public class UserRealTimeUserDaysLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The parses only reject a malformed day or a non-integer timezone before they reach the
        // SQL text.
        LocalDate.parse(day);
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlPs = null;
        Statement bigDataStatement = null;
        ResultSet bigDataRs = null;

        // yesterday caps the cohorts, so day is never its own cohort. A run therefore writes one
        // row per creation day, server and tag from mOpenDate on, and the row count grows with the
        // days since mOpenDate.
        String yesterday = DateUtil.getFewDaysAgoString(day,-1);
        // A user counts as active only when dayuseractive has the same userid on the same serverid
        // as the registration.
        try {
            //实时_新用户留存率
            bigDataStatement = getBigDataStatement(statementId);

            // Each row is one creation day, tag and server cohort: its size, and how many of its
            // users were active on day; the left join with ifnull gives 0 when none returned.
            bigDataRs = bigDataStatement.executeQuery("SELECT a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0), a.serverid FROM"+
                " (SELECT serverid, dt AS createday, tagvalue, count(DISTINCT userid) AS newuser FROM totalusercreate WHERE dt >= '"+mOpenDate+"' AND dt <= '"+yesterday+"' AND timezone = "+timezone+
                " AND platform = 0 AND serverid != 0 AND channel = '0' GROUP BY serverid, createday, tagvalue)a "+
                "LEFT JOIN(SELECT a.serverid, a.mindt, a.tagvalue, count(DISTINCT a.userid) leftuser FROM(SELECT DISTINCT serverid, dt AS mindt,userid,tagvalue FROM totalusercreate WHERE dt >= '"+mOpenDate+"' AND dt <= '"+yesterday+"'"+
                " AND timezone = "+timezone+" AND serverid != 0 AND channel ='0' AND platform = 0) a INNER JOIN(SELECT DISTINCT userid, serverid FROM dayuseractive WHERE dt='"+day+"' and timezone = "+timezone+") b ON a.userid=b.userid AND a.serverid=b.serverid "+
                "GROUP BY a.serverid, a.mindt, a.tagvalue)b ON a.createday = b.mindt AND a.tagvalue= b.tagvalue AND a.serverid = b.serverid");
            // Only server-level rows for this day and timezone are replaced.
            String deleteSql = "delete from realtime_user_days_left where day = '" + day + "' and timezone = " + timezone + " and platformid = 0 " +
                "and channelid = 0 and serverid != 0";
            // channelid and platformid are placeholders here and are set to the string 0 below,
            // while timezone is spliced in as a literal. The nine placeholders are day, server,
            // channel, platform, creation day, tag, created, active and rate.
            mysqlPs = getMysqlStatement("insert into realtime_user_days_left(day,timezone,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left)" +
                " values (?," + timezone + ",?,?,?,?,?,?,?,?)");
            mysqlPs.execute(deleteSql);//删除旧数据

            // Every row carries day as its day column; createday tells the cohorts apart.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (bigDataRs.next()) {
                Integer usercreatenum = bigDataRs.getInt(3);
                Integer loginusernum = bigDataRs.getInt(4);
                mysqlPs.setTimestamp(1,timestamp);
                // Column 5 of the result is serverid and column 1 is the creation day, so the
                // result order and the insert order differ.
                mysqlPs.setString(2,bigDataRs.getString(5));
                mysqlPs.setString(3, "0");
                mysqlPs.setString(4, "0");
                mysqlPs.setString(5,bigDataRs.getString(1));
                mysqlPs.setString(6, bigDataRs.getString(2)); //tagvalue
                mysqlPs.setInt(7,usercreatenum);
                mysqlPs.setInt(8,loginusernum);
                // Retention is active over created, rounded by retainFourDecimal; e.g. 37 of 120
                // gives 0.3083. The cohort count comes from count distinct with serverid != 0, so
                // it is at least 1 whenever the row exists.
                mysqlPs.setFloat(9, ComputeUtil.retainFourDecimal(loginusernum/ (float)usercreatenum));
                mysqlPs.addBatch();
            }
            // Commit follows the whole batch; the finally block closes all three resources either
            // way.
            mysqlPs.executeBatch();
            mysqlPs.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            closeAllConnection(mysqlPs, bigDataStatement, bigDataRs);
        }
    }

    /**
     * @param args
     *            日期(yyyy-MM-dd), statementId, timezone
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

        // main returns without doing anything unless it gets three arguments and a day
        // DateUtil.getDay accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null){
            UserRealTimeUserDaysLeft userRealTimeUserDaysLeft = new UserRealTimeUserDaysLeft();
            userRealTimeUserDaysLeft.selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }

}
