/*
 * Computes cumulative platform DAU at the end of each hour of one day and stores it in
 * realtime_dau_total_by_hour. For hours 0 to 23, or only up to the current hour when the day is
 * today, it counts distinct users found in login, logout or heartbeat logs up to that hour's last
 * second. Each hour queues a delete of its platform rows followed by one insert per platform, and
 * all hours go out in one batch and one commit.
 */
package com.fennolor.bi.compute.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDauTotalByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Zero-padding prefix for the hour: index 7 gives '0' + 7 = '07', index 15 gives '' + 15 =
     * '15'.
     */
    private static final String[] hours = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil time = new TimeUtil();
        PreparedStatement statement = null;
        Statement bdStatement = null;
        ResultSet bdResultSet = null;

        Calendar c = Calendar.getInstance();
        int start = 0;
        int end = 23;
        // sdf is the inherited date formatter; when day is today, the loop stops at the current
        // hour, so hours not yet reached get no rows.
        if (day.equals(sdf.format(c.getTime()))) {
            end = c.get(Calendar.HOUR_OF_DAY);
        }

        try {
            bdStatement = getBigDataStatement(statementId);

            //查询出的结果要按照每个小时统计计算
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            statement = getMysqlStatement("insert into realtime_dau_total_by_hour (day,hour,serverid,channelid,platformid,dau) values (?,?,?,?,?,?)");
            for (int i = start; i <= end; i++) {
                // The cutoff is inclusive to the hour's last second, e.g. '07:59:59', so each
                // hour's count also covers all earlier hours.
                String time1 = day + " " + hours[i] + i + ":59:59";
                // union all keeps duplicate rows, but count(distinct userid) per platform reduces
                // a user seen in several tables to one.
                bdResultSet = bdStatement.executeQuery(
                        "select platform,count(distinct userid) from (select platform,userid from userlogin where dt = '" + day + "' and logtime<='" + time1 + "' union all " +
                                "select platform,userid from userlogout where dt = '" + day + "' and logtime<='" + time1 + "' union all " +
                                "select platform,userid from userheartbeat where dt = '" + day + "' and logtime<='" + time1 + "') as a " +
                                "group by platform;");

                // Each hour's delete is queued just before that hour's inserts, so hours after end
                // keep whatever rows they already had.
                statement.addBatch("delete from realtime_dau_total_by_hour where day = '" + day + "' and hour=" + i + " and serverid = '0' and channelid = '0' and platformid != '0'");
                while (bdResultSet.next()) {
                    statement.setTimestamp(1, timestamp);
                    statement.setInt(2, i);
                    statement.setString(3, "0");
                    statement.setString(4, "0");
                    statement.setString(5, bdResultSet.getString(1));
                    statement.setInt(6, bdResultSet.getInt(2));
                    statement.addBatch();
                }
                // The same Statement runs the next hour's query, so this hour's result set is
                // closed first.
                bdResultSet.close();
            }
            statement.executeBatch();
            statement.getConnection().commit();

            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(statement, bdStatement);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            //检查参数，错误就return。
            return;
        }
        new RealTimeDauTotalByHour().selectAndInsertMysql(args[0], args[1]);
    }
}
