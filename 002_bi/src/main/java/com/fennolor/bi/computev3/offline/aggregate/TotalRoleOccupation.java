/*
 * Builds, for one day and timezone, a partition of totalroleoccupation that lists the occupation
 * of roles first seen in that day's rolecreate. selectAndInsertMysql resets the partition from a
 * fixed seed partition. It then appends roles that no partition from mOpenDate on already records.
 * Each role is stored once, so reading every role means scanning all partitions from mOpenDate
 * onward.
 */
package com.fennolor.bi.computev3.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalRoleOccupation extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String gSparkSessionKey, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, gSparkSessionKey, timeZone);

        TimeUtil timeUtil = new TimeUtil();
        Statement statement = null;
        ResultSet resultSet = null;
        Statement mysqlStatement = null;

        String dayBeforeLast = DateUtil.getFewDaysAgoString(day, -1);
        // Days before the open date are skipped and their partition is left untouched.
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        //获取当天角色创建数据，与上日已存储数据合并，再 group by
        try {
            String where;

            if (is_multi_timezone.equals("true")) {
                String dayAfterToday = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
                where = " dt >= '" + dayBeforeLast + "' and dt <= '" + dayAfterToday + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else {
                where = " dt = '" + day + "' ";
            }

            statement = getBigDataStatement(gSparkSessionKey);

            // The overwrite empties the day's partition and copies in the rows stored under dt
            // '1970-01-01' for this timezone, so a rerun does not keep the previous run's
            // additions.
            statement.execute("insert overwrite table totalroleoccupation partition(dt='" + day + "',timezone=" + timeZone + ")" +
                    " select roleid,occupation from totalroleoccupation where dt = '" + "1970-01-01" + "' and timezone=" + timeZone + "");

            // max(occupation) keeps one value per role if rolecreate has several rows for it. The
            // anti-join against every partition from mOpenDate through dayBeforeLast drops roles
            // already recorded there with a non-null occupation.
            String sql1 = "insert into table totalroleoccupation partition(dt='" + day + "',timezone=" + timeZone + ")" +
                    " select distinct a.roleid,a.occupation from " +
                    " (select roleid,max(occupation) as occupation from rolecreate where " + where + " group by roleid) as a left join " +
                    " (select distinct roleid,occupation from totalroleoccupation where dt >= '" + mOpenDate + "' and dt <= '" + dayBeforeLast + "' and timezone = " + timeZone + ") as b" +
                    " on a.roleid = B.roleid where b.occupation is null";
            statement.execute(sql1);

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a day DateUtil.getDay accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            TotalRoleOccupation t = new TotalRoleOccupation();
            t.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
