/*
 * Counts distinct paying users in payuser on the run day for the all-server, all-channel,
 * all-platform slice of one timezone. Users are grouped either by a per-user tag value or under a
 * single constant. One row per group is written to both first_addcash_user and
 * realtime_first_pay_user, and that day's slice rows in each table are deleted first, so a rerun
 * replaces them.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstAddcashUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        // A non-numeric timezone throws NumberFormatException here, and toPlainString turns "1E+1"
        // into "10" before the value is pasted into SQL as a number.
        timezone = new BigDecimal(timezone).toPlainString();
        day = DateUtil.getFewDaysAgoString(day, 0);
        PreparedStatement pstmtw = null;
        PreparedStatement pstmtrealtime = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;

        try {
            /**
             用户首充
             按国家统计
             */
            String tagstr = "",tagstr2 = "";
            // When ifornot_country is "true", each user's tag comes from tag rows dated from
            // mOpenDate through day. Users with no tag fall into the '未知' group.
            if(ifornot_country.equals("true")){
                tagstr = " ifnull(b.tagvalue, '未知') as tag ";
                tagstr2 = " left join (select id,tagvalue from tag where dt >= '"
                        + mOpenDate +"' and dt <= '"+day+"') as b on a.userid = b.id ";
            }else{
                // Otherwise tagstr2 stays empty, there is no join, and every user is counted under
                // the constant 'nation'.
                tagstr = " 'nation' as tagvalue ";
            }

            bigDataStatement = getBigDataStatement(statementId);
            // Each result row is one group: column 1 holds the tag and column 2 the distinct user
            // count.
            resultSet = bigDataStatement.executeQuery("select " + tagstr + ", count(distinct userid) " +
                    "from payuser a " + tagstr2 + " where dt = '" + day + "' and timezone=" + timezone +
                    " and platform = 0 and serverid = 0 and channel = '0' group by tagvalue");
            pstmtw = getMysqlStatement("insert into first_addcash_user (day,timezone,tagvalue,serverid,channelid,platformid,first_addcash_user) " +
                    "values (?," + timezone + ",?,?,?,?,?)");
            // Unlike the batched deletes in the retention jobs, this delete and the next one run
            // immediately through execute, before any insert is queued.
            pstmtw.execute("delete from first_addcash_user where day = '" + day +
                    "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone);
            pstmtrealtime = getMysqlStatement("insert into realtime_first_pay_user (day,timezone,tagvalue,serverid,channelid,platformid,first_pay_user) " +
                    "values (?," + timezone + ",?,?,?,?,?)");
            pstmtrealtime.execute("delete from realtime_first_pay_user where day = '" + day +
                    "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone);
            Timestamp dt = new Timestamp(DateUtil.getDay(day).getTime());
            // Each group becomes one row in each table with the same tag and count. For example,
            // groups of 12 and 3 users give two rows per table. If no one paid, the loop adds
            // nothing and the day's rows stay deleted.
            while (resultSet.next()) {
                pstmtw.setTimestamp(1, dt);
                pstmtw.setString(2, resultSet.getString(1));
                pstmtw.setString(3, "0");
                pstmtw.setString(4, "0");
                pstmtw.setString(5, "0");
                pstmtw.setInt(6, resultSet.getInt(2));
                pstmtw.addBatch();
                pstmtrealtime.setTimestamp(1, dt);
                pstmtrealtime.setString(2, resultSet.getString(1));
                pstmtrealtime.setString(3, "0");
                pstmtrealtime.setString(4, "0");
                pstmtrealtime.setString(5, "0");
                pstmtrealtime.setInt(6, resultSet.getInt(2));
                pstmtrealtime.addBatch();
            }
            // The two batches execute and commit one after the other, first_addcash_user first.
            pstmtw.executeBatch();
            pstmtw.getConnection().commit();
            pstmtrealtime.executeBatch();
            pstmtrealtime.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // This runs on success and on failure, and some of these may still be null if an early
            // step threw.
            closeAllConnection(pstmtw, pstmtrealtime,bigDataStatement, resultSet);
        }


    }

    public static void main(String[] args) throws Exception{
        // The job runs only with exactly three arguments (day, statementId, timezone) and a first
        // argument DateUtil.getDay parses; otherwise it exits silently.
        if(args.length==3 && DateUtil.getDay(args[0])!=null) {
            new FirstAddcashUser().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
