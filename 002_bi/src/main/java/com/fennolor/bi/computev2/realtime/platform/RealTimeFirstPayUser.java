/*
 * Counts, per platform, the users who paid in realtime_addcash on the given day and have no
 * payuser row with a createday from mOpenDate up to the day before in this timezone. These
 * first-pay counts are written to realtime_first_pay_user with serverid and channelid '0'. Each
 * user is counted under one platform, the first in their platforms ordered by the time column. The
 * day's rows are deleted and rewritten in one committed batch.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeFirstPayUser extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_first_pay_user";

    @Override
    public void selectAndInsertMysql(String day,  String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ipstm = null;
        PreparedStatement dpstm = null;
        ResultSet rs = null;

        try {

            String timeColumnName;
            String timeCondition;
            // eventtime orders each user's platforms in multi-timezone mode, where the day is cut
            // by eventtime bounds within a logday window from the day before to the day after.
            // logtime is used when a single logday selects the rows.
            if (is_multi_timezone.equals("true")) {
                String yesterDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String tomorrowday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long start_time = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long end_time = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timeColumnName = " eventtime ";
                timeCondition = " logday >=" + yesterDay + " and logday <=" + tomorrowday + " and eventtime >=" + start_time + " and eventtime <=" + end_time + " ";

            } else {
                String dayString = day.replaceAll("-", "");
                timeColumnName = " logtime ";
                timeCondition = " logday = " + dayString + " ";
            }

            // substring_index keeps the first entry of the ordered list, e.g. a list 2,5 yields 2.
            // The left join with b.userid is null drops every user who already has a payuser row
            // created before this day.
            dpstm = getMysqlReadStatement("select a.platform, count(distinct a.userid) from  (select substring_index(group_concat(distinct platform order by "+timeColumnName+"),',',1) as platform, userid from realtime_addcash where "+timeCondition+" group by userid) a " +
                    "left join payuser b on a.userid = b.userid and b.createday >='" + mOpenDate +"' and b.createday < '" + day +"' and b.timezone = " + timezone +" where b.userid is null group by a.platform");

            rs = dpstm.executeQuery();
            ipstm = getMysqlStatement("insert into " + TABLE + " (day, timezone ,serverid, channelid, platformid, first_pay_user) values (?,"+timezone+",'0','0',?,?)");
            // Only rows with a non-zero platformid for the day and timezone are replaced.
            ipstm.execute("delete from " + TABLE + " where day = '" + day + "' and timezone = "+ timezone +" and serverid = '0' and channelid = '0' and platformid != '0'");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            // One batch row is added per platform returned, each dated with the run day at
            // midnight.
            while (rs.next()) {
                ipstm.setTimestamp(1,ts);
                ipstm.setString(2,rs.getString(1));
                ipstm.setInt(3,rs.getInt(2));
                ipstm.addBatch();
            }
            ipstm.executeBatch();
            ipstm.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Both statements and the result set are closed even if the query or the batch fails.
            closeAllConnection(dpstm, ipstm, rs);
        }
    }

    public static void main(String[] args)  throws Exception {
        if(args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeFirstPayUser tool = new RealTimeFirstPayUser();
        tool.selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
