/*
 * Caches IP-to-country lookups for one local day. selectAndInsertMysql reads the distinct client
 * IPs of realtime_steplogreport inside the day's logday range and eventtime window and drops those
 * realtime_iparea already holds. It resolves each remaining one through IpUtil and inserts ip,
 * country and day in one batch before committing.
 */
package com.fennolor.bi.computev3.realtime_user_tag.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.IpUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录ip地址对应的国家(实时)
 */
public class RealtimeIpArea extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_iparea";

    /**
     * Adds to realtime_iparea the country of each client IP of the given local day's step logs
     * that is not in the table yet, so each IP is resolved once.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement readStatement = null;
        PreparedStatement writeStatement = null;
        ResultSet resultSet = null;
        // One logday either side of day is searched because local midnight in timeZone can fall
        // inside a neighbouring partition; the eventtime bounds from strToTimestamp then trim the
        // rows to the local day.
        String previousDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
        long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
        try {
            // The anti-join on realtime_iparea leaves out IPs resolved on an earlier run.
            readStatement = getMysqlReadStatement("select distinct a.clientip from realtime_steplogreport a left join " + TABLE + " b on a.clientip = b.ip where a.logday >=" + previousDay + " and a.logday <= " + nextDay + " and a.eventtime >= " + beginTimestamp + " and a.eventtime <= " + endTimestamp + " and b.ip is null");
            resultSet = readStatement.executeQuery();
            writeStatement = getMysqlStatement("insert into " + TABLE + " (ip,ipcountry,day) values (?,?,?)");
            while (resultSet.next()) {
                writeStatement.setString(1, resultSet.getString(1));
                // Column 1 is both the key and the lookup input; distinct in the query means each
                // IP is resolved at most once per run.
                writeStatement.setString(2, IpUtil.instance().getCountryByIp(resultSet.getString(1)));
                // Records the local day in which the IP was first resolved.
                writeStatement.setString(3, day);
                writeStatement.addBatch();
            }
            // All inserts go out in one batch and are committed together.
            writeStatement.executeBatch();
            writeStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(readStatement, writeStatement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Three arguments and a parseable day are needed; anything else returns silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealtimeIpArea task = new RealtimeIpArea();
        task.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
