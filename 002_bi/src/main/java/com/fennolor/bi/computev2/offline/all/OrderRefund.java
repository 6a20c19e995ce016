/*
 * Builds the per-user refund table for one day D and one timezone, at the all-platform, all-server
 * and all-channel level, stored as "0". One big-data query groups the day's refunds by user. It
 * left-joins each user's total cash, last cash day, paid amount for the day, creation day, last
 * login and, optionally, a tag value. Each result row is then written into the MySQL table
 * refund_data. The batch deletes the existing rows for that day and timezone before the inserts,
 * so a rerun replaces the data instead of adding to it.
 */
package com.fennolor.bi.computev2.offline.all;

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
 *
 * @ClassName: OrderRefund
 * @Description: 计算退款表
 */
public class OrderRefund extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * stringDay is the day D, statementId selects the big-data statement, and timezone is an hour
     * offset used in the SQL filters and as a stored column value. Any SQL error propagates after
     * finally closes the resources, so the commit is skipped for that run.
     */
    @Override
    public void selectAndInsertMysql(String stringDay, String statementId, String timezone ) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", stringDay, statementId, timezone);
        // This check must run before any SQL text is built, because timezone is concatenated into
        // every query.
        requireNumeric(timezone);
        final TimeUtil timeUtil = new TimeUtil();

        PreparedStatement prepareStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;

        // The offsets -1 and +1 give the partitions on either side of D. The refund subquery scans
        // dt from D-1 to D+1, and the eventtime bounds below cut that back to D's local day.
        String dayBefore = DateUtil.getFewDaysAgoString(stringDay, -1);
        String dayAfter = DateUtil.getFewDaysAgoString(stringDay, 1);
        // These are the local start and end of D, both inclusive. They are compared directly with
        // eventtime, so they must use that column's unit.
        long startTime = TimeUtil.strToTimestamp(stringDay + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(stringDay + " 23:59:59", timezone);

        try {
            String is_multi_timezone_sql;

            // Chooses the day filter for the addcash subquery e. When the flag is "true", it
            // reuses the D-1..D+1 window narrowed by eventtime; otherwise it reads only the
            // partition dt = D.
            if(is_multi_timezone.equals("true")){
         		is_multi_timezone_sql =  " dt >= '"+dayBefore+"' and dt <= '"+dayAfter+"' and eventtime >= "+startTime+" and eventtime <= "+endTime+" " ;
         	}else{
         		is_multi_timezone_sql = " dt = '" + stringDay + "' ";
         	}


            statement = getBigDataStatement(statementId);

            String sql;
            // Both branches build the same left joins from refund subquery a, so only users who
            // have a refund in the window produce rows. Missing matches become 0 or an empty
            // string through ifnull. The else branch also joins tag as alias g and returns a ninth
            // column, tagvalue.
            if (refund_country.equals("false") ) {
                // logtime is the latest eventtime formatted as text and shifted by timezone hours
                // with hours_add. createday only matches users created between mOpenDate and D
                // with channel, platform and server all 0.
                sql = "select a.channeluserid," + "ifnull(d.totalcash,0)," + "ifnull(e.daymoney,0),"
                        + "a.dayrefund,ifnull(c.createday,'')," + "ifnull(d.lastday,''),ifnull(b.lastlogintime,''),"
                        + "ifnull(a.logtime,'') from " + "(select channeluserid," + "max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as logtime,"+ "sum(purchase_amount) as dayrefund from orderrefund "
                        + "where dt >= '"+dayBefore+"' and dt <= '"+dayAfter+"' and eventtime >= "+startTime+" and eventtime <= "+endTime+" group by channeluserid)"
                        + " a left join " + "(select userid,max(lastlogintime) as lastlogintime from "
                        + "totaluserlastlogin where dt='" + stringDay + "' and timezone = "+timezone+" group by userid)"
                        + "b on a.channeluserid = b.userid " + "left join "
                        + "(select userid,dt as createday from totalusercreate where dt >= '"+mOpenDate+"' and dt <= '"+stringDay+"' and timezone = "+timezone+" and channel='0' and platform=0 and serverid=0)"
                        + "c on a.channeluserid = c.userid " + "left join(select userid," + "max(lastday) as lastday,"
                        + "sum(totalcash) as totalcash from totalrolecash where " + "dt='" + stringDay + "' and timezone = "+timezone+" group by userid)"
                        + "d on a.channeluserid = d.userid " + "left join(select userid,"
                        + "sum(cashadd) as daymoney from addcash where " + is_multi_timezone_sql + " group by userid)"
                        + "e on a.channeluserid = e.userid";
            } else {
            	sql = "select a.channeluserid," + "ifnull(d.totalcash,0),"
            			+ "ifnull(e.daymoney,0),"
            			+ "a.dayrefund,ifnull(c.createday,'')," 
            			+ "ifnull(d.lastday,''),"
            			+ "ifnull(b.lastlogintime,''),"
            			+ "ifnull(a.logtime,''),"
            			+ "ifnull(g.tagvalue,'') from " 
            			+ "(select channeluserid,"
            			+ "max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as logtime,"
                        + "sum(purchase_amount) as dayrefund from orderrefund "
            			+ "where dt >= '"+dayBefore+"' and dt <= '"+dayAfter+"' and eventtime >= "+startTime+" and eventtime <= "+endTime+" group by channeluserid)"
            			+ " a left join (select userid,max(lastlogintime) as lastlogintime from "
            			+ "totaluserlastlogin where " + "dt='" + stringDay + "' and timezone = "+timezone+" group by userid)b on a.channeluserid = b.userid "
            			+ "left join (select userid,dt as createday from totalusercreate where dt >= '"+mOpenDate+"' and dt <= '"+stringDay+"' and timezone = "+timezone+" and channel='0' and platform=0 and serverid=0)c on a.channeluserid = c.userid "
            			+ "left join (select userid,max(lastday) as lastday,"
            			+ "sum(totalcash) as totalcash from totalrolecash where dt='" + stringDay + "' and timezone = "+timezone+" group by userid)d on a.channeluserid = d.userid "
            			+ "left join (select userid,sum(cashadd) as daymoney from addcash where "
            			+ is_multi_timezone_sql + " group by userid)e on a.channeluserid = e.userid "
            			+ "left join  (select id,tagvalue from tag where timezone = "+timezone+") g on a.channeluserid = g.id";
            }

            // Result columns in order: userid, total cash, day's paid amount, day's refund, create
            // day, last cash day, last login, latest refund time, then the tag in the tag branch.
            resultSet = statement.executeQuery(sql);

            // timezone is written into the SQL as a literal, so parameter 1 is day and parameters
            // 2 to 13 map to userid through tagvalue.
            prepareStatement = getMysqlStatement("insert into refund_data "
                    + "(day,timezone,userid,platformid,serverid,channelid,totalcash,daycash,dayrefundcash,createday,maxcashday,maxloginday,maxrefoundday,tagvalue) "
                    + "values " + "(?,"+timezone+",?,?,?,?,?,?,?,?,?,?,?,?)");

            // This delete is queued ahead of every insert, so the batch first removes the existing
            // 0/0/0 rows for D and this timezone.
            prepareStatement.addBatch("delete from refund_data where day = '" + stringDay
                    + "' and timezone = "+timezone+" and platformid='0' and channelid ='0' and serverid ='0'");

            // One timestamp for D, as DateUtil.getDay parses it, is reused for every row.
            Timestamp timestamp_day = new Timestamp(DateUtil.getDay(stringDay).getTime());
            

            // Column 1 goes to userid, and columns 2 to 4 go to the three amount columns as longs.
            // Columns 5 to 8 go to the day and time strings. Platform, server and channel are
            // always "0".
            while (resultSet.next()) {
                prepareStatement.setTimestamp(1, timestamp_day);
                prepareStatement.setString(2, resultSet.getString(1));
                prepareStatement.setString(3, "0");
                prepareStatement.setString(4, "0");
                prepareStatement.setString(5, "0");
                prepareStatement.setLong(6, resultSet.getLong(2));
                prepareStatement.setLong(7, resultSet.getLong(3));
                prepareStatement.setLong(8, resultSet.getLong(4));
                prepareStatement.setString(9, resultSet.getString(5));
                prepareStatement.setString(10, resultSet.getString(6));
                prepareStatement.setString(11, resultSet.getString(7));
                prepareStatement.setString(12, resultSet.getString(8));
                // Column 9 is read only when the flag is exactly "true"; for any other value the
                // fixed tag "nation" is stored.
                if (refund_country.equals("true")) {
                	prepareStatement.setString(13, resultSet.getString(9));
                } else {
                	prepareStatement.setString(13, "nation");
                }
                
                prepareStatement.addBatch();
            }

            // Runs the delete and then all the inserts, then commits. If no user had a refund, the
            // batch holds only the delete, so D is left empty for this timezone.
            prepareStatement.executeBatch();
            prepareStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs on success and on failure, closing whichever of the three resources was opened.
            this.closeAllConnection(prepareStatement, statement, resultSet);
        }

    }

    /**
     * Only the exception of the BigDecimal parse is wanted. Values like "8" or "-5" pass, text
     * such as "UTC" throws NumberFormatException, and null throws NullPointerException.
     */
    private static void requireNumeric(String value) {
        new BigDecimal(value);
    }

    /**
     * Expects exactly day, statementId and timezone, with a day that DateUtil.getDay can parse;
     * otherwise it only logs an error.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new OrderRefund().selectAndInsertMysql(args[0], args[1], args[2]);
        } else {
            LOGGER.error("args.length less 3");
        }
    }
}
