/*
 * Counts the distinct roles created on day dt per server and occupation, and replaces dt's
 * per-server rows in new_role_occupation_statistics for one timezone. Partitions are picked from
 * the dt window chosen by is_multi_timezone. The grouped query's rows go into a MySQL insert
 * batch, which is opened by a delete and finished with one commit.
 */
package com.fennolor.bi.computev2.offline.server;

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

public class NewRoleOccupationStatistics extends SQLBase {
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String dt , String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",dt,statementId,timezone);
        // timezone is written into the statements as a numeric literal
        new BigDecimal(timezone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pmysql = null;
        Statement statement = null;
        ResultSet rs = null;

        try {

            String condition = "";
            // Multi-timezone mode reads the partitions from one day before dt to one day after. It
            // keeps only the events whose eventtime falls inside dt in the given timezone.
            // Otherwise only the dt partition is read.
            if ( is_multi_timezone.equals("true") ) {
                String start_dt = DateUtil.getFewDaysAgoString(dt, -1);
                String end_dt = DateUtil.getFewDaysAgoString(dt, 1);
                long eventtime = TimeUtil.strToTimestamp(dt+" 00:00:00", timezone);
                long eventtime2 = TimeUtil.strToTimestamp(dt+" 23:59:59", timezone);
                condition = " dt >= '"+start_dt+"' and dt <= '"+end_dt+"' and eventtime >= "+eventtime+" and eventtime <= "+eventtime2+" ";
            } else {
                condition = " dt = '"+dt+"' ";
            }

            statement = getBigDataStatement(statementId);
            // The result is not ordered. The insert order does not matter, because each row stands
            // alone.
            String sql = "select serverid,occupation,count(distinct roleid) from rolecreate where "+condition+" group by serverid,occupation";

            rs = statement.executeQuery(sql);

            // The timezone is inlined as a literal. The placeholders are day, serverid,
            // occupationid and user_number.
            String sqlmysql = "insert into new_role_occupation_statistics (day,timezone,serverid,occupationid,user_number) values (?,"+timezone+",?,?,?)";
            pmysql = getMysqlStatement(sqlmysql);

            // Queued before the inserts, so the same commit replaces dt's rows for this timezone.
            // Rows with serverid '0', and rows whose channel or platform is not '0', are left
            // alone.
            String sqldel = "delete from new_role_occupation_statistics where day = '" + dt +"' and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + timezone + "";
            pmysql.addBatch(sqldel);

            // The day column holds dt as a Timestamp, built from the Date that DateUtil.getDay
            // returns.
            Timestamp day = new Timestamp(DateUtil.getDay(dt).getTime());

            while (rs.next()){
                pmysql.setTimestamp(1,day);
                pmysql.setString(2,rs.getString(1));
                // The occupation is read with getInt, so a null occupation is stored as 0.
                pmysql.setInt(3,rs.getInt(2));
                pmysql.setInt(4,rs.getInt(3));
                pmysql.addBatch();
            }

            // The delete and all the inserts go to MySQL in one batch and one commit.
            pmysql.executeBatch();
            pmysql.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pmysql, statement, rs);
        }
    }

    /**
     * Acts only when exactly three arguments are given and the first is a date that parses.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String dt = args[0];
            String statementId = args[1];
            String timezone = args[2];

            NewRoleOccupationStatistics main = new NewRoleOccupationStatistics();
            main.selectAndInsertMysql(dt,statementId,timezone);
        }
    }
}
