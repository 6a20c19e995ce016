package com.fennolor.bi.compute_timezone.cover.channel;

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

/**
 * 计算客户端当天各渠道的新增角色数
 *
 */
public class RealTimeNewRole extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_rolecreate_num";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The offset is spliced into the SQL text, so it is reduced to a plain number first.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
        TimeUtil time = new TimeUtil();
        PreparedStatement statement = null;
        Statement bdStatement = null;
        ResultSet bdResultSet = null;
        // rolecreate has no timezone column: the local day is taken from eventtime, with the dt
        // partitions of the day before and after scanned too.
        String lastDay = DateUtil.getFewDaysAgoString(day, -1);
        String nextDay = DateUtil.getFewDaysAgoString(day, 1);
        long startTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        try {
            bdStatement = getBigDataStatement(statementId);
            // A whole-day total per channel with no time buckets; each distinct roleid counts
            // once per channel.
            bdResultSet = bdStatement.executeQuery(
                    "select channel, count(distinct roleid) from rolecreate where dt >= '" + lastDay + "' and dt <= '" + nextDay + "' " +
                    "and eventtime >= " + startTimestamp + " and eventtime <= " + endTimestamp + " and channel != '0' group by channel"
            );

            statement = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,rolecreate_num) values (?," + timezone + ",?,?,?,?)");
            // Only rows for this day and timezone at server '0', platform '0' and a non-zero channel
            // are cleared, then rebuilt from the query.
            statement.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and platformid = '0' and channelid != '0' ");
            // The day is stored as a midnight timestamp.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (bdResultSet.next()) {
                statement.setTimestamp(1, timestamp);
                statement.setString(2, "0");
                statement.setString(3, bdResultSet.getString(1));
                statement.setString(4, "0");
                statement.setInt(5, bdResultSet.getInt(2));
                statement.addBatch();
            }
            statement.executeBatch();
            // The delete and inserts take effect in one commit.
            statement.getConnection().commit();

            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(statement, bdStatement, bdResultSet);
        }
    }

    public static void main(String[] args) throws Exception {

        // Returns without work when the arguments are missing or the day does not parse.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            // 检查参数，错误就return。
            return;
        }

        new RealTimeNewRole().selectAndInsertMysql(args[0], args[1], args[2]);

    }
}
