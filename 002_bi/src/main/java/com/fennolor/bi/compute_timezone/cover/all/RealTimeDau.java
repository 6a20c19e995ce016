/*
 * Computes, for one day and one timezone, how many distinct users were active in each five-minute
 * slot, and writes the series into realtime_dau. Each user counts only in the slot of their
 * earliest activity that day. selectAndInsertMysql runs one aggregate query on the big-data
 * statement, deletes the day's existing all-server, all-channel, all-platform rows, then
 * batch-inserts one row per slot and commits. The inherited ifornot_spark flag picks a variant
 * that also splits counts by tagvalue, and remove_userid can exclude listed users. main runs the
 * job from three command-line arguments.
 */
package com.fennolor.bi.compute_timezone.cover.all;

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

public class RealTimeDau extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String statementId, String timeZone) throws Exception {
        String methodSignature = ", day={}, statementId={}, timezone={}";
        LOGGER.info("start" + methodSignature, dt, statementId, timeZone);
        // Parsing as BigDecimal rejects a non-numeric timezone with NumberFormatException before
        // any query runs. toPlainString then gives a plain numeric literal for the SQL text, e.g.
        // "+8" becomes "8" and "1E1" becomes "10".
        timeZone = new BigDecimal(timeZone).toPlainString();
        TimeUtil tu = new TimeUtil();
        Statement bigdataStatement = null;
        ResultSet st = null;
        PreparedStatement mysqlSt = null;
        try {
            // When remove_userid is "true", a left join to remove_userid_kudu plus the 'c.userid
            // is null' test in filterUserVal drops users listed there with usertype 1 at dates on
            // or after mOpenDate. Otherwise both strings stay empty and the query is unchanged.
            String filterUserSql = (null != remove_userid && remove_userid.equals("true")) ? " left join" +
                    " remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' " +
                    "and c.usertype = 1 " : "";
            String filterUserVal = (filterUserSql.equals("")) ? "" : " and c.userid is null ";
            bigdataStatement = getBigDataStatement(statementId);
            String sql = "";
            if (ifornot_spark.equals("1")) {
                // spark
                sql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as " +
                        "fiveMinute, tagvalue, count(distinct a.userid) from" +
                        " (select min(a.logtime) as logtime, a.userid, a.tagvalue from dayuseractive a"
                        + filterUserSql + " where a.dt = '" + dt + "' and a.timezone = " + timeZone +
                        filterUserVal + " group by a.userid, a.tagvalue) a group by fiveMinute,tagvalue";
                st = bigdataStatement.executeQuery(sql);
                mysqlSt = getMysqlStatement("insert into realtime_dau (day,timezone,time,serverid," +
                        "channelid,platformid,tagvalue,dau) values (?," + timeZone + ",?,?,?,?,?,?)");
                // Only aggregate rows with serverid, channelid and platformid '0' are removed,
                // matching the constants inserted below. A rerun for the same day and timezone
                // therefore replaces its own output and leaves per-server rows alone.
                mysqlSt.execute("delete from realtime_dau where day = '" + dt + "' and timezone = " +
                        timeZone + " and serverid = '0' and channelid = '0' and platformid = '0'");
                Timestamp timeStamp = new Timestamp(DateUtil.getDay(dt).getTime());
                while (st.next()) {
                    mysqlSt.setTimestamp(1, timeStamp);
                    // The slot value has the yyyy-MM-dd HH:mm:ss layout, and characters 11 to 15
                    // keep just HH:mm, such as 10:05.
                    mysqlSt.setString(2, st.getString(1).substring(11, 16));
                    mysqlSt.setString(3, "0");
                    mysqlSt.setString(4, "0");
                    mysqlSt.setString(5, "0");
                    mysqlSt.setString(6, st.getString(2));
                    mysqlSt.setInt(7, st.getInt(3));
                    mysqlSt.addBatch();
                }
                mysqlSt.executeBatch();
                mysqlSt.getConnection().commit();
            } else {
                // Without the flag, each user is reduced to one earliest logtime regardless of
                // tagvalue, and the insert omits the tagvalue column and one parameter.
                sql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMin" +
                        "ute, count(distinct a.userid) from (select min(a.logtime) as logtime, a.userid from dayuseracti" +
                        "ve a " + filterUserSql +
                        " where a.dt = '" + dt + "' and a.timezone = " + timeZone + filterUserVal +
                        " group by a.userid) a group by fiveMinute";
                st = bigdataStatement.executeQuery(sql);
                mysqlSt = getMysqlStatement("insert into realtime_dau (day,timezone,time,serverid," +
                        "channelid,platformid,dau) values (?," + timeZone + ",?,?,?,?,?)");
                mysqlSt.execute("delete from realtime_dau where day = '" + dt + "' and timezone = " +
                        timeZone + " and serverid = '0' and channelid = '0' and platformid = '0'");
                Timestamp timeStamp = new Timestamp(DateUtil.getDay(dt).getTime());
                while (st.next()) {
                    mysqlSt.setTimestamp(1, timeStamp);
                    mysqlSt.setString(2, st.getString(1).substring(11, 16));
                    mysqlSt.setString(3, "0");
                    mysqlSt.setString(4, "0");
                    mysqlSt.setString(5, "0");
                    mysqlSt.setInt(6, st.getInt(2));
                    mysqlSt.addBatch();
                }
                mysqlSt.executeBatch();
                mysqlSt.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlSt, bigdataStatement, st);
        }
    }

    /**
     * Runs only with exactly three arguments (day, statementId, timezone) and a day that
     * DateUtil.getDay accepts; otherwise it returns silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (null != DateUtil.getDay(args[0])) {
                new RealTimeDau().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
