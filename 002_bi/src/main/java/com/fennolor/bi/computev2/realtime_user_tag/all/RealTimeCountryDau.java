package com.fennolor.bi.computev2.realtime_user_tag.all;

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
 * Writes per-tag active-user counts for one day, with platform, server and channel all 0, into
 * realtime_dau_tag, stamped with the latest five-minute slot of the day.
 */
public class RealTimeCountryDau extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_dau_tag";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statementInsert = null;
        PreparedStatement statementRead = null;
        ResultSet resultSet = null;

        // remove_userid is checked for null before equals, so an unset value just leaves the
        // removal join out. When it is "true", the left join plus c.userid is null drops users
        // listed in remove_userid with usertype 1 and a day on or after mOpenDate.
        String str = "";
        String str2 = "";
        if (null != remove_userid && remove_userid.equals("true")) {
            str = " left join remove_userid c on a.userid = c.userid and c.day >= '" + mOpenDate + "' and c.usertype = 1 ";
            str2 = " and c.userid is null ";
        }
        String lastStr = "";
        String lastStr2 = "";
        List<String> readParams = new ArrayList<>();
        // The parameter list follows where the placeholders fall. In multi-timezone mode only
        // lastStr has one, the timezone, and it appears once. Otherwise lastStr2 carries the
        // logday placeholder, and because it appears in both the subquery and the outer where,
        // logday is added twice.
        if (is_multi_timezone.equals("true")) {
            String yesterday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
            String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
            long starTs = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            long endTs = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
            // Rounds the newest eventtime down to five minutes and shifts it by (timezone - 8) *
            // 60 minutes, so timezone 8 leaves it unchanged and timezone 6 subtracts 120.
            lastStr = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?-8)*60) minute) as fiveMinute ";
            readParams.add(timezone);
            // The logday range includes the day on each side so a shifted local day is fully
            // covered; eventtime then trims to the local 00:00:00 through 23:59:59.
            lastStr2 = " a.logday >=" + yesterday
                    + " and a.logday <=" + tomorrow + " and a.eventtime >=" + starTs + " and a.eventtime <=" + endTs + " ";
        } else {
            String logday = day.replaceAll("-", "");
            lastStr = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
            lastStr2 = " a.logday = ? ";
            readParams.add(logday);
            readParams.add(logday);
        }

        // Join path: counts distinct users per tag from realtime_activeuser joined to
        // realtime_tag. The inner join drops users without a tag row.
        String web = "select (select " + lastStr +
                "   from realtime_activeuser a force index(activeuser_logday_index) where " + lastStr2 + ") as fiveminute," +
                "   b.tagvalue, count(distinct a.userid) from" +
                "   realtime_activeuser a force index(activeuser_logday_index) inner join realtime_tag b on a.userid=b.userid" + str +
                "   where " + lastStr2 + str2 +
                "   group by b.tagvalue";

        // Pre-tagged path: reads usertagvalue from realtime_activeuser_tagvalue, and the != ''
        // filter also excludes null tags. The slot subquery still reads realtime_activeuser.
        String hour = "select (select " + lastStr
                + " from realtime_activeuser a force index(activeuser_logday_index) where "
                + lastStr2 + ") as fiveminute,"
                + " a.usertagvalue, count(distinct a.userid) from realtime_activeuser_tagvalue a force "
                + "index(activeuser_logday_index)" + str
                + " where " + lastStr2 + str2
                + " and a.usertagvalue != '' group by a.usertagvalue";

        // Both SQL strings are built up front, and realtime_compute_byHour decides which one runs;
        // both take the same readParams.
        String countryDAUsql = web;
        if ("true".equals(realtime_compute_byHour)) {
            countryDAUsql = hour;
        }

        try {
            statementRead = getMysqlReadStatement(countryDAUsql);
            for (int i = 0; i < readParams.size(); i++) {
                statementRead.setString(i + 1, readParams.get(i));
            }
            resultSet = statementRead.executeQuery();

            // When a row hits an existing unique key, only dau is overwritten, so repeated runs
            // for the same day replace the count.
            statementInsert = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,dau)" +
                    " values " +
                    "(?,?,?,'0','0','0',?,?) ON DUPLICATE KEY UPDATE dau=VALUES(dau)");

            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                // 将数据插入到数据库中
                statementInsert.setTimestamp(1, timestamp);
                statementInsert.setString(2, timezone);
                // Characters 11 to 16 of the yyyy-MM-dd HH:mm:ss slot give HH:mm, so 09:20:00
                // becomes 09:20.
                statementInsert.setString(3, resultSet.getString(1).substring(11, 16));//time
                // UnknownUser can only appear in the join path, because the pre-tagged query
                // already filters out null tags.
                statementInsert.setString(4, (resultSet.getString(2) == null ? "UnknownUser" : resultSet.getString(2)));//tagvalue
                statementInsert.setInt(5, resultSet.getInt(3));//dau
                statementInsert.addBatch();
            }
            // The batch may be empty when no rows match; the commit still runs and changes
            // nothing.
            statementInsert.executeBatch();
            statementInsert.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(statementRead, statementInsert, resultSet);
        }
    }


    /**
     * Runs only when there are three arguments and the day parses; statementId is passed on but
     * used only for logging.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryDau realTimeCountryDau = new RealTimeCountryDau();
            realTimeCountryDau.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
