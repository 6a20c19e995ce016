/*
 * Copies one day's totalusercreate rows from the big-data store into the MySQL table
 * tagtotalusercreate. It first deletes that day and timezone there, so a rerun replaces rows
 * rather than adding to them. Rows stream from the result set into a batched prepared insert that
 * is flushed every batchInsertSize rows and once more at the end, then committed.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算tagtotalusercreate表
 *
 * @Title TotalUserCreateTag.java
 * @Package com.fennolor.bi.computev2.offline.aggregate
 */
public class TotalUserCreateTag extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Rows per executeBatch. With 25000 source rows, the loop flushes at 10000 and 20000, and the
     * call after the loop sends the last 5000.
     */
    private final Integer batchInsertSize = 10000;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();

        Statement statement = null;
        PreparedStatement mysqlStatement = null;
        ResultSet resultSet = null;
        try {
            statement = getBigDataStatement(statementId);

            String sql = "select dt,serverid,platform,channel,userid,tagvalue from totalusercreate where dt = '"+ day +
                    "' and timezone = " + timezone;
            resultSet = statement.executeQuery(sql);

            // timezone is pasted into the SQL text, which leaves six placeholders. dt becomes
            // createday, serverid and platform are bound as ints, and channel, userid and tagvalue
            // are bound as strings.
            sql = "insert into tagtotalusercreate (createday,timezone,serverid,platform,channel,userid,tagvalue) values (?," + timezone +",?,?,?,?,?)";
            mysqlStatement = this.getMysqlStatement(sql);

            sql = "delete from tagtotalusercreate where createday = '" + day + "' and timezone = " + timezone;
            // The delete runs before any insert, on the same statement whose connection is
            // committed below.
            mysqlStatement.execute(sql);

            int count = 0;
            while (resultSet.next()) {
                mysqlStatement.setString(1, resultSet.getString(1));
                mysqlStatement.setInt(2, resultSet.getInt(2));
                mysqlStatement.setInt(3, resultSet.getInt(3));
                mysqlStatement.setString(4, resultSet.getString(4));
                mysqlStatement.setString(5, resultSet.getString(5));
                mysqlStatement.setString(6, resultSet.getString(6));
                mysqlStatement.addBatch();
                count++;
                if (count == batchInsertSize) {
                    mysqlStatement.executeBatch();
                    count = 0;
                }
            }
            // Flushes the rows left after the last full batch; the commit follows only once every
            // batch has been sent.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {

        if (args.length == 3) {
            java.util.Date date = DateUtil.getDay(args[0]);

            if (date != null) {
                new TotalUserCreateTag().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
