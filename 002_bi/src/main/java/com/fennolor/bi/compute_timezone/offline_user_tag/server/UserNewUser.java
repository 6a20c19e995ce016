/*
 * Counts distinct newly created users per server and tag for a single day and timezone, and
 * rewrites them in new_user_tag. One big-data query produces the counts. Each result row is queued
 * as an insert behind a delete of the same day's rows, and the batch is committed once.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.server;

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
 * 新用户
 */
public class UserNewUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigDataLabel, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, bigDataLabel, timeZone);
        // Fails before any connection work, because the timezone is concatenated unquoted into the
        // SQL texts.
        checkTimeZone(timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement stmt = null;
        Statement stmtTBase = null;
        ResultSet rs = null;
        try {
            stmtTBase = getBigDataStatement(bigDataLabel);
            // Only platform 0, channel '0' and non-zero server ids are counted, matching the '0'
            // platform and channel values written by the insert.
            String sql = "select serverid, tagvalue, count(distinct userid) from tagtotalusercreate " +
                    "where dt = '" + day + "' and timezone = " + timeZone + " and platform = 0 and serverid != 0 and channel = '0' group by serverid, tagvalue";
            rs = stmtTBase.executeQuery(sql);

            sql = "insert into new_user_tag (day,timezone,serverid,channelid,platformid,tagvalue,new_user) values (?," + timeZone + ",?,'0','0',?,?)";
            stmt = getMysqlStatement(sql);
            // Queued first in the batch so a rerun of the day replaces these rows. Rows with
            // serverid '0' or other channel and platform values are kept.
            String delSql = "delete from new_user_tag where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone = " + timeZone + "";
            stmt.addBatch(delSql);

            // Every row gets the start of day as its timestamp.
            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                // A null tag is stored as "Unknown".
                String tag = null == rs.getString(2) ? "Unknown" : rs.getString(2);
                stmt.setTimestamp(1, time);
                stmt.setString(2, rs.getString(1));
                stmt.setString(3, tag);
                stmt.setInt(4, rs.getInt(3));
                stmt.addBatch();
            }
            stmt.executeBatch();
            stmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(stmt, stmtTBase, rs);
        }
    }

    /**
     * Accepts anything BigDecimal can parse, such as "8" or "-5". Any other text becomes
     * IllegalArgumentException.
     */
    private static void checkTimeZone(String timeZone) {
        try {
            new BigDecimal(timeZone);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("timezone must be numeric: " + timeZone, e);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs the job only with exactly three arguments whose first is accepted by
        // DateUtil.getDay.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            UserNewUser job = new UserNewUser();
            job.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
