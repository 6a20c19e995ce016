/*
 * Sums the cash added on a given date per hour, channel, platform and tag value, counting only
 * users who were active that day, have a tag and have no creation record before that date in the
 * timezone, and replaces those rows in realtime_new_user_cashadd_tag_by_hour. One SQL query does
 * the whole aggregation. The Java loop skips rows with channel or platform 0 and batches the rest.
 * It then deletes the day's earlier rows, executes the batch and commits.
 */
package com.fennolor.bi.computev3.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewUserCashAddByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_cashadd_tag_by_hour";

    @Override
    public void selectAndInsertMysql(String dateStr, String statementId, String timeZone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", dateStr, statementId, timeZone);
        TimeUtil threadTimeUtil = new TimeUtil();
        PreparedStatement insert_statement = null;
        PreparedStatement query_statement = null;
        ResultSet query_result = null;
        // 赋值计算的日期
        String day = dateStr;
        try {

            String fields = "";
            String conditions = "";
            // statDate starts as the dashless date and is replaced in both branches by a full
            // filter on the addcash rows; only the replaced value reaches the query.
            String statDate = day.replaceAll("-","");
            if (is_multi_timezone.equals("true")) {
                // 当做查询日志表范围
                String logday_start = DateUtil.getFewDaysAgoString(dateStr, -1).replaceAll("-", "");
                String logday_end = DateUtil.getFewDaysAgoString(dateStr, 1).replaceAll("-", "");

                // 当做eventtime时间范围
                long eventtime_start = TimeUtil.strToTimestamp(dateStr + " 00:00:00", timeZone);
                long eventtime_end = TimeUtil.strToTimestamp(dateStr + " 23:59:59", timeZone);

                // The hour is read from eventtime shifted by (timeZone − 8) hours, e.g. +60
                // minutes for timeZone 9; characters 12–13 of a "yyyy-MM-dd HH:mm:ss" datetime are
                // the hour. This adds a placeholder ahead of the creation-table one.
                fields = " substring(date_add(FROM_UNIXTIME(ac.eventtime),interval ((?-8)*60) minute),12,2) as hour ";
                conditions = " a.logday >=" + logday_start + " and a.logday <=" + logday_end + " and a.eventtime >=" + eventtime_start + " and a.eventtime <=" + eventtime_end + " ";
                statDate = " ac.logday >=" + logday_start + " and ac.logday <=" + logday_end + " and ac.eventtime >=" + eventtime_start + " and ac.eventtime <=" + eventtime_end + " ";
            } else {
                // Single-timezone mode reads the hour from the same character positions of
                // logtime.
                fields = " substring(ac.logtime,12,2) as hour ";
                conditions = " a.logday = " + dateStr.replaceAll("-", "") + " ";
                statDate = " ac.logday = " + statDate + " ";
            }
            // The inner select keeps each active user, channel, platform and tag combination once,
            // drops users with no tag row, and via the left join on totalusercreate with c.userid
            // is null drops users created before the day in this timezone; a user in several
            // combinations adds their cash to each one.
            query_statement = getMysqlReadStatement(
                    "select " + fields + ", " +
                            "uc.channelid, uc.platform, uc.tagvalue, sum(ac.cashadd) from " +
                            "realtime_addcash as ac,(select distinct a.userid,a.channelid,a.platform,b.tagvalue from " +
                            "realtime_activeuser a force index(activeuser_logday_index)  left join realtime_tag b on a.userid=b.userid left join totalusercreate c on a.userid=c.userid and c.createday <'" + day + "' and c.timezone = ? " +
                            "where " + conditions + " and b.userid is not null and c.userid is null) as uc where ac.userid = uc.userid and " + statDate +" " +
                            "group by hour, uc.channelid, uc.platform, uc.tagvalue");
            // Multi-timezone mode has two placeholders, both timeZone, the first inside the hour
            // expression; single mode has only the creation-table one.
            int paramIndex = 1;
            if (is_multi_timezone.equals("true")) {
                query_statement.setString(paramIndex++, timeZone);
            }
            query_statement.setString(paramIndex, timeZone);
            query_result = query_statement.executeQuery();
            insert_statement = getMysqlStatement("insert into "+TABLE+" "
                    + "(day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values "
                    + "(?,?,?,0,?,?,?,?)");
            java.sql.Timestamp ts_day = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
            while (query_result.next()) {
                // Skipping channel or platform 0 keeps every written row inside the delete filter
                // below, so a rerun replaces it.
                if (query_result.getInt(2) == 0 || query_result.getInt(3) == 0) {
                    continue;
                }
                insert_statement.setTimestamp(1, ts_day);
                insert_statement.setString(2, timeZone);
                // The two-character hour text is read as an int, so "07" is stored as 7.
                insert_statement.setInt(3, query_result.getInt(1));
                insert_statement.setInt(4, query_result.getInt(2));
                insert_statement.setInt(5, query_result.getInt(3));
                insert_statement.setString(6, query_result.getString(4));
                insert_statement.setInt(7, query_result.getInt(5));
                insert_statement.addBatch();
            }
            // The delete must come before executeBatch: the batch rows match this filter and would
            // otherwise be removed. Sharing the insert statement's connection puts it under the
            // same commit.
            try (PreparedStatement delete_statement = insert_statement.getConnection().prepareStatement("delete from "+TABLE+" where day = '" + day
                    + "' and timezone = ? and channelid != 0 and platformid != 0 and serverid = 0")) {
                delete_statement.setString(1, timeZone);
                delete_statement.executeUpdate();
            }
            insert_statement.executeBatch();
            insert_statement.getConnection().commit();
            LOGGER.info("end, useTime={}", threadTimeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(query_statement, insert_statement, query_result);
        }
    }

    /*
     * 程序入口,args[0] 是查询的天数
     */
    public static void main(String[] args) throws Exception {
        // Runs only with three arguments whose first parses as a date: date, statementId,
        // timeZone.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            RealTimeCountryNewUserCashAddByHour test = new RealTimeCountryNewUserCashAddByHour();
            test.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }

}
