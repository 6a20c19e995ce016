/*
 * Computes, for one day and one timezone offset, the number of distinct active users per server
 * and tag value, and upserts one row per pair into realtime_dau_tag, stamped with that server's
 * latest five-minute slot. selectAndInsertMysql builds SQL filters from settings inherited from
 * SQLBase. It runs one read query through getMysqlReadStatement, feeds every result row into an
 * insert batch from getMysqlStatement, and commits once. main only checks its arguments and then
 * calls it.
 */
package com.fennolor.bi.computev3.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryDau extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_dau_tag";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timer = new TimeUtil();

        PreparedStatement insertStatement = null;

        PreparedStatement readStatement = null;

        ResultSet resultSet = null;

        try {
            // Parsing through BigDecimal makes a non-numeric offset throw NumberFormatException
            // before any SQL is built; the plain string (" 5.5 " becomes 5.5) is then pasted into
            // the queries and the insert as a literal.
            String timezoneOffset = new BigDecimal(timezone.trim()).toPlainString();
            String remove_filter_sql = "";
            String remove_join_sql = "";
            // When this setting is present, the left join and the is-null filter work as an
            // anti-join. Users listed in remove_userid with usertype 1 from mOpenDate on drop out
            // of the counts. Otherwise both strings stay empty.
            if(adid_deviceid_num != null){
                remove_join_sql = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate + "' and c.usertype = 1 ";
                remove_filter_sql = " and c.userid is null ";
            }

            String logday_filter_sql, date_add_sql;
            // A local day in another offset can straddle adjacent logday values, so logday is
            // widened to day-1 through day+1 for the forced index. The eventtime bounds then cut
            // rows to local 00:00:00 through 23:59:59.
            if(is_multi_timezone.equals("true")){
                String prevDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startMills = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endMills = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // floor(x/300)*300 rounds down to a multiple of 300 (1000 becomes 900), and the
                // slot is then shifted by (offset-8)*60 minutes. Offset 0 shifts by -480 minutes;
                // offset 8 leaves it unchanged.
                date_add_sql = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((" + timezoneOffset + "-8)*60) minute) as fiveMinute ";
                logday_filter_sql = " a.logday >=" + prevDay + " and a.logday <=" + nextDay + " and a.eventtime >=" + startMills +
                        " and a.eventtime <=" + endMills + " ";
            }else{
                String date_str = day.replaceAll("-", "");
                date_add_sql = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                logday_filter_sql = " a.logday = " + date_str + " ";
            }

            // Subquery a counts distinct users per tag and server. Subquery b gives each server
            // one latest five-minute slot, so all tag rows of a server share the same time. The
            // removal filter applies only to a.
            String readSql = "select b.fiveMinute, a.serverid, a.tagvalue, a.nums from " +
                    "(select b.tagvalue, a.serverid, count(distinct a.userid) as nums " +
                    "from realtime_activeuser a force index(activeuser_logday_index) inner join realtime_tag b on a.userid=b.userid" +
                    remove_join_sql +
                    " where " + logday_filter_sql +
                    remove_filter_sql +
                    " group by b.tagvalue, a.serverid)a " +
                    "inner join (select serverid, " + date_add_sql +
                    " from realtime_activeuser a force index(activeuser_logday_index) where " + logday_filter_sql +
                    " group by serverid)b on a.serverid = b.serverid";

            readStatement = getMysqlReadStatement(readSql);
            resultSet = readStatement.executeQuery();

            // A row whose key already exists gets only dau overwritten, so rerunning the same day
            // replaces counts instead of failing.
            String insertSql = "insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values " +
                    "(?," + timezoneOffset + ",?,?,0,0,?,?) ON DUPLICATE KEY UPDATE dau=VALUES(dau)";

            insertStatement = getMysqlStatement(insertSql);

            Timestamp dayTime = new Timestamp(DateUtil.getDay(day).getTime());

            while (resultSet.next()) {
                insertStatement.setTimestamp(1,dayTime);
                // Characters 11 to 15 of a datetime in the text form yyyy-MM-dd HH:mm:ss are
                // HH:mm, so only hour and minute are stored.
                insertStatement.setString(2, resultSet.getString(1).substring(11, 16));
                insertStatement.setInt(3, resultSet.getInt(2));
                // A null tag is stored as Unknown, so its count still lands in a named row.
                insertStatement.setString(4, resultSet.getString(3) == null ? "Unknown" : resultSet.getString(3));
                insertStatement.setInt(5, resultSet.getInt(4));

                insertStatement.addBatch();
            }

            // All rows go out in one batch and one commit; when the query returns nothing, the
            // batch is empty.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(readStatement, insertStatement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Expects exactly day, statementId and timezone; with another count, or a day
        // DateUtil.getDay cannot parse, it returns without doing anything.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCountryDau().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
