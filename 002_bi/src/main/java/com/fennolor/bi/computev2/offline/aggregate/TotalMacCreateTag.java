/*
 * Copies one day and timezone of totalmaccreate from the big-data store into the MySQL table
 * tagtotalmaccreate. The target rows for that day and timezone are deleted first. Every source row
 * is then added through a prepared insert in fixed-size batches, and one commit ends the run.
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
 * from totalmaccreate, insert into mysql tagtotalmaccreate
 */
public class TotalMacCreateTag extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Number of rows per executeBatch call. Example: 25,000 source rows go out as two full batches
     * inside the loop and 5,000 in the final call after it.
     */
    private final Integer batchInsertSize = 10000;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bdStatement = null;
        PreparedStatement mysqlStatement = null;
        ResultSet resultSet = null;

        try {
            //查询分区数据
            bdStatement = getBigDataStatement(statementId);
            resultSet =  bdStatement.executeQuery("select dt,serverid,platform,channel,deviceid,tagvalue from totalmaccreate where dt = '" +
                    day + "' and timezone = " + timezone);

            //插入操作
            mysqlStatement = getMysqlStatement("insert into tagtotalmaccreate (createday, timezone, serverid, platform, channel, deviceid, tagvalue) values (?," + timezone + ",?,?,?,?,?)");
            // Deleting before inserting lets a rerun replace the day instead of doubling it. The
            // delete runs on the insert's own connection, so when auto-commit is off it takes
            // effect with the commit below.
            mysqlStatement.execute("delete from tagtotalmaccreate where createday = '" + day + "' and timezone = " + timezone);

            int num = 0;
            while (resultSet.next()) {
                // Parameter 1 is createday, taken from dt. Because timezone is fixed in the SQL
                // text, parameters 2 to 6 map the remaining columns in order.
                mysqlStatement.setString(1, resultSet.getString(1));
                mysqlStatement.setInt(2, resultSet.getInt(2));
                mysqlStatement.setInt(3, resultSet.getInt(3));
                mysqlStatement.setString(4, resultSet.getString(4));
                mysqlStatement.setString(5, resultSet.getString(5));
                mysqlStatement.setString(6, resultSet.getString(6));
                mysqlStatement.addBatch();
                num++;
                if (num == batchInsertSize) {
                    mysqlStatement.executeBatch();
                    num = 0;
                }
            }

            // Sends the rows left after the last full batch; when the row count is an exact
            // multiple of the batch size it has nothing to send.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bdStatement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            TotalMacCreateTag totalMacCreate = new TotalMacCreateTag();
            totalMacCreate.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
