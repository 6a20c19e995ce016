/*
 * Counts, per server, the users whose first recorded payment falls on the given day, and writes
 * the counts to realtime_first_pay_user. A single query assigns each user paying on day in
 * realtime_addcash to one server. It drops anyone who already has a payuser row created from
 * mOpenDate up to the day before. The old rows for the day and timezone are then deleted, the
 * result rows are batch-inserted and the connection is committed.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeFirstPayUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_first_pay_user";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // timezone is spliced into the SQL text below, so it must parse as a number first; null is
        // not checked.
        requireNumericTimezone(timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatement = null;
        ResultSet selectResult = null;

        try{
            String timeOrder = "";
            String timeCondition = "";
            // Besides the time window, this branch chooses the column that orders each user's
            // servers: eventtime in multi-timezone mode, logtime otherwise. No alias prefix is
            // used because realtime_addcash is unaliased in the inner select.
            if(is_multi_timezone.equals("true")){
                String logdayLastDay = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
                String logday = DateUtil.getFewDaysAgoString(day,1).replaceAll("-","");
                long startEventTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
                long endEventTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
                timeOrder = " eventtime ";
                timeCondition = " logday >="+logdayLastDay+" and logday <="+logday+" and eventtime >="+startEventTime+" and eventtime <="+endEventTime+" ";
            }else{
                String logday = day.replaceAll("-","");
                timeOrder = " logtime ";
                timeCondition = " logday = "+logday+" ";
            }

            // group_concat lists each user's distinct servers ordered by time, and substring_index
            // keeps the text before the first comma. A user who paid on server 5 and later on
            // server 7 is therefore counted only for server 5. The left join with b.userid is null
            // keeps only users with no payuser row in this timezone whose createday is on or after
            // mOpenDate and before day.
            String selectSql =  "select a.serverid, count(distinct a.userid) from "
                              + " (select substring_index(group_concat(distinct serverid order by "+timeOrder+"),',',1) as serverid, userid from realtime_addcash where "+timeCondition+" group by userid) a"
                              + " left join payuser b on a.userid = b.userid and b.createday >='"+mOpenDate+"' and b.createday < '"+day+"' and b.timezone = "+timezone+" where b.userid is null group by a.serverid";

            selectStatement = getMysqlReadStatement(selectSql);
            selectResult = selectStatement.executeQuery();

            insertStatement = getMysqlStatement("insert into "+TABLE+" (day, timezone, serverid, channelid, platformid, first_pay_user) values (?,"+timezone+",?,'0','0',?)");
            // Unlike the retention jobs, rows here are keyed by day itself, with no offset.
            insertStatement.execute("delete from "+TABLE+" where day = '"+day+"' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0' ");

            java.sql.Timestamp calsDay = new Timestamp(DateUtil.getDay(day).getTime());
            // Each result row is already one server's count, so it goes straight into the batch.
            // An empty result still commits the delete, leaving no rows for the day.
            while (selectResult.next()) {
                insertStatement.setTimestamp(1, calsDay);
                insertStatement.setString(2,selectResult.getString(1));
                insertStatement.setInt(3,selectResult.getInt(2));
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally{
            closeAllConnection(selectStatement, insertStatement, selectResult);
        }

    }

    /**
     * Accepts any BigDecimal-parsable value, including negative or fractional offsets. Other text
     * throws IllegalArgumentException with the parse error as its cause.
     */
    private static void requireNumericTimezone(String timezone) {
        if (timezone == null) {
            return;
        }
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("timezone must be numeric: " + timezone, e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            return;
        }
        if (DateUtil.getDay(args[0]) == null) {
            return;
        }

        RealTimeFirstPayUser realTimeFirstPayUser = new RealTimeFirstPayUser();
        realTimeFirstPayUser.selectAndInsertMysql(args[0],args[1],args[2]);
    }


}
