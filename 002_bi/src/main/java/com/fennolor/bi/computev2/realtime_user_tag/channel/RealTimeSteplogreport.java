/*
 * Counts, per first-seen channel and IP country, the devices that appear in realtime_steplogreport
 * on the given day and have no earlier record in totalsteplogreport for the timezone. The counts
 * are written to realtime_user_active_num_tag. selectAndInsertMysql builds an optional exclusion
 * join and a login-time filter, runs one read query, deletes the day's channel-level rows, then
 * batch-inserts one row per result and commits. main runs it from three command-line arguments.
 */
package com.fennolor.bi.computev2.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeSteplogreport extends SQLBase {

    private static final Logger logger = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_active_num_tag";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone)
            throws Exception {

        logger.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil time = new TimeUtil();

        PreparedStatement systmt = null;
        PreparedStatement stmt1 = null;
        ResultSet rs1 = null;
        // addStr and whereStr stay empty unless adid_deviceid_num is set, so the device exclusion
        // is optional.
        String addStr="";
        String whereStr="";
        try{
            // When enabled, devices listed in remove_deviceid with devicetype 1 and a day on or
            // after mOpenDate are joined in and then dropped by requiring c.deviceid to be null.
            if((adid_deviceid_num!=null))
            {
                addStr = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '" + mOpenDate + "' and c.devicetype = 1 ";
                whereStr = " and c.deviceid is null ";
            }

            String loginTimeCondition = "";
            String loginDay = null;
            // Multi-timezone mode scans logdays from day-1 to day+1 and narrows them by eventtime
            // to the timezone's 00:00:00 to 23:59:59 window, with every value inlined.
            if(is_multi_timezone.equals("true")) {
                String logdayrangestart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String logdayrangend = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long daystart = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long dayend = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                loginTimeCondition = " logday >=" + logdayrangestart + " and logday <=" + logdayrangend + " and eventtime >="+daystart + " and eventtime <=" + dayend + " ";
            }else {
                // In single-timezone mode only time_zone "20" binds logday through a placeholder;
                // any other value falls back to the same window-plus-eventtime filter as the
                // multi-timezone branch.
                if(time_zone.equals("20")) {
                    loginDay = day.replaceAll("-", "");
                    loginTimeCondition = " logday = ? ";
                }else {
                    String logdayrangestart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                    String logdayrangend = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                    long daystart = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                    long dayend = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                    loginTimeCondition = " logday >=" + logdayrangestart + " and logday <=" + logdayrangend + " and eventtime >="+daystart + " and eventtime <=" + dayend + " ";
                }
            }
            // For each device, group_concat ordered by eventtime and cut at the first comma gives
            // its earliest channel and client IP; the IP is matched to ipcountry through
            // realtime_iparea, so devices with an unmatched IP drop out. The left join to
            // totalsteplogreport with createday before day keeps only devices with no earlier
            // record.
            String totalSql = "select a.channelid, count(distinct a.deviceid), ipcountry from (select channelid, deviceid, ipcountry from (select substring_index(group_concat(distinct channelid order by eventtime),',',1) as channelid, substring_index(group_concat(distinct clientip order by eventtime),',',1) as clientip, deviceid from realtime_steplogreport where " + loginTimeCondition + " group by deviceid) a inner join realtime_iparea b on a.clientip = b.ip)a left join totalsteplogreport b on a.deviceid = b.deviceid and b.createday < ? and b.timezone = ? " + addStr + " where b.deviceid is null "+whereStr+"  group by a.channelid, ipcountry";

            stmt1 = getMysqlReadStatement(totalSql);
            // Placeholders in text order are the logday (only when loginDay is set), then the
            // createday bound and the timezone, so the index shifts by one between the two modes.
            int paramIndex = 1;
            if (loginDay != null) {
                stmt1.setString(paramIndex++, loginDay);
            }
            stmt1.setString(paramIndex++, day);
            stmt1.setString(paramIndex, timezone);
            rs1 = stmt1.executeQuery();

            systmt = getMysqlStatement("insert into"+ " "+ TABLE +" "+ "(day, timezone, serverid, channelid, platformid, activenum, livenum, tagvalue)"+" values "+"(?,?,'0',?,'0',?,?,?)");
            // Clears this timezone's channel-level rows for the day so a rerun replaces them; it
            // shares the insert statement's connection.
            PreparedStatement deleteStmt = systmt.getConnection().prepareStatement("delete from "+ TABLE +" where day = ? and timezone = ? and serverid = '0' and platformid = '0' and channelid != '0' ");
            try {
                deleteStmt.setString(1, day);
                deleteStmt.setString(2, timezone);
                deleteStmt.execute();
            } finally {
                deleteStmt.close();
            }

            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

            while (rs1.next()) {
                // Result columns are 1 channel, 2 new-device count and 3 country, which is stored
                // as tagvalue; livenum is written as 0 for every row.
                systmt.setTimestamp(1, ts);
                systmt.setString(2, timezone);
                systmt.setInt(3, rs1.getInt(1));
                systmt.setInt(4, rs1.getInt(2));
                systmt.setInt(5, 0);
                systmt.setString(6, rs1.getString(3));
                systmt.addBatch();
            }
            // All rows go in one batch, committed once.
            systmt.executeBatch();
            systmt.getConnection().commit();

            logger.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(stmt1, systmt, rs1);
        }
    }

    /**
     * Runs the job only with exactly three arguments and a first argument for which
     * DateUtil.getDay returns a non-null date; otherwise it returns quietly.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            return;
        }
        if (DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeSteplogreport().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
