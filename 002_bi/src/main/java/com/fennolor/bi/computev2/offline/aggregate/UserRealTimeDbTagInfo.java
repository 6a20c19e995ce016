/*
 * Copies the day's partition of the tag table into the MySQL table realtime_tag. It reads id and
 * tagvalue over the big-data connection, batches one upsert per row, runs the batch, commits once,
 * and closes the statements in finally.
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

public class UserRealTimeDbTagInfo extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        Statement selectStatement = null;
        try {
            String debadSql = "select id,tagvalue from tag where dt = '"+day+"'";
            selectStatement = getBigDataStatement(statementId);
            resultSet = selectStatement.executeQuery(debadSql);
            // A row whose userid already exists has its tagvalue and day replaced instead of being
            // added again, so rerunning a day is repeatable.
            ps = getMysqlStatement("insert into realtime_tag "+
                        "(userid,tagvalue,day) values (?,?,?) on duplicate key update "+
                        "tagvalue = values(tagvalue), "+
                        "day = values(day)");
            while (resultSet.next()) {
                ps.setString(1, resultSet.getString(1));
                ps.setString(2, resultSet.getString(2));
                ps.setString(3, day);
                ps.addBatch();
            }
            ps.executeBatch();
            // Commits on the MySQL statement's own connection, only after every row has been
            // batched and run.
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            closeAllConnection(ps, selectStatement,  resultSet);
        }
    }
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && null != DateUtil.getDay(args[0])) {
            new UserRealTimeDbTagInfo().selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }
}
