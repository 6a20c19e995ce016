/*
 * Computes each channel's online count per 5-minute slot for one day and time zone. The count is
 * the peak reading of each server in the slot, summed over servers. The query numbers the slots,
 * and formatQuantum turns a slot number into an hours:minutes label through formatPad. The
 * labelled rows replace the day's per-channel rows in realtime_onlinenum_by_quantum in one batch
 * that is then committed, with all JDBC resources closed in finally.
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

/**
 * 实时
 * channel & 时区 & 5分钟在线峰值
 *
 */
public class RealTimeOnlineNumByQuantum extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_onlinenum_by_quantum";

    /**
     * Prefixes the Pads entry at index leftTime to the number, so leftTime must be a valid index
     * into Pads or an ArrayIndexOutOfBoundsException ends the run.
     */
    private String formatPad(long leftTime){
        return Pads[(int)leftTime]+leftTime;
    }

    /**
     * Slot 150 gives 750 minutes, so hours 12 and minutes 30, joined as formatPad(12), a colon and
     * formatPad(30); slots below 288 keep hours at most 23.
     */
    private String formatQuantum(long quantum) {
        long leftTime = quantum*5l;// 每个quantum为5分钟
        long hours = leftTime/60;
        long minutes = leftTime%60;

        return formatPad(hours)+":"+formatPad(minutes);
    }

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        timeZone = new BigDecimal(timeZone.trim()).toPlainString();
        TimeUtil timer = new TimeUtil();

        PreparedStatement psmtInsert = null;
        PreparedStatement psmtQuery = null;
        ResultSet resultSet = null;

        String start = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
        String end = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");

        long start_time = TimeUtil.strToTimestamp(day+" 00:00:00", timeZone);
        long end_time = TimeUtil.strToTimestamp(day+" 23:59:59", timeZone);

        try{
            StringBuilder sb = new StringBuilder();
            sb.append("select channelid,quantum,sum(num) from ( ");
            sb.append("select serverid,channelid,max(num) as num,");
            // Adding 150, half of a 300-second slot, before flooring rounds to the nearest slot.
            // An offset of 1049 seconds from the computed day start falls in slot 3, and one of
            // 1050 falls in slot 4.
            sb.append("floor((eventtime- unix_timestamp('"+day+"')-28800+"+timeZone +"*3600+150)/300) as quantum ");
            sb.append("from realtime_onlinenum where logday >= "+start+" and logday <= "+end+" ");
            sb.append("and eventtime >= "+start_time+" and eventtime <= "+end_time+" ");
            // quantum < 288 drops offsets that round into a 289th slot, which covers the last 150
            // seconds of the day. Taking max per server first and then the outer sum counts a
            // server that reports several times in a slot only once.
            sb.append("group by serverid,channelid,quantum) as a where a.quantum < 288 group by channelid,quantum");

            String sql = sb.toString();
            psmtQuery = super.getMysqlReadStatement(sql);

            resultSet = psmtQuery.executeQuery();

            //day,timezone,quantum,serverid,channelid,platformid,onlinenum

            String insertSQL = new StringBuilder("insert into ").append(TABLE)
                    .append(" (day,timezone,quantum,serverid,channelid,platformid,onlinenum) " +
                            "values (?,").append(timeZone)
                    .append(",?,'0',?,'0',?)")
                    .toString();

            psmtInsert = super.getMysqlStatement(insertSQL);

            // 删除
            String delete = "delete from "+TABLE+" where day = '"+day+"' and timezone = "+timeZone+" and " +
                    "serverid = '0' and platformid = '0' " +
                    "and channelid != '0' ";
            // Queued before the inserts so rerunning the day replaces its per-channel slots
            // instead of duplicating them.
            psmtInsert.addBatch(delete);

            Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while(resultSet.next()){
                String channelId = resultSet.getString(1);
                String time = formatQuantum(resultSet.getLong(2));
                // getLong returns 0 when the summed value is SQL NULL.
                Long num = resultSet.getLong(3);

                psmtInsert.setTimestamp(1, dayTimestamp);
                psmtInsert.setString(2,time);
                psmtInsert.setString(3,channelId);
                psmtInsert.setLong(4,num);
                psmtInsert.addBatch();
            }

            // Runs the delete and inserts in queue order; commit happens only after all succeed.
            psmtInsert.executeBatch();
            psmtInsert.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());

        }finally{
            super.closeAllConnection(psmtQuery, psmtInsert, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments and a day getDay can parse; otherwise returns at once.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }

        RealTimeOnlineNumByQuantum realTimeOnlineNumByQuantum = new RealTimeOnlineNumByQuantum();
        realTimeOnlineNumByQuantum.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
