/*
 * Builds a per-user refund report for one local day and stores it in the MySQL table refund_data.
 * selectAndInsertMysql starts from every user and channel with refunds in orderrefund that day. It
 * left-joins last login, creation day, cumulative and same-day payment, highest-level server and,
 * in one mode, a tag. It then batches a delete of the day's non-zero-channel rows ahead of one
 * insert per result row, and commits. Mode flags, the open date and the connections come from
 * SQLBase.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * field: day+timezone+userid+channelid+serverid+platformid+totalcash+daycash+dayrefundcash+createday+maxcashday+maxloginday+maxrefoundday+tagvalue
 */
public class OrderRefund extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timeutil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSet = null;

        // Partition dates one day either side of day. The orderrefund subquery always scans this
        // three-day dt range, and the eventtime bounds below keep only the local day, since events
        // of one local day can sit under a neighbouring dt.
        String preTime = DateUtil.getFewDaysAgoString(day, -1);
        String nexTime = DateUtil.getFewDaysAgoString(day, 1);

        // Epoch bounds of day in the given timezone, both inclusive.
        long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            String logTables;
            // Chooses only how addcash is filtered for the same-day payment sum: the
            // three-partition window cut by eventtime in multi-timezone mode, otherwise the single
            // dt partition of day.
            if (is_multi_timezone.equals("true")) {
                logTables = " dt >= '" + preTime + "' and dt <= '" + nexTime + "' and eventtime >= "+startTime+" and eventtime <= "+endTime+" ";
            } else {
                logTables = " dt = '" + day + "' ";
            }

            bigDataStatement = getBigDataStatement(statementId);

            // 0 : 大类
            // addcash orderrefund 是充值、退款历史记录表
            String sql;
            // The two queries differ only in the tag join and an eleventh column, which must exist
            // whenever getString(11) is read below.
            if (refund_country.equals("false")) {
                // orderrefund drives the query, so only users with a refund in the window appear.
                // Every other table is left-joined, and ifnull supplies -1 for the server, 0 for
                // amounts and an empty string for dates. logtime is the latest refund time shifted
                // by timezone hours; with timezone 8 a formatted 16:00 becomes 00:00 of the next
                // day. first_value gives each of a user's rows the server of their highest
                // afterlevel on day, so distinct leaves one row per user.
                sql = ""
                        + "select a.channeluserid,a.channel,ifnull(f.serverid,-1),ifnull(d.totalcash,0),ifnull(e.daymoney,0),ifnull(a.dayrefund,0),"
                        + "ifnull(c.createday,''),ifnull(d.lastday,''),ifnull(b.lastlogintime,''),ifnull(a.logtime,'') "

                        + "from " +
                        "(select channeluserid,channel,max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String)) as logtime, sum(purchase_amount) as dayrefund from orderrefund where dt >= '" + preTime + "' and dt <= '" + nexTime + "' and eventtime >= "+startTime+" and eventtime <= "+endTime+" "
                        + "group by channeluserid,channel) a "

                        + "left join" +
                        "(select userid, max(lastlogintime) as lastlogintime from totaluserlastlogin where dt='" + day + "' and timezone = "+timezone+" "
                        + "group by userid)b on a.channeluserid = b.userid "

                        + "left join" +
                        "(select userid,dt as createday from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = "+timezone+" and channel='0' and platform=0 and serverid=0)c on a.channeluserid = c.userid "

                        + "left join" +
                        "(select userid,max(lastday) as lastday,sum(totalcash) as totalcash from totalrolecash where dt='" + day + "' and timezone = "+timezone+" "
                        + "group by userid)d on a.channeluserid = d.userid "

                        + "left join" +
                        "(select userid,sum(cashadd) as daymoney from addcash " +
                        "where " + logTables + " " +
                        "group by userid)e on a.channeluserid = e.userid "

                        + "left join (select distinct userid, serverid from (select userid, first_value(serverid) over (partition by userid order by afterlevel desc) serverid from totalrolelevelup where dt='" + day + "' and timezone = "+timezone+")a)f "
                        + "on a.channeluserid = f.userid";

            } else {
                // Same as the query above plus a left join on tag by user id; a user with several
                // tag rows for the timezone yields one output row per tag.
                sql = ""
                        + "select a.channeluserid,a.channel,ifnull(f.serverid,-1),ifnull(d.totalcash,0),ifnull(e.daymoney,0),ifnull(a.dayrefund,0),"
                        + "ifnull(c.createday,''),ifnull(d.lastday,''),ifnull(b.lastlogintime,''),ifnull(a.logtime,''),ifnull(g.tagvalue,'') "

                        + "from " +
                        "(select channeluserid,channel,max(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss'),"+timezone+") as String)) as logtime,sum(purchase_amount) as dayrefund from orderrefund where dt >= '" + preTime + "' and dt <= '" + nexTime + "' and eventtime >= "+startTime+" and eventtime <= "+endTime+" "
                        + "group by channeluserid,channel) a "
                        + "left join "
                        + "(select userid, max(lastlogintime) as lastlogintime from totaluserlastlogin where dt='" + day + "' and timezone = "+timezone+" "
                        + "group by userid)b on a.channeluserid = b.userid "
                        + "left join "
                        + "(select userid,dt as createday from totalusercreate where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone = "+timezone+" and channel='0' and platform=0 and serverid=0)c on a.channeluserid = c.userid "
                        + "left join "
                        + "(select userid,max(lastday) as lastday,sum(totalcash) as totalcash from totalrolecash where dt='" + day + "' and timezone = "+timezone+" "
                        + "group by userid)d on a.channeluserid = d.userid "
                        + "left join "
                        + "(select userid,sum(cashadd) as daymoney from addcash "
                        + "where " + logTables + " "
                        + "group by userid)e on a.channeluserid = e.userid "

                        + "left join (select distinct userid, serverid from (select userid, first_value(serverid) over (partition by userid order by afterlevel desc) serverid from totalrolelevelup where dt='" + day + "' and timezone = "+timezone+")a)f "
                        + "on a.channeluserid = f.userid left join "

                        + " (select id,tagvalue from tag where timezone = "+timezone+") g on a.channeluserid = g.id"
                ;
            }

            resultSet = bigDataStatement.executeQuery(sql);

            // timezone is spliced into the SQL text, leaving 13 placeholders: day, then userid
            // through tagvalue.
            mysqlStatement = getMysqlStatement("insert into refund_data (day,timezone,userid,channelid,serverid,platformid,totalcash,daycash,dayrefundcash,createday,maxcashday,maxloginday,maxrefoundday,tagvalue) " +
                    "values (?,"+timezone+",?,?,?,?,?,?,?,?,?,?,?,?)");
            // Queued before any insert, so the batch first clears this day's non-zero-channel rows
            // for the timezone and a rerun does not duplicate them.
            mysqlStatement.addBatch("delete from refund_data where day = '" + day + "' and timezone = "+timezone+" and channelid !='0'");
            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());

            while (resultSet.next()) {
                mysqlStatement.setTimestamp(1, time);
                // Result columns 1 to 3 become userid, channelid and serverid; serverid is -1 for
                // a user with no level-up on day.
                mysqlStatement.setString(2, resultSet.getString(1));
                mysqlStatement.setString(3, resultSet.getString(2));
                mysqlStatement.setString(4, resultSet.getString(3));
                // platformid is stored as 0 for every row.
                mysqlStatement.setString(5, "0");
                // Columns 4 to 6 are cumulative cash, same-day payment and same-day refund, each 0
                // when missing.
                mysqlStatement.setLong(6, resultSet.getLong(4));
                mysqlStatement.setLong(7, resultSet.getLong(5));
                mysqlStatement.setLong(8, resultSet.getLong(6));
                // Columns 7 to 10 are creation day, last paying day, last login and latest refund
                // time, each an empty string when missing.
                mysqlStatement.setString(9, resultSet.getString(7));
                mysqlStatement.setString(10, resultSet.getString(8));
                mysqlStatement.setString(11, resultSet.getString(9));
                mysqlStatement.setString(12, resultSet.getString(10));
                // Reads the tag column only when refund_country is exactly true; any other value
                // stores the literal nation.
                if (refund_country.equals("true")) {
                    mysqlStatement.setString(13, resultSet.getString(11));
                } else {
                    mysqlStatement.setString(13, "nation");
                }

                mysqlStatement.addBatch();
            }

            // The delete runs first because it was queued first, then every insert.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeutil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }
    }

    /**
     * Expects exactly day, statementId and timezone; a wrong count or a day for which
     * DateUtil.getDay returns null logs an error and does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("args.length less 3");
            return;
        }
        new OrderRefund().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
