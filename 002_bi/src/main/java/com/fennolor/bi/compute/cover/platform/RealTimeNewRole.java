/*
 * Counts distinct roles created on each client platform during one day, without time slots, and
 * replaces that day's platform rows in realtime_rolecreate_num. The result set is read once; each
 * platform becomes one insert queued after a delete, and the batch is committed.
 */
package com.fennolor.bi.compute.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算客户端当天的新增角色数
 *
 */
public class RealTimeNewRole extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Used by both the insert and the delete, so both target the same table.
     */
    private static final String TABLE = "realtime_rolecreate_num";

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil time = new TimeUtil();
        PreparedStatement statement = null;
        Statement bdStatement = null;
        ResultSet bdResultSet = null;
        try {
            bdStatement = getBigDataStatement(statementId);
            // platform != '0' leaves out the all-platform row, matching the delete, which also
            // spares platformid '0'.
            bdResultSet = bdStatement.executeQuery(
                    "select platform, count(distinct roleid) from rolecreate where dt = '" + day + "' and platform != '0' group by platform"
            );

            statement = getMysqlStatement("insert into " + TABLE + " (day,serverid,channelid,platformid,rolecreate_num) values (?,?,?,?,?)");
            // Runs first in the batch, so repeated runs for a day replace rather than add rows.
            statement.addBatch("delete from " + TABLE + " where day = '" + day + "' and serverid = '0' and platformid != '0' and channelid = '0' ");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (bdResultSet.next()) {
                statement.setTimestamp(1, timestamp);
                // serverid and channelid are bound as '0' here, where the other jobs write them
                // into the SQL.
                statement.setString(2, "0");
                statement.setString(3, "0");
                statement.setString(4, bdResultSet.getString(1));
                statement.setInt(5, bdResultSet.getInt(2));
                statement.addBatch();
            }
            statement.executeBatch();
            statement.getConnection().commit();

            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(statement, bdStatement, bdResultSet);
        }
    }

    public static void main(String[] args) throws Exception {

        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            // 检查参数，错误就return。
            return;
        }

        new RealTimeNewRole().selectAndInsertMysql(args[0], args[1]);

    }
}
