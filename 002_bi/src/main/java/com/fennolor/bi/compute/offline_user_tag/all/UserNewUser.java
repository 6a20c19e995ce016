/*
 * Counts distinct users created on the run date per tag, for the all-platform, all-server,
 * all-channel slice, and writes one row per tag into new_user_tag. Rows already stored for that
 * day and slice are deleted in the same batch before the inserts, so a rerun replaces them.
 */
package com.fennolor.bi.compute.offline_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserNewUser extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String date, String bigDataKey) throws Exception {
        LOGGER.info("start, day={}, statementId={}", date, bigDataKey);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlPrepareStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet = null;

        try {
            String sql;
            bigDataStatement = getBigDataStatement(bigDataKey);

            // Unlike the retention jobs, this uses the run date itself, both in the query and as
            // the stored day.
            sql =
                    "select tagvalue, count(distinct userid) from tagtotalusercreate where "
                        + "platform = 0 and serverid = 0 and channel = '0' and dt = '"
                        + date
                        + "' group by tagvalue";
            bigDataResultSet = bigDataStatement.executeQuery(sql);
            sql =
                    "insert into new_user_tag (day,serverid,channelid,platformid,tagvalue,"
                        + "new_user) values (?,?,?,?,?,?)";
            mysqlPrepareStatement = getMysqlStatement(sql);
            sql =
                    "delete from new_user_tag where day = '"
                            + date
                            + "' and serverid = '0' and channelid = '0' and platformid = '0'";
            mysqlPrepareStatement.addBatch(sql);

            Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
            while (bigDataResultSet.next()) {
                String tagValue;
                // A null tag group is stored under the literal "Unknown", so the tagvalue column
                // is never written as null.
                if (bigDataResultSet.getString(1) == null) {
                    tagValue = "Unknown";
                } else {
                    tagValue = bigDataResultSet.getString(1);
                }
                mysqlPrepareStatement.setTimestamp(1, day);
                mysqlPrepareStatement.setString(2, "0");
                mysqlPrepareStatement.setString(3, "0");
                mysqlPrepareStatement.setString(4, "0");
                mysqlPrepareStatement.setString(5, tagValue);
                // Column 2 is the distinct-user count and is read as an int.
                mysqlPrepareStatement.setInt(6, bigDataResultSet.getInt(2));
                mysqlPrepareStatement.addBatch();
            }
            // One executeBatch call sends the delete and then all the inserts. The commit follows
            // on the statement's connection.
            mysqlPrepareStatement.executeBatch();
            mysqlPrepareStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPrepareStatement, bigDataStatement, bigDataResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Two arguments are required: a date that DateUtil can parse and the big-data statement
        // key. Otherwise nothing runs.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new UserNewUser().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
