/*
 * Builds the refund report for one day and timezone: every user and platform with refunds that day
 * gets one refund_data row with the day's refund, the day's payments, lifetime cash, a server, and
 * the creation, last-pay, last-login and last-refund markers. selectAndInsertMysql runs one
 * big-data query that starts from the day's refunds and left-joins the other facts, choosing
 * between two query texts by whether a tag column is wanted. Each result row becomes an insert
 * queued after a delete of the day's platform rows, then one executeBatch and commit follow, and
 * the finally block closes the statements and the result set.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderRefund extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // timezone is an hour offset
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlPst = null;
        Statement bigdataSt = null;
        ResultSet resultSet = null;


        // yestoday and nextday pad the dt partition range by one day on each side, while
        // begin_stamp and end_stamp bound eventtime to day's 00:00:00 to 23:59:59 in the given
        // timezone.
        String yestoday = DateUtil.getFewDaysAgoString(day, -1);
        String nextday = DateUtil.getFewDaysAgoString(day, 1);
        long begin_stamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long end_stamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            String timerange = "";

            // This window applies only to the addcash join; the refund subquery always uses the
            // padded dt range with eventtime bounds.
            if (is_multi_timezone.equals("true")) {
                timerange = " dt >= '" + yestoday + "' and dt <= '" + nextday + "' and eventtime >= " + begin_stamp + " and eventtime <= " + end_stamp + " ";
            } else {
                timerange = " dt = '" + day + "' ";
            }
            bigdataSt = getBigDataStatement(statementId);

            String textSQL = null;
            // Exactly "false" selects the query without a tag column; any other value selects the
            // query that also joins tag and returns it as column 11.
            if (refund_country.equals("false")) {
                // The base rows are refunds grouped per user and platform, with logtime as the
                // latest refund time shifted by the timezone hours and dayrefund as the summed
                // amount. Left joins add the last login snapshot, the creation day, lifetime cash
                // and last pay day, the day's payments, and the server of the role with the
                // highest afterlevel; missing values default to -1 for serverid, 0 for amounts and
                // '' for dates.
                textSQL = "select a.channeluserid,a.platform,ifnull(f.serverid,-1),ifnull(d.totalcash,0),ifnull(e.daymoney,0),ifnull(a.dayrefund,0)" +
                        ",ifnull(c.createday,''),ifnull(d.lastday,''),ifnull(b.lastlogintime,''),ifnull(a.logtime,'') " + "" +
                        "from (" +
                        "select channeluserid , platform, max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as logtime, sum(purchase_amount) as dayrefund from orderrefund " +
                        "where dt >= '" + yestoday + "' and dt <= '" + nextday + "' and eventtime >= " + begin_stamp + " and eventtime <= " + end_stamp +
                        " group by channeluserid,platform) a " +
                        "left join(" +
                        "select userid, max(lastlogintime) as lastlogintime from totaluserlastlogin " +
                        "where dt='" + day + "' and timezone = " + timezone +
                        " group by userid)b on a.channeluserid = b.userid " +
                        "left join(" +
                        "select userid, dt as createday from totalusercreate " +
                        "where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " + timezone + " and channel='0' " +
                        "and platform=0 and serverid=0)c on a.channeluserid = c.userid " +
                        "left join(select userid, max(lastday) as lastday, sum(totalcash) as totalcash from totalrolecash where dt='" + day + "' and timezone = " + timezone + " group by userid)d " +
                        "on a.channeluserid = d.userid " +
                        "left join(select userid, sum(cashadd) as daymoney from addcash where  " + timerange + " group by userid)e " +
                        "on a.channeluserid = e.userid " +
                        "left join(select distinct userid, serverid from (select userid, first_value(serverid) over (partition by userid order by afterlevel desc) serverid " +
                        "from totalrolelevelup where dt='" + day + "' and timezone = " + timezone + ")a)f " +
                        "on a.channeluserid = f.userid";

            } else {
                textSQL = "select a.channeluserid,a.platform,ifnull(f.serverid,-1),ifnull(d.totalcash,0),ifnull(e.daymoney,0),ifnull(a.dayrefund,0),ifnull(c.createday,'')" +
                        ",ifnull(d.lastday,''),ifnull(b.lastlogintime,''),ifnull(a.logtime,''),ifnull(g.tagvalue,'') " + "" +
                        "from (" +
                        "select channeluserid,platform,max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as logtime,sum(purchase_amount) as dayrefund from orderrefund " +
                        "where dt >= '" + yestoday + "' and dt <= '" + nextday + "' and eventtime >= " + begin_stamp + " and eventtime <= " + end_stamp + " " +
                        "group by channeluserid,platform) a " +
                        "left join (" +
                        "select userid, max(lastlogintime) as lastlogintime from totaluserlastlogin " +
                        "where dt='" + day + "' and timezone = " + timezone + " group by userid)b on a.channeluserid = b.userid " +
                        "left join (" +
                        "select userid,dt as createday from totalusercreate " +
                        "where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = " + timezone + " and channel='0' and platform=0 and serverid=0)c on a.channeluserid = c.userid " +
                        "left join (" +
                        "select userid,max(lastday) as lastday,sum(totalcash) as totalcash from totalrolecash where dt='" + day + "' and timezone = " + timezone + " group by userid)d on a.channeluserid = d.userid " +
                        "left join (select userid,sum(cashadd) as daymoney from addcash where " + timerange + " group by userid)e " +
                        "on a.channeluserid = e.userid " +
                        "left join (select distinct userid, serverid from (select userid, first_value(serverid) over (partition by userid order by afterlevel desc) serverid from " +
                        "totalrolelevelup where dt='" + day + "' and timezone = " + timezone + ")a)f on a.channeluserid = f.userid " +
                        "left join  (select id,tagvalue from tag) g on a.channeluserid = g.id";
            }

            resultSet = bigdataSt.executeQuery(textSQL);
            // timezone is written as a literal; the 13 parameters run from day through tagvalue in
            // column order.
            mysqlPst = getMysqlStatement("insert into refund_data (day,timezone,userid,platformid,serverid,channelid,totalcash,daycash,dayrefundcash,createday," +
                    "maxcashday,maxloginday,maxrefoundday,tagvalue) values (?," + timezone + ",?,?,?,?,?,?,?,?,?,?,?,?)");
            // Queued first so the same batch removes this day's rows with a non-zero platformid
            // before the inserts are applied.
            mysqlPst.addBatch("delete from refund_data where day = '" + day + "' and timezone = " + timezone + " and platformid !=0");

            // Built once, so every row for the run carries the same day value.
            java.sql.Timestamp theday = new Timestamp(DateUtil.getDay(day).getTime());

            while (resultSet.next()) {
                mysqlPst.setTimestamp(1, theday);
                mysqlPst.setString(2, resultSet.getString(1));
                // Column 2 is the platform and column 3 the server, which is -1 when the user has
                // no level-up row for that day.
                mysqlPst.setInt(3, resultSet.getInt(2));
                mysqlPst.setInt(4, resultSet.getInt(3));
                // channelid is always 0 in this report.
                mysqlPst.setInt(5, 0);
                mysqlPst.setLong(6, resultSet.getLong(4));
                mysqlPst.setLong(7, resultSet.getLong(5));
                mysqlPst.setLong(8, resultSet.getLong(6));
                mysqlPst.setString(9, resultSet.getString(7));
                // maxcashday takes the last pay day, maxloginday the last login time, and
                // maxrefoundday the latest refund time computed above.
                mysqlPst.setString(10, resultSet.getString(8));
                mysqlPst.setString(11, resultSet.getString(9));
                mysqlPst.setString(12, resultSet.getString(10));
                // Only exactly "true" writes the tag; with any other value, including one that
                // chose the tag query, the row gets 'nation'.
                if (refund_country.equals("true")) {
                    mysqlPst.setString(13, resultSet.getString(11)); //tagvalue
                } else {
                    mysqlPst.setString(13, "nation");
                }
                mysqlPst.addBatch();
            }
            // The delete and all inserts go out in one executeBatch, followed by the commit.
            mysqlPst.executeBatch();
            mysqlPst.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPst, bigdataSt, resultSet);
        }
    }

    /**
     * With three arguments and a parsable day it runs once; otherwise it logs an error and
     * returns.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new OrderRefund().selectAndInsertMysql(args[0], args[1], args[2]);
        } else {
            LOGGER.error("args.length less 3");
        }
    }
}
