/*
 * Counts, for one day and one time zone, the distinct users seen in each five-minute slot per
 * platform who have no earlier creation record, and rewrites those counts in realtime_new_user.
 * selectAndInsertMysql picks its query from inherited flags (is_multi_timezone, remove_userid,
 * realtime_compute_byHour) and binds parameters in placeholder order. It then reads the result,
 * deletes the day's platform rows, and batch-inserts the new counts, with one commit on the write
 * connection. main runs the same job from the command line.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 实时新增用户数
 *
 */
public class RealTimeNewUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_new_user";

    /**
     * statementId is only logged. day is a dash-separated date: with the dashes removed it must
     * parse as a long in the single-zone branch. timezoneDisplay is used as a number inside SQL
     * arithmetic and is also passed to TimeUtil.strToTimestamp.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezoneDisplay) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezoneDisplay);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement stmt = null;
        PreparedStatement stmtSelect = null;
        ResultSet resultSet = null;
        //按五分钟取整并换算到目标时区
        String fiveMinuteString = " date_add(from_unixtime(floor(a.eventtime/300)*300),interval ((? -8)*60) minute) as fiveMinute ";

        try {
            List<Object> selectParams = new ArrayList<>();
            // The time zone goes in first because the five-minute expression's placeholder is the
            // first ? in the query. The expression floors eventtime seconds to a multiple of 300,
            // so 1000 becomes 900, and then shifts the result by (timezone - 8) hours; timezone 9
            // adds 60 minutes.
            selectParams.add(timezoneDisplay);
            String subAddSql = "";
            String mainAddSql = "";
            // Optional anti-join drops users listed in remove_userid with usertype 1 and a day on
            // or after mOpenDate. mOpenDate is inlined as a quoted literal, so it adds no
            // parameter.
            if (remove_userid != null && remove_userid.equals("true")) {
                subAddSql = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate + "' and c.usertype = 1 ";
                mainAddSql = " and c.userid is null ";
            }
            // Here the time column is always eventtime, in both time-zone modes.
            String logtime = " eventtime ";
            String dateTimeWhere = "";
            // In multi-zone mode the logday window spans the days either side of day. eventtime is
            // then bounded to the requested day's 00:00:00–23:59:59 in timezoneDisplay. Both
            // bounds are inclusive.
            if (is_multi_timezone.equals("true")) {
                //多时区从昨天开始
                String lastdayStr = DateUtil.getFewDaysAgoString(day, -1);
                lastdayStr = lastdayStr.replaceAll("-", "");
                String nextdayStr = DateUtil.getFewDaysAgoString(day, 1);
                nextdayStr = nextdayStr.replaceAll("-", "");

                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezoneDisplay);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezoneDisplay);

                // All values are inlined here, so this branch adds no placeholder and the list
                // keeps only the time zone at this point.
                dateTimeWhere = " logday >=" + lastdayStr + " and logday <=" + nextdayStr + " and eventtime >=" + startTime + " and eventtime <=" + endTime + " ";
            } else {
                String logday = day.replaceAll("-", "");
                dateTimeWhere = " logday = ? ";
                // Single-zone mode matches logday as a number built from day with its dashes
                // removed.
                selectParams.add(Long.parseLong(logday));
            }

            // The inner query yields one row per user: the earliest time and the first platform in
            // group_concat's time order. The left join with "b.userid is null" keeps only users
            // with no totalusercreate row created before day in this time zone.
            String sql = "select " + fiveMinuteString + ", a.platform, count(distinct a.userid) from" +
                    " (select substring_index(group_concat(distinct platform order by " + logtime + "),',',1) as platform , userid, min(" + logtime + ") as " + logtime +
                    " from realtime_activeuser" +
                    " where " + dateTimeWhere +
                    " group by userid) a left join totalusercreate b on a.userid = b.userid and b.createday < ? and b.timezone = ? " + subAddSql +
                    " where b.userid is null " + mainAddSql +
                    " group by fiveMinute, a.platform";
            // These bind createday < ? and timezone = ?, so the list has 3 entries in multi-zone
            // mode and 4 in single-zone mode.
            selectParams.add(day);
            selectParams.add(timezoneDisplay);

            String resumeSql = "";
            String resumeTime = null;
            //按小时增量计算时改为从建号表统计
            if ("true".equals(realtime_compute_byHour)) {
                //计算逻辑时间
                String logtimeTime = ComputeUtil.computeLogtime(day, timezoneDisplay);
                // computeLogtime returns "start|current". Both parts are required, or the [1]
                // index throws.
                String contextLogStartTime = logtimeTime.split("\\|")[0];
                String logCurrentTime = logtimeTime.split("\\|")[1];
                //将按照小时更换成按照五分钟分组
                sql = "select from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute" +
                        ", platform, count(distinct userid) from totalusercreate" +
                        " where createday = ? and timezone = ?" +
                        " and logtime >= ? and logtime <= ?" +
                        " group by fiveMinute, platform";
                // Cleared because the earlier parameters do not match the new query's four
                // placeholders.
                selectParams.clear();
                selectParams.add(day);
                selectParams.add(timezoneDisplay);
                selectParams.add(contextLogStartTime);
                selectParams.add(logCurrentTime);

                // Takes the hour from the start time's clock part. For example, 14:05:00 gives
                // "14" and resumeTime "14:00". The delete then only removes slots at or after that
                // time, so earlier slots of the day are kept.
                String hour = contextLogStartTime.split(" ")[1].split(":")[0];
                resumeSql =" and time >= ?";
                resumeTime = hour + ":00";
            }

            // The select runs on the read statement; deletes and inserts below use the separate
            // write statement's connection.
            stmtSelect = getMysqlReadStatement(sql);
            for (int i = 0; i < selectParams.size(); i++) {
                stmtSelect.setObject(i + 1, selectParams.get(i));
            }
            resultSet = stmtSelect.executeQuery();
            // serverid and channelid are fixed to '0' for every row written here.
            stmt = getMysqlStatement("insert into " + TABLE
                    + " (day,timezone,time,serverid,channelid,platformid,new_user) values"
                    + " (?,?,?,'0','0',?,?)");
            //清除当天老数据
            try (PreparedStatement stmtDelete = stmt.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'" + resumeSql)) {
                stmtDelete.setString(1, day);
                stmtDelete.setString(2, timezoneDisplay);
                // The third placeholder exists only when the hourly-increment mode appended
                // resumeSql.
                if (resumeTime != null) {
                    stmtDelete.setString(3, resumeTime);
                }
                stmtDelete.executeUpdate();
            }
            // Every inserted row carries the same day timestamp, taken from the parsed day.
            Timestamp timestampRecord = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                stmt.setTimestamp(1, timestampRecord);
                stmt.setString(2, timezoneDisplay);
                // Characters 11–16 of a "yyyy-MM-dd HH:mm:ss" value are the "HH:mm" part, so a
                // bucket ending 13:25:00 is stored as "13:25". A null first column would throw
                // here.
                stmt.setString(3, resultSet.getString(1).substring(11, 16));
                stmt.setString(4, resultSet.getString(2));
                stmt.setInt(5, resultSet.getInt(3));
                stmt.addBatch();
            }
            // If the result is empty the batch is empty, but the delete is still committed, so the
            // day's platform rows end up cleared.
            stmt.executeBatch();
            stmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Statements and result set are closed whether the job succeeds or throws.
            closeAllConnection(stmtSelect, stmt, resultSet);
        }
    }

    /**
     * Runs only with exactly three arguments and a first argument that DateUtil.getDay accepts;
     * otherwise it silently does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeNewUser realTimeNewUser = new RealTimeNewUser();
            realTimeNewUser.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
