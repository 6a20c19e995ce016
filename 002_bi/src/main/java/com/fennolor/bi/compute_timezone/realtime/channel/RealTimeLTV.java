/*
 * Records, per channel and registration day, how much was recharged on one local day, and rewrites
 * those rows in realtime_ltv. The first query groups today's recharges by each payer's earliest
 * createday in a window of earlier days. The second query handles payers with no totalusercreate
 * row before the day and files them under today's date. Both result sets are read before any
 * insert is queued. Their rows follow a delete of the day's non-zero channel rows in one batch,
 * which is committed together. main needs three arguments and a parseable day.
 */
package com.fennolor.bi.compute_timezone.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//实时LTV
public class RealTimeLTV extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE="realtime_ltv";
    @Override
    public void selectAndInsertMysql(String day,String statementid,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid, timezone);
        // A non-numeric offset fails here with NumberFormatException before any SQL string is
        // built.
        timezone = new BigDecimal(timezone).toPlainString();
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement selectPS=null,insertPS = null;
        PreparedStatement selectPS2=null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        String Logday1=  DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
        String Logday2 = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        long beginTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
        // createDay and startDate bound the cohort window as the -29 and -1 offsets from day; the
        // same -1 offset gives the lower logday bound, so createDay is the earlier end.
        String startDate = DateUtil.getFewDaysAgoString(day,-1);
        String createDay = DateUtil.getFewDaysAgoString(day,-29);
        try {
            // The inner query takes each user's earliest createday per channel, so a user listed
            // under two channels adds their recharges to both. The join keeps only today's
            // recharges, which are then summed per createday and channel.
            String selectSql = "select createday, channel, sum(cashadd) from"+
                    " realtime_addcash a join (select min(createday) createday, "
                    + "channel, userid from "+"totalusercreate"
                    + " where createday>='"+createDay+"' and createday<='"
                    + startDate +"' "+ "and timezone = "+timezone+" and channel != '0' group by channel, "
                    + "userid)b on a.userid = b.userid where a.logday >= "+Logday1+" and a.logday <= "+Logday2+" and"
                    + " a.eventtime >= "+beginTime+" and a.eventtime <= "+endTime
                    + " group by createday, channel order by createday, channel";

            // Recharging users are given their first channel by logtime; users with no
            // totalusercreate row before day for this offset count as new today, and their totals
            // are summed per channel, excluding channel '0'.
            String selectSql2 = "select channelid, sum(totalcash) from (select"
                    + " substring_index(group_concat(distinct channelid order by logtime),',',1) as channelid,"
                    + " userid, sum(cashadd) as totalcash from realtime_addcash where logday >= "+Logday1+" and logday <= "+Logday2+" and "
                    + "eventtime >= "+beginTime+" and eventtime <= "+endTime+" "
                    + "group by userid)a left join totalusercreate b on a.userid = b.userid and b.createday < '"
                    + day + "' "+ "and b.timezone = "+timezone+" where b.userid is null and a.channelid != '0' group by channelid";

            selectPS = getMysqlReadStatement(selectSql);
            rs = selectPS.executeQuery();
            // Both result sets stay open together until finally closes them, along with both
            // select statements.
            selectPS2 = getMysqlReadStatement(selectSql2);
            rs1 = selectPS2.executeQuery();
            String insertsql = "insert into "+ TABLE + " "
                    + "(day,timezone, serverid,channelid,platformid,createday,total_cash)"
                    + " values (?,"+timezone+",?,?,?,?,?)";
            insertPS = getMysqlStatement(insertsql);
            String deletesql = "delete from " + TABLE
                    + " where day = '" + day
                     +"' and timezone = "+timezone+" and serverid = '0' and platformid = '0' and channelid != '0' ";
            insertPS.addBatch(deletesql);
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                insertPS.setTimestamp(1,ts);
                // serverid and platformid are bound as "0", matching the scope of the delete
                // above.
                insertPS.setString(2, "0");
                insertPS.setString(3,rs.getString(2));
                insertPS.setString(4, "0");
                // The cohort's createday text goes into the createday column.
                insertPS.setString(5, rs.getString(1));
                insertPS.setInt(6,rs.getInt(3));
                insertPS.addBatch();
            }
            while (rs1.next()) {
                insertPS.setTimestamp(1,ts);
                insertPS.setString(2, "0");
                insertPS.setString(3,rs1.getString(1));
                insertPS.setString(4, "0");
                // New users of the day have no earlier createday, so day itself is stored as their
                // createday.
                insertPS.setString(5, day);
                // The summed cash is read with getInt before it is stored.
                insertPS.setInt(6,rs1.getInt(2));
                insertPS.addBatch();
            }
            insertPS.executeBatch();
            insertPS.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(selectPS,selectPS2,insertPS,rs,rs1);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        String day = args[0];
        String statementid = args[1];
        String timezone =args[2];
        new RealTimeLTV().selectAndInsertMysql(day, statementid, timezone);
    }
}
