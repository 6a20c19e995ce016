/*
 * Builds one day's online-count curve in 5-minute slots for a given UTC offset. Each server and
 * channel contributes its peak num per slot, and the peaks are summed across servers and channels.
 * Each slot is stored under a time label in the all-zero server, channel and platform rows of
 * realtime_onlinenum_by_quantum. formatQuantum and formatPad turn a slot number into that label,
 * and one batch deletes the old rows, inserts the new ones and is committed.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*5分钟的在线人数*/
public class RealTimeOnlineNumByQuantum extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_onlinenum_by_quantum";

    /**
     * Prepends the Pads entry indexed by the value itself, so time must be a valid Pads index. For
     * quanta in 0–287 the hour and minute parts stay below 24 and 60.
     */
    private String formatPad(long time) {
        return Pads[(int)time] + time;
    }

    /**
     * A quantum counts 5-minute steps from local midnight: quantum 13 is 65 minutes, so hour part
     * 1 and minute part 5 are padded and joined with ":".
     */
    private String formatQuantum(long quantum) {
        long sumTime = quantum*5;
        return formatPad(sumTime / 60) + ":" +formatPad(sumTime % 60);
    }

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertPreparedStatement = null;
        PreparedStatement readPeriodActiveStmt = null;
        ResultSet result = null;

        String beforeDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String afterDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        String sinceTimestamp = day+" 00:00:00";
        String untilTimestamp = day+" 23:59:59";
        long start = TimeUtil.strToTimestamp(sinceTimestamp, timezone);
        long end = TimeUtil.strToTimestamp(untilTimestamp, timezone);
        timezone = new BigDecimal(timezone.trim()).toPlainString();

        try {
            StringBuilder sql = new StringBuilder();

            sql.append("select quantum,sum(num) from ( ");
            // The slot is the event's offset from unix_timestamp(day), minus 28800 s, plus
            // timezone*3600, plus 150 s, divided by 300 and floored. Adding half a slot rounds to
            // the nearest 5-minute mark: 460 s past local midnight gives floor(610/300) = 2, the
            // 00:10 slot. max(num) makes several samples in one slot count once per server and
            // channel.
            sql.append("select serverid,channelid,max(num) as num,floor((eventtime- unix_timestamp('"+day+"')-28800+"+timezone+"*3600+150)/300) as quantum ");
            sql.append("from realtime_onlinenum where logday >= "+beforeDay+" and logday <= "+afterDay+" ");
            sql.append("and eventtime >= "+start+" and eventtime <= "+end+" ");
            // 288 slots cover 24 hours. Rounding sends events from 23:57:30 local onward to slot
            // 288, which this filter drops rather than label 24:00.
            sql.append("group by serverid,channelid,quantum) as a where a.quantum < 288 group by quantum");

            readPeriodActiveStmt = getMysqlReadStatement(sql.toString());
            result = readPeriodActiveStmt.executeQuery();
            sql = new StringBuilder();
            sql.append("insert into "+TABLE+" (day,timezone,quantum,serverid,channelid,platformid,onlinenum) ");
            // Server, channel and platform are literals here, so only three placeholders remain:
            // day, label and count.
            sql.append("values (?,"+timezone+",?,'0','0','0',?)");
            insertPreparedStatement = getMysqlStatement(sql.toString());
            //先删除全区全渠道的统计数据，再重新写入
            sql = new StringBuilder();
            sql.append("delete from "+TABLE+" where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            insertPreparedStatement.addBatch(sql.toString());

            Timestamp sqlDateDay = new Timestamp(DateUtil.getDay(day).getTime());
            while (result.next()) {
                String time = formatQuantum(result.getLong(1));
                Long onlineNum = result.getLong(2);
                insertPreparedStatement.setTimestamp(1, sqlDateDay);
                insertPreparedStatement.setString(2, time);
                insertPreparedStatement.setLong(3, onlineNum);
                insertPreparedStatement.addBatch();
            }

            insertPreparedStatement.executeBatch();
            insertPreparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(readPeriodActiveStmt, insertPreparedStatement, result);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3){
            if (null == DateUtil.getDay(args[0])){
                return;
            }

            RealTimeOnlineNumByQuantum realTimeOnlineNumByQuantum = new RealTimeOnlineNumByQuantum();
            realTimeOnlineNumByQuantum.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
