/*
 * Counts cities per server for each 5-minute quantum of one day and inserts the counts into
 * realtime_citycount_by_quantum. The read query numbers each realtime_citycount row by quantum,
 * keeps the maximum citycount per server, channel and quantum, then sums the channels per server.
 * getQuantumById renders each quantum as HH:mm before the rows are batch-inserted and committed.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCityCountByQuantum extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_citycount_by_quantum";

	/**
	 * src is used as an index into Pads, so it must be non-negative and within that array's
	 * length.
	 */
	private static String formatPad(long src) {
		return Pads[(int)src] + "" + src;
	}
	
	// 将5分钟粒度的quantum序号转换为 HH:mm
	private String getQuantumById(long id) {
		// id is a 5-minute slot index; id 13 gives 65 minutes, shown as 01:05.
		long figure = id * 5;
		long hour = figure / 60;
		long minute = figure % 60;
		
		return formatPad(hour) + ":" + formatPad(minute);
	}


	@Override
	public void selectAndInsertMysql(String today, String id, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}", today, id);

		TimeUtil time = new TimeUtil();

		PreparedStatement statement2 = null, statement1 = null;
		ResultSet result = null;
		
		String quantum = "";
		String tempCondition = "";
		
        try {
            // 创建统计城市数量的quantum分类
            if(is_multi_timezone.equals("true")){
				String tempday1 = DateUtil.getFewDaysAgoString(today, -1).replaceAll("-", "");
				String tempday2 = DateUtil.getFewDaysAgoString(today, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(today+" 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(today+" 23:59:59", timezone);
				String timezoneOffset = new BigDecimal(timezone).toPlainString();
				// Seconds since the day start are corrected by offset*3600-28800 (zero for
				// timezone 8), raised by 150, then split into 300-second slots: 149 s lands in
				// quantum 0 and 150 s in quantum 1, so each slot is centred on its 5-minute mark.
				quantum = " floor((eventtime- unix_timestamp('"+today+"')-28800+"+timezoneOffset+"*3600+150)/300) as quantum ";
				tempCondition = " logday >="+tempday1+" and logday <="+tempday2+" and eventtime >="+start
						+" and eventtime <="+end+" " ;
			}else{
				// Counting from 150 seconds before midnight gives the same rounding to the nearest
				// 5-minute mark: logtime 00:07:29 is 599 s later, which is quantum 1 (00:05),
				// while 00:07:30 gives quantum 2.
				long unixStartTime = DateUtil.getDay(today).getTime()/1000 - 300/2;
				quantum = " floor((unix_timestamp(logtime)- "+unixStartTime+")/300) as quantum ";
				tempCondition = " logday = " + today.replaceAll("-", "") + " ";
			}

            statement1 = getMysqlReadStatement(
                    "select serverid,quantum,sum(num) from ( " +
                    "select serverid,channelid,max(citycount) as num, "+quantum+" from realtime_citycount where  "
            		+ tempCondition +  "group by serverid,channelid,quantum) as a "+
                    "where a.quantum <288 group by serverid,quantum;");

            result = statement1.executeQuery();
            // This path has no delete, and insert ignore skips any row that clashes with an
            // existing unique key, so a rerun does not overwrite counts already stored.
            statement2 = getMysqlStatement("insert ignore into " + TABLE + " (day,quantum,serverid,channelid,platformid,citycount) values (?,?,?,'0','0',?)");

            Timestamp time2 = new Timestamp(DateUtil.getDay(today).getTime());

            while(result.next()) {
                String serverId = result.getString(1);
                String quantum2 = getQuantumById(result.getLong(2));
                Long citycount = result.getLong(3);

                statement2.setTimestamp(1, time2);
                statement2.setString(2, quantum2);
                statement2.setString(3, serverId);
                statement2.setLong(4, citycount);
                statement2.addBatch();
            }
            statement2.executeBatch();
            statement2.getConnection().commit();

            LOGGER.info("end, useTime={}",time.getTimeAndReset());
        } finally {
			this.closeAllConnection(statement1, statement2, result);
		}

	}

	public static void main(String[] args) throws Exception {

		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new RealTimeCityCountByQuantum().selectAndInsertMysql(args[0], args[1], args[2]);

	}

}
