/*
 * Computes the online-player count for each five-minute slot of a day and rewrites the all-level
 * rows of realtime_onlinenum_by_quantum for that day and timezone. The query gives each record a
 * slot number from 0 to 287. For each server, platform, channel and slot it keeps the onlinenum of
 * the latest record in that slot, using first_value ordered by logtime descending. It then sums
 * those values across servers, platforms and channels per slot. formatQuantum turns each slot
 * number into an "HH:mm" label before it is stored.
 */
package com.fennolor.bi.compute_timezone.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时分时在线人数的查询
 */
public class RealTimeOnlineNumByQuantum extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static void checkTimezone(final String timezone) {
        new BigDecimal(timezone);
    }
    /**
     * Two-character zero prefix used by formatPad; its length also fixes the output width.
     */
    private static final String Pad = "00";
    
    /**
     * Prepends "00" and keeps the last two characters, so 7 becomes "007" then "07", and 13
     * becomes "0013" then "13"; callers here pass hours below 24 and minutes below 60.
     */
    private String formatPad(final long time) {
        String num = Pad + time;
        num = num.substring(num.length() - Pad.length());
        return num;
    }
    
    // 5分钟时段序号转为 HH:mm
    private String formatQuantum(final long time) {
        // Slot index times 300 seconds; for slot 100 that is 30000 s, 30000/3600 = 8 and
        // 30000/60%60 = 20, giving "08:20".
        final long time1 = time * 5 * 60;
        return formatPad(time1 / 3600)+":"+formatPad(time1 / 60 % 60);
    }
    
    @Override
    public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    	checkTimezone(timezone);
    	final TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlInsertPstatement = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;
        
        try {
        	String loginTimeStr = "";
        	String conditionSql = "";
        	if(is_multi_timezone.equals("true")){
                String lastday = DateUtil.getFewDaysAgoString(day, -1);
                String nextday = DateUtil.getFewDaysAgoString(day, 1);
        		long minTimeStamp = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
        		long maxTimeStamp = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
        		// Seconds since the start of the day, plus the offset in hours times 3600, plus
        		// 150, floor-divided by 300, rounds to the nearest slot: 10:02:29 (36149 s) gives
        		// 36299/300 = 120 ("10:00"), while 10:02:30 gives 121 ("10:05").
        		loginTimeStr = " floor((eventtime- unix_timestamp('"+day+"','yyyy-MM-dd')+"+timezone+"*3600+150)/300) as quantum ";
        		conditionSql = " dt >= '"+lastday+"' and dt <= '"+nextday+"' and eventtime >= "+minTimeStamp+" and eventtime <= "+maxTimeStamp+" ";
        	}else{
        		loginTimeStr = " floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('"+day+"', 'yyyy-MM-dd') + 150)/300) as quantum ";
        		conditionSql = " dt = '"+day+"' ";
        	}
            bigDataStatement = getBigDataStatement(statementId);
            // Because of the +150 rounding, times from 23:57:30 onward reach slot 288 (86250 + 150
            // = 86400, /300 = 288); the quantum < 288 filter drops them, so at most 288 slots are
            // written.
            rs = bigDataStatement.executeQuery("select quantum,sum(onlinenum) from (select distinct serverid, platform, channel, quantum, onlinenum from (select serverid, platform, channel, quantum, first_value(onlinenum) over (partition by serverid, platform, channel, quantum order by logtime desc)as onlinenum from (select serverid, platform, channel, onlinenum, logtime, "+loginTimeStr+" from onlinenum where "+conditionSql+") a ) as a ) as a where a.quantum <288 group by quantum");
            // The three dimension columns are fixed '0' literals in the SQL, leaving only day,
            // slot label and count as parameters.
            mysqlInsertPstatement = getMysqlStatement("insert into realtime_onlinenum_by_quantum (day,timezone,quantum,serverid,channelid,platformid,onlinenum) values (?,"+timezone+",?,'0','0','0',?)");
            // Runs immediately, so a rerun replaces the day's all-level rows instead of
            // duplicating them.
            mysqlInsertPstatement.execute("delete from realtime_onlinenum_by_quantum where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            Timestamp dt2 = new Timestamp(DateUtil.getDay(day).getTime());
            while(rs.next()){
                final String quantum = formatQuantum(rs.getLong(1));
                // The sum is read as a long, matching the setLong used for the onlinenum column.
                Long onlinenum_amount = rs.getLong(2);
                
                mysqlInsertPstatement.setTimestamp(1, dt2);
                mysqlInsertPstatement.setString(2, quantum);
                mysqlInsertPstatement.setLong(3, onlinenum_amount);
                mysqlInsertPstatement.addBatch();
            }
            mysqlInsertPstatement.executeBatch();
            mysqlInsertPstatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlInsertPstatement, bigDataStatement, rs);
        }
    }
    
    /**
     * Does nothing unless given exactly three arguments and a day that DateUtil.getDay can parse.
     */
    public static void main(String[] args) throws Exception {
        if(args.length != 3) return;
        if(DateUtil.getDay(args[0]) == null) return;
        
        RealTimeOnlineNumByQuantum onlineNumByQuantum = new RealTimeOnlineNumByQuantum();
        onlineNumByQuantum.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
