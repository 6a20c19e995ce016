/*
 * Lists every user who paid on a given day, whatever the pay channel, together with the user's
 * registration day, attribution dimensions, channel, tracker name and server. It copies these rows
 * from the big-data store into ad_adv_totalpayuser_tracker. selectAndInsertMysql builds the query
 * from the inherited window fields, queues a delete of the day's rows ahead of batched inserts,
 * and commits once.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvTotalPayUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String hiveid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, hiveid, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        Statement ps3 = null;
        ResultSet resultSet2 = null;
        try {

            String timetmp = "";
            // With is_multi_timezone "true", addcash is scanned over the neighbouring dt dates and
            // cut to eventtime within day's local start and end. Otherwise only dt = day is read.
            if (is_multi_timezone.equals("true")) {
                String firstDate = DateUtil.getFewDaysAgoString(day, -1);
                String secondDate = DateUtil.getFewDaysAgoString(day, 1);

                long A = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long B = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                timetmp = " a.dt >= '" + firstDate + "' and a.dt <= '" + secondDate + "' and a.eventtime >= " + A + " and a.eventtime <= " + B + " ";
            } else {
                timetmp = " a.dt = '" + day + "' ";
            }

            StringBuilder dat = new StringBuilder();
            // No thirdpay_channel filter applies, so all payments count. distinct collapses a
            // user's several payments into one row per create row. A missing channel becomes '9'
            // and a missing tracker name becomes an empty string.
            dat.append("select distinct '")
                    .append(day)
                    .append("' as paydate,")
                    .append(" b.dt, b.platform, country, tracker, appid, siteid, placement, ")
                    .append("ifnull(b.channel, '9'), ifnull(b.trackername, ''), b.serverid, b.userid from addcash a join ad_adv_totalusercreate b on a.userid = b.userid where ")
                    .append(timetmp)
                    .append(" and b.dt >= '").append(mOpenDate).append("'")
                    .append(" and b.dt <= '").append(day).append("' and b.timezone = ").append(timezone);



            ps3 = getBigDataStatement(hiveid);
            resultSet2 = ps3.executeQuery(dat.toString());
            // Thirteen columns, with timezone spliced in third and twelve placeholders bound per
            // row. insert ignore drops rows that hit an existing key.
            ps = getMysqlStatement("insert ignore into ad_adv_totalpayuser_tracker values (?,?," + timezone + ",?,?,?,?,?,?,?,?,?,?)");
            // Queued first in the batch, so a rerun replaces that day and timezone rather than
            // adding to it.
            ps.addBatch("delete from ad_adv_totalpayuser_tracker where logdate = '" + day + "' and timezone = " + timezone);
            while (resultSet2.next()) {
                ps.setString(1, resultSet2.getString(1));    //0.充值日期，yyyyMMdd
                ps.setString(2, resultSet2.getString(2));    //1.注册日期，yyyyMMdd
                ps.setString(3, resultSet2.getString(3)); //3.Platform
                ps.setString(4, resultSet2.getString(4)); //4.Country

                ps.setString(5, resultSet2.getString(5));       //5.tracker
                ps.setString(6, resultSet2.getString(6));              //6.appid
                ps.setString(7, resultSet2.getString(7));              //7.siteid
                ps.setString(8, resultSet2.getString(8));        //8.placement

                ps.setString(9, resultSet2.getString(9));       //9.Channel
                ps.setString(10, resultSet2.getString(10));       //10.Channel Name
                // getInt returns 0 when serverid is SQL NULL, so such rows are stored with server
                // 0.
                ps.setInt(11, resultSet2.getInt(11));         //11.ServerId
                ps.setString(12, resultSet2.getString(12));            //12.userid

                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(ps, ps3, resultSet2);
        }
    }

    public static void main(String[] args) throws Exception {
        // Skips the run unless there are exactly three arguments and a readable day.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new AdvTotalPayUser().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
