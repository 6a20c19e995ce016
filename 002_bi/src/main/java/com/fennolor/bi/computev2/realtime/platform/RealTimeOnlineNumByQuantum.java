/*
 * Builds per-platform online counts in 5-minute slots for one day and timezone and writes them to
 * realtime_onlinenum_by_quantum. selectAndInsertMysql first chooses a row filter and a slot
 * expression: the multi-timezone case uses eventtime, and the other case uses logtime. One read
 * query then keeps a single num per server, channel, platform and slot, and sums those per
 * platform and slot. The existing platform-level rows for the day and timezone are deleted, and
 * the new rows are batch-inserted with getTime turning each slot index into HH:mm.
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

public class RealTimeOnlineNumByQuantum extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_onlinenum_by_quantum";

    /**
     * Pads is indexed by the value itself, so number must stay within its bounds; getTime only
     * passes hours 0..23 and minutes 0..55.
     */
    private String formatPad(long number){
        return Pads[(int) number]+number;
    }

    // each quantum is 5 minutes; returns HH:mm
    private String getTime(long quantum){
        // Example: slot 145 gives 725 minutes, so the result is formatPad(12) + ":" +
        // formatPad(5).
        long t = quantum *5;
        return formatPad(t/60)+":"+formatPad(t%60);
    }

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timetools = new TimeUtil();
        PreparedStatement ps = null;
        PreparedStatement sel = null;
        ResultSet rs = null;
        try {
            String quantum = "";
            String sql = "";
            String[] selParams;
            if (is_multi_timezone.equals("true")) {
                // The logday range also takes in the neighbouring days, so rows whose logday
                // differs from the local date are still read; the eventtime bounds then keep only
                // 00:00:00 to 23:59:59 of day in timezone.
                String beforeday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String afterday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long time_s = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long time_e = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // The two placeholders are day and timezone; minus 28800 seconds (8 hours) plus
                // timezone hours gives the offset from midnight, and the +150 centres each slot on
                // its mark: an offset of 149 gives floor(299/300)=0 ("00:00"), and 150 gives 1
                // ("00:05").
                quantum = " floor((eventtime- unix_timestamp(?)-28800+?*3600+150)/300) as quantum ";
                sql = " logday >=" + beforeday + " and logday <=" + afterday + " and eventtime >=" + time_s + " and eventtime <=" + time_e + " ";
                selParams = new String[]{day, timezone};
            } else {
                String date = day.replaceAll("-", "");
                long today = DateUtil.getDay(day).getTime() / 1000 - 150; //当天0点转换为unix_timestamp，并且提前2.5分钟
                // This gives the same centred slots as the other branch: slot k covers logtime
                // from k*300-150 up to k*300+150 seconds after midnight.
                quantum = " floor((unix_timestamp(logtime)- " + today + ")/300) as quantum ";
                sql = " logday = ? ";
                selParams = new String[]{date};
            }
            // The inner grouping takes the first entry of the num list ordered by logtime, so each
            // server/channel/platform adds one reading per slot. quantum < 288 drops readings from
            // 23:57:30 on, which would round to the next day's 00:00.
            sel = getMysqlReadStatement(
                    "select platform, quantum, sum(num) from (select serverid, platform, channelid, quantum, substring_index(group_concat(distinct num order by logtime),',',1) as num from (select serverid, platform, channelid, num, logtime, "
                    + quantum + " from realtime_onlinenum where " + sql + ")a group by serverid, channelid, platform, quantum)a where a.quantum <288 group by platform, quantum"
            );
            // Binding in array order matches the SQL because in each branch only one of the slot
            // expression and the filter holds placeholders.
            for (int i = 0; i < selParams.length; i++) {
                sel.setString(i + 1, selParams[i]);
            }
            rs = sel.executeQuery();
            ps = getMysqlStatement("insert into realtime_onlinenum_by_quantum (day,timezone,quantum,serverid,channelid,platformid,onlinenum) values (?,?,?,'0','0',?,?)");
            // The delete runs on the insert statement's connection, so the commit after the batch
            // covers it too. Rerunning a day and timezone replaces its platform rows and does not
            // add a second set.
            try (PreparedStatement del = ps.getConnection().prepareStatement("delete from realtime_onlinenum_by_quantum where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid != '0'")) {
                del.setString(1, day);
                del.setString(2, timezone);
                del.executeUpdate();
            }
            Timestamp mdate = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                String platformid = rs.getString(1);
                String time = getTime(rs.getLong(2));
                Long onlinenum = rs.getLong(3);
                ps.setTimestamp(1, mdate);
                ps.setString(2, timezone);
                ps.setString(3, time);
                ps.setString(4, platformid);
                ps.setLong(5,onlinenum);
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timetools.getTimeAndReset());
        } finally {
            closeAllConnection(sel, ps, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly day, statementId and timezone, and only when DateUtil.getDay
        // returns a date for day; otherwise it returns silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        RealTimeOnlineNumByQuantum run = new RealTimeOnlineNumByQuantum();
        run.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
