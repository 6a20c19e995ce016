/*
 * Counts, per hour and platform, distinct active users in realtime_activeuser who have no
 * totalusercreate record created before the day, and rewrites those counts in
 * realtime_new_user_by_hour. It can also exclude users listed in remove_userid. The query's shape
 * depends on the inherited is_multi_timezone and remove_userid flags, and its parameters are
 * collected in placeholder order. RealTimeComputeUtil.getNewUserMapByHour turns the result into a
 * map keyed by hour and id. Each map entry becomes one inserted row after the day's platform rows
 * are deleted, and the delete and inserts share one commit.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 实时新增用户数(按小时)
 */
public class RealTimeNewUserByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_new_user_by_hour";

    /**
     * statementId is only logged. day must be a dash-separated date whose digits parse as a long
     * in single-zone mode. timezoneDisplay is used numerically in SQL in multi-zone mode.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezoneDisplay) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezoneDisplay);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement stmt = null;
        PreparedStatement stmtSelect = null;
        ResultSet resultSet = null;
        try {
            List<Object> selectParams = new ArrayList<>();
            String subAddSql = "";
            String mainAddSql = "";
            // Optional anti-join excludes users recorded in remove_userid with usertype 1 on or
            // after mOpenDate. It is inlined as text, so it adds no placeholder.
            if (remove_userid != null && remove_userid.equals("true")) {
                subAddSql = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate + "' and c.usertype = 1 ";
                mainAddSql = " and c.userid is null ";
            }

            String dateTimeWhere = "";
            String logtime = " logtime ";
            // left(...,13) of a "yyyy-MM-dd HH:mm:ss" logtime keeps the date and two-digit hour.
            String fiveMinuteString = " left(a.logtime,13) as hour ";

            // Multi-zone mode reads eventtime, limits logday to the neighbouring-day window, and
            // bounds eventtime to the requested day in timezoneDisplay, with inclusive ends.
            if (is_multi_timezone.equals("true")) {
                //多时区从昨天开始
                String lastdayStr = DateUtil.getFewDaysAgoString(day, -1);
                lastdayStr = lastdayStr.replaceAll("-", "");
                String nextdayStr = DateUtil.getFewDaysAgoString(day, 1);
                nextdayStr = nextdayStr.replaceAll("-", "");

                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezoneDisplay);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezoneDisplay);

                logtime = " eventtime ";
                dateTimeWhere = " logday >=" + lastdayStr + " and logday <=" + nextdayStr + " and eventtime >=" + startTime + " and eventtime <=" + endTime + " ";
                // Shifts FROM_UNIXTIME(eventtime) by (timezone - 8) hours before cutting to the
                // hour. Timezone 9 adds 60 minutes. Its placeholder is the first ? in the query,
                // hence the early add.
                fiveMinuteString = " left(date_add(FROM_UNIXTIME(a.eventtime),interval ((? -8)*60) minute),13) as hour ";
                selectParams.add(timezoneDisplay);
            } else {
                // Single-zone mode binds logday as a number built from day with dashes removed.
                String logday = day.replaceAll("-", "");
                fiveMinuteString = " left(a.logtime,13) as hour ";
                dateTimeWhere = " logday = ? ";
                selectParams.add(Long.parseLong(logday));
            }

            // One inner row per user. The earliest time uses the chosen time column, but the
            // platform order always uses eventtime, even in single-zone mode. Rows are kept only
            // with no earlier creation record and, when enabled, no remove_userid match.
            String sql = "select " + fiveMinuteString + ", a.platform, count(distinct a.userid) from" +
                    " (select userid, min(" + logtime + ") as " + logtime + ", substring_index(group_concat(distinct platform order by eventtime),',',1) as platform" +
                    " from realtime_activeuser where " + dateTimeWhere +
                    " group by userid) a left join totalusercreate b on a.userid = b.userid and b.createday < ? and b.timezone = ? " + subAddSql +
                    " where b.userid is null " + mainAddSql +
                    " group by hour, a.platform";
            // Both branches added one parameter before these, so exactly three values are bound.
            selectParams.add(day);
            selectParams.add(timezoneDisplay);

            stmtSelect = getMysqlReadStatement(sql);
            for (int i = 0; i < selectParams.size(); i++) {
                stmtSelect.setObject(i + 1, selectParams.get(i));
            }
            resultSet = stmtSelect.executeQuery();

            // Grouping into hour and id keys is done by RealTimeComputeUtil, and insertion follows
            // the map's iteration order.
            Map<HourAndIdBean, Integer> newUserAddcashUserMapByHour = RealTimeComputeUtil.getNewUserMapByHour(resultSet, day);

            stmt = getMysqlStatement("insert into " + TABLE
                    + " (day,timezone,hour,serverid,channelid,platformid,new_user) values"
                    + " (?,?,?,'0','0',?,?)");
            // Deletes only this day and time zone's rows with nonzero platformid. It shares the
            // insert connection, so the single commit covers both.
            try (PreparedStatement stmtDelete = stmt.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'")) {
                stmtDelete.setString(1, day);
                stmtDelete.setString(2, timezoneDisplay);
                stmtDelete.executeUpdate();
            }

            // One day timestamp is reused for every inserted row.
            Timestamp timestampRecord = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<HourAndIdBean, Integer> userByFiveMinute : newUserAddcashUserMapByHour.entrySet()) {
                HourAndIdBean key = userByFiveMinute.getKey();
                Integer newUser = userByFiveMinute.getValue();

                stmt.setTimestamp(1, timestampRecord);
                stmt.setString(2, timezoneDisplay);
                stmt.setInt(3, key.getHour());
                stmt.setString(4, key.getId());
                stmt.setInt(5, newUser);
                stmt.addBatch();
            }

            // An empty map leaves only the delete, so the day's platform rows are emptied.
            stmt.executeBatch();
            stmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes statements and result set on both success and failure.
            closeAllConnection(stmtSelect, stmt, resultSet);
        }
    }

    /**
     * Requires exactly three arguments and a date DateUtil.getDay accepts; otherwise nothing runs.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeNewUserByHour realTimeNewUserByHour = new RealTimeNewUserByHour();
            realTimeNewUserByHour.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
