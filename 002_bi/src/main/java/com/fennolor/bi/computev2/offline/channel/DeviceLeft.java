/*
 * Writes retained device counts per tag value and channel for one run day and timezone, across
 * many creation-day offsets in one pass. The old rows for the run day are deleted first. For each
 * offset the code derives a creation day, queries devices created then that were also active on
 * the run day, and adds one insert per result row to a single batch. Everything is sent and
 * committed together at the end, with each row carrying both the run day and its creation day.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 渠道留存详情
 */
public class DeviceLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Holds 75 offsets: every day from 1 to 59, then 89 to 359 in steps of 30, then 419 to 719 in
     * steps of 60. Offset 29, for example, pairs the same creation and run days as
     * DeviceMonthLeft.
     */
    private final static int[] days = new int[] {1,2,3,4,5,6,7,8,9,10,
        11,12,13,14,15,16,17,18,19,20,
        21,22,23,24,25,26,27,28,29,30,
        31,32,33,34,35,36,37,38,39,40,
        41,42,43,44,45,46,47,48,49,50,
        51,52,53,54,55,56,57,58,59,
        89,119,149,179,209,239,269,299,329,359,
        419,479,539,599,659,719};


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,  statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement indata = null;
        Statement stmt = null;
        ResultSet rs = null;
        // Parsed up front, so a non-numeric timezone fails before any connection is obtained.
        int tz = Integer.parseInt(timezone);
        String currentDay = DateUtil.getFewDaysAgoString(day, 0);
        try {
			stmt = getBigDataStatement(statementId);
            StringBuilder sqLbuilder = new StringBuilder();
            sqLbuilder.append("insert into device_left(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?,?,?)");

            // 获取mysql连接的statement
            indata = getMysqlStatement(sqLbuilder.toString());
            // 先删除老数据
            indata.execute("delete from device_left where logdate = '" + currentDay + "' and timezone = " + tz + " and serverid='0' and channelid!='0' and platformid='0'");
            // The delete above is executed immediately and is keyed by logdate = currentDay, so a
            // rerun clears this day's channel rows before any offset is processed.
            for (int i = 0; i < days.length; i++) {
                int date = -days[i];
                String targetDay = DateUtil.getFewDaysAgoString(day, date);
                // Offsets whose creation day falls before the open date are skipped instead of
                // ending the run, so early run days write only the offsets that already exist.
                if (!DateUtil.isOpenedDate(targetDay)) {
                    continue;
                }
                StringBuilder sqlMoudle= new StringBuilder();
                // Groups by tagvalue and channel. The not-null filter after the left join keeps
                // only devices found in dayuseractive on currentDay, so the count is retained
                // devices, not created ones.
                sqlMoudle.append("select a.tagvalue, a.channel,count(distinct a.deviceid) from  (select distinct tagvalue, channel,deviceid from totalmaccreate where dt = '").append(targetDay).append("'");
                sqlMoudle.append(" and timezone = ").append(tz);
                sqlMoudle.append(" and platform = 0 and serverid = 0 and channel != '0')a  left join (select distinct deviceid from dayuseractive where dt = '").append(currentDay).append("'");
                sqlMoudle.append(" and timezone = ").append(tz).append(")b on a.deviceid = b.deviceid where b.deviceid is not null group by a.tagvalue, a.channel");
                rs = stmt.executeQuery(sqlMoudle.toString());
                while(rs.next()){
                    // logdate gets the raw day argument while createdate gets targetDay, so for
                    // offset 1 each row pairs the run day with the day before it.
                    indata.setString(1, day);
                    indata.setInt(2, Integer.parseInt(timezone));
                    indata.setString(3, rs.getString(1));
                    // serverid and platformid are written as '0', matching the filters of both the
                    // query and the delete.
                    indata.setString(4, "0");
                    indata.setString(5, rs.getString(2));
                    indata.setString(6, "0");
                    indata.setString(7, targetDay);
                    indata.setInt(8, rs.getInt(3));
                    indata.addBatch();
                }
            }
            // Rows from all offsets go out in one executeBatch and one commit after the loop.
            indata.executeBatch();
            indata.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(indata, stmt, rs);
        }
    }

    /**
     * Runs only with exactly three arguments (day, statementId, timezone) and a day that
     * DateUtil.getDay accepts; otherwise it returns silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 ||  DateUtil.getDay(args[0]) == null) {
            return;
        }
        new DeviceLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
