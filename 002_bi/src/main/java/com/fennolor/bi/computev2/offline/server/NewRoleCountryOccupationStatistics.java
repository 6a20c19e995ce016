/*
 * For roles created on day dt, counts the distinct role ids per server, country and occupation. It
 * stores the counts in new_role_country_occupation_statistics for one timezone. The rolecreate
 * window depends on is_multi_timezone. Query rows become a MySQL insert batch that starts by
 * deleting dt's existing per-server rows, and the batch is committed once.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewRoleCountryOccupationStatistics extends SQLBase {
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
            // Multi-timezone mode reads from the day before dt to the day after, trimmed by
            // eventtime to dt's first and last second in the timezone. The other mode reads only
            // the dt partition.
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
            // A null country is grouped as '0'. Roles with no country therefore fall into one
            // bucket with the roles whose country is already '0'.
            String sql = "select serverid,ifnull(country, '0'),occupation,count(distinct roleid) from rolecreate where "+condition+" group by serverid,ifnull(country, '0'),occupation";

            rs = statement.executeQuery(sql);

            String sqlmysql = "insert into new_role_country_occupation_statistics (day,timezone,serverid,countryid,occupationid,user_number) values (?,"+timezone+",?,?,?,?)";
            pmysql = getMysqlStatement(sqlmysql);

            // Queued before the inserts. It removes only the rows for dt and this timezone whose
            // channelid and platformid are '0' and whose serverid is not '0'.
            String sqldel = "delete from new_role_country_occupation_statistics where day = '" + dt +"' and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + timezone + "";
            pmysql.addBatch(sqldel);

            // The Date from DateUtil.getDay, turned into the Timestamp for the day column.
            Timestamp day = new Timestamp(DateUtil.getDay(dt).getTime());

            while (rs.next()){
                pmysql.setTimestamp(1,day);
                pmysql.setString(2,rs.getString(1));
                // A country value that StringUtil.isNumber rejects is stored as 0, so the integer
                // column never gets a non-numeric string.
                pmysql.setInt(3, StringUtil.isNumber(rs.getString(2)) ? rs.getInt(2) : 0);
                pmysql.setInt(4,rs.getInt(3));
                pmysql.setInt(5,rs.getInt(4));
                pmysql.addBatch();
            }

            // The delete and the inserts are sent as one batch and committed together.
            pmysql.executeBatch();
            pmysql.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pmysql, statement, rs);
        }

    }

    /**
     * Runs only with exactly three arguments and a date that parses. Any other input returns
     * silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String dt = args[0];
            String statementId = args[1];
            String timezone = args[2];

            NewRoleCountryOccupationStatistics main = new NewRoleCountryOccupationStatistics();
            main.selectAndInsertMysql(dt,statementId,timezone);
        }
    }

}
