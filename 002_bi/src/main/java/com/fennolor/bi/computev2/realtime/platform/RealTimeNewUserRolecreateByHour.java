/*
 * Counts, per hour and platform, distinct users in realtime_rolecreate who have no totalusercreate
 * record created before the day, and rewrites those counts in realtime_newuser_rolecreate_byhour.
 * It can also exclude users listed in remove_userid. Unlike the map-based hourly jobs, it writes
 * result rows directly: the hour text is parsed to an int, and rows without an hour are skipped.
 * The day's platform rows are deleted first on the write connection, and the delete and inserts
 * share one commit.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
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
 * @Description 实时新增创建角色人数
 */
public class RealTimeNewUserRolecreateByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_newuser_rolecreate_byhour";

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

            // Optional anti-join drops users in remove_userid with usertype 1 on or after
            // mOpenDate. The date is inlined, so no placeholder is added.
            if (remove_userid != null && remove_userid.equals("true")) {
                subAddSql = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate + "' and c.usertype = 1 ";
                mainAddSql = " and c.userid is null ";
            }

            String dateTimeWhere = "";
            // SQL substring is 1-based, so positions 12–13 of "yyyy-MM-dd HH:mm:ss" are the
            // two-digit hour, such as "07".
            String fiveMinute = " substring(a.logtime,12,2) as hour ";
            String timeStamp = " logtime ";

            // Multi-zone mode switches to eventtime, bounds it to the requested day in
            // timezoneDisplay (inclusive), and widens logday to the neighbouring days, all
            // inlined.
            if (is_multi_timezone.equals("true")) {
                //多时区从昨天开始
                String lastdayStr = DateUtil.getFewDaysAgoString(day, -1);
                lastdayStr = lastdayStr.replaceAll("-", "");
                String nextdayStr = DateUtil.getFewDaysAgoString(day, 1);
                nextdayStr = nextdayStr.replaceAll("-", "");

                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezoneDisplay);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezoneDisplay);

                timeStamp = " eventtime ";
                dateTimeWhere = " logday >=" + lastdayStr + " and logday <=" + nextdayStr + " and eventtime >=" + startTime + " and eventtime <=" + endTime + " ";
                // Shifts eventtime by (timezone - 8) hours before taking the hour digits, so
                // timezone 9 turns 23:30 into 00:30 and hour "00". Its placeholder is the first ?
                // in the query.
                fiveMinute = " substring(date_add(FROM_UNIXTIME(a.eventtime),interval ((? -8)*60) minute),12,2) as hour ";
                selectParams.add(timezoneDisplay);
            } else {
                // Single-zone mode binds logday as the dash-free day parsed to a long.
                String logday = day.replaceAll("-", "");
                fiveMinute = " substring(a.logtime,12,2) as hour ";
                dateTimeWhere = " logday = ? ";
                selectParams.add(Long.parseLong(logday));
            }

            // One inner row per user, with earliest time and first platform in time order. A user
            // counts only with no creation record before day and, when enabled, no remove_userid
            // match.
            String sql = "select " + fiveMinute + " , a.platform"
                    + ", count(distinct a.userid) from (select userid, min(" + timeStamp + ") as " + timeStamp + " , substring_index(group_concat(distinct platform order by " + timeStamp + " ),',',1) as platform"
                    + " from realtime_rolecreate where " + dateTimeWhere + " group by userid) a left join totalusercreate b on a.userid = b.userid"
                    + " and b.createday < ? and b.timezone = ? " + subAddSql + " where b.userid is null " + mainAddSql
                    + " group by hour, a.platform";
            // The branch value plus these two always gives three bound parameters, matching the
            // three placeholders.
            selectParams.add(day);
            selectParams.add(timezoneDisplay);

            stmtSelect = getMysqlReadStatement(sql);
            for (int i = 0; i < selectParams.size(); i++) {
                stmtSelect.setObject(i + 1, selectParams.get(i));
            }
            resultSet = stmtSelect.executeQuery();

            // Unlike the sibling jobs, serverid and channelid are bound as parameters here, always
            // "0". The column order differs too, with hour before timezone.
            stmt = getMysqlStatement("insert into " + TABLE
                    + " (day,hour,timezone,serverid,channelid,platformid,newuser_rolecreate) values"
                    + " (?,?,?,?,?,?,?)");
            // Deletes only this day and time zone's nonzero-platform rows. It shares the insert
            // connection, so the final commit covers both.
            try (PreparedStatement stmtDelete = stmt.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'")) {
                stmtDelete.setString(1, day);
                stmtDelete.setString(2, timezoneDisplay);
                stmtDelete.executeUpdate();
            }

            Timestamp timestampRecord = new Timestamp(DateUtil.getDay(day).getTime());

            while (resultSet.next()) {
                String hourStr = resultSet.getString(1);
                // A null hour cannot be parsed, so the row is skipped instead of failing the
                // batch.
                if (hourStr == null) {
                    continue;
                }
                stmt.setTimestamp(1, timestampRecord);
                // Parses the two-digit hour, so "07" is stored as 7.
                stmt.setInt(2, Integer.parseInt(hourStr));
                stmt.setString(3, timezoneDisplay);
                stmt.setString(4, "0");
                stmt.setString(5, "0");
                stmt.setString(6, resultSet.getString(2));
                stmt.setInt(7, resultSet.getInt(3));
                stmt.addBatch();
            }

            // With no result rows only the delete takes effect, which leaves the day's platform
            // rows cleared.
            stmt.executeBatch();
            stmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Resources are closed on success and on failure.
            closeAllConnection(stmtSelect, stmt, resultSet);
        }
    }

    /**
     * Needs exactly three arguments with a first one DateUtil.getDay can parse; otherwise does
     * nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeNewUserRolecreateByHour generator = new RealTimeNewUserRolecreateByHour();
            generator.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
