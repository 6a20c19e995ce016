/*
 * Computes, for one day, how many cities are online on each server in each 5-minute slot, and
 * rewrites those rows in MySQL. selectAndInsertMysql builds a big-data query that gives each
 * citycount record a slot number. It keeps the highest city count per server, platform and channel
 * in that slot, then sums those highs per server and slot. formatQuantum and formatPad turn each
 * slot number into an HH:mm label. The rows are batched after a delete of the day's earlier
 * per-server rows, then committed.
 */
package com.fennolor.bi.computev2.cover.server;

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
 * 
 * @ClassName: RealTimeCityCountByQuantum
 * @Description: 5分钟的城市在线 
 *
 */
public class RealTimeCityCountByQuantum extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String Pad = "00";
    
    /**
     * Keeps the last two characters of the number prefixed by "00": 7 gives "007" and so "07", and
     * 12 gives "0012" and so "12".
     */
    private String formatPad(long seg){
    	String segS = Pad+seg;
    	int index = segS.length() - Pad.length()+1;
    	return segS.substring(index-1);
    }
    /**
     * Slot n starts 5n minutes after midnight: slot 27 is 135 minutes, hour 2 minute 15, labelled
     * "02:15", and slot 287, the last the query keeps, gives "23:55".
     */
    private String formatQuantum(long quantum){
    	quantum = quantum * 5;
    	long hour = quantum /60;
    	long minute = quantum % 60;
    	return formatPad(hour)+":"+formatPad(minute);
    }
    
	@Override
	public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigdataStatement = null;
		ResultSet bigdataResultSet = null;
		try{
			String dt = " dt = '"+day+"' ";
			String logtime = " unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')";
			String strdate = " 'yyyy-MM-dd' ";
			String week = " ";
			// With several timezones, time comes from eventtime, bounded by the local day's first
			// and last second and read from the partitions for the day before through the day
			// after. The timezone's hours, added as seconds, shift the slot arithmetic.
			if(is_multi_timezone.equals("true")){
				String last_day = DateUtil.getFewDaysAgoString(day, -1);
				String next_day = DateUtil.getFewDaysAgoString(day, 1);
				long start_time = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
				long end_time = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
				logtime = " eventtime";
				week = "+"+new BigDecimal(timezone.trim()).toPlainString()+"*3600";
				dt = " dt >= '" + last_day + "' and dt <= '" + next_day + "' and eventtime >= " + start_time + " and eventtime <= " + end_time + " ";
			}
			
			bigdataStatement = getBigDataStatement(statementId);
			// Slot = floor((time - midnight + shift + 150) / 300). The extra 150 seconds rounds to
			// the nearest 5-minute mark: 00:02:29 gives slot 0 and 00:02:30 gives slot 1. 23:57:30
			// reaches 288 and is dropped by the quantum < 288 filter.
			bigdataResultSet = bigdataStatement.executeQuery("select serverid,quantum,sum(onlinenum) from (" + 
					"select serverid,platform,channel,max(citycount) as onlinenum, floor(("+logtime+"- unix_timestamp('" + day + "',"+strdate+")"+week+"+150)/300) as quantum from citycount"+
					" where " + dt + " group by serverid,platform,channel,quantum) as a where a.quantum <288 group by serverid,quantum");
            mysqlStatement = getMysqlStatement("insert into realtime_citycount_by_quantum (day,quantum,serverid,channelid,platformid,citycount) values (?,?,?,'0','0',?)");
        	// Clears the day's earlier per-server rows, leaving server '0' rows alone, so a rerun
        	// replaces rather than duplicates them.
        	mysqlStatement.addBatch("delete from realtime_citycount_by_quantum where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0'");
        	Timestamp cityCountDate = new Timestamp(DateUtil.getDay(day).getTime());
            while(bigdataResultSet.next()){
            	String serverid = bigdataResultSet.getString(1);
            	String quantum = formatQuantum(bigdataResultSet.getLong(2));
            	Long citycount = bigdataResultSet.getLong(3);
            	mysqlStatement.setTimestamp(1,cityCountDate);
            	mysqlStatement.setString(2,quantum);
            	mysqlStatement.setString(3,serverid);
            	mysqlStatement.setLong(4,citycount);
            	mysqlStatement.addBatch();
            }

            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally{
			closeAllConnection(mysqlStatement,bigdataStatement,bigdataResultSet);
		}
	}
	
	public static void main(String[] args) throws Exception {
        // Does nothing unless exactly three arguments are given and DateUtil.getDay returns a date
        // for the first.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
    		new RealTimeCityCountByQuantum().selectAndInsertMysql(args[0],args[1],args[2]);
        }
	}

}
