/*
 * Counts the distinct roles created per server on day dt from rolecreate, and replaces that day's
 * per-server rows in new_role for one timezone. One aggregate query on the big-data statement
 * feeds a MySQL insert batch. The batch begins with a delete, and a single commit ends it.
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

public class NewRole extends SQLBase {
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",dt,statementId,timezone);
        // timezone is written into the statements as a numeric literal
        new BigDecimal(timezone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pmysql = null;
        Statement statement = null;
        ResultSet rs = null;
        try {

            String condition = "";
            // Multi-timezone mode reads the partitions from the day before dt to the day after. It
            // keeps only the events between the first and last second of dt in the given timezone.
            // The other mode reads only the dt partition.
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
            // Gives one row per server, holding its count of distinct role ids. The rows are
            // ordered by serverid.
            String sql = "select serverid,count(distinct roleid) from rolecreate where "+condition+" group by serverid order by serverid";

            rs = statement.executeQuery(sql);

            // The timezone is written in as a literal. The placeholders are day, serverid and the
            // role count.
            String sqlmysql = "insert into new_role (day,timezone,serverid,new_role) values (?,"+timezone+",?,?)";
            pmysql = getMysqlStatement(sqlmysql);

            // The first batch entry. It clears the rows for dt and this timezone, but only those
            // with channelid and platformid '0'. Rows with serverid '0' are kept.
            String sqldel = "delete from new_role where day = '" + dt +"' and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + timezone + "";
            pmysql.addBatch(sqldel);

            // The day column gets dt as a Timestamp built from the Date that DateUtil.getDay
            // returns.
            Timestamp day = new Timestamp(DateUtil.getDay(dt).getTime());

            while (rs.next()){
                pmysql.setTimestamp(1,day);
                pmysql.setString(2,rs.getString(1));
                pmysql.setInt(3,rs.getInt(2));
                pmysql.addBatch();
            }

            // The delete and all the inserts run in one batch, under one commit.
            pmysql.executeBatch();
            pmysql.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pmysql, statement, rs);
        }
    }

    /**
     * Acts only when given three arguments and a date that parses. Otherwise it does nothing.
     */
    public static void main(String[] args) throws Exception {

        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String dt = args[0];
            String statementId = args[1];
            String timezone = args[2];

            NewRole main = new NewRole();
            main.selectAndInsertMysql(dt,statementId,timezone);
        }

    }
}
