/*
 * Sums cashadd from realtime_addcash per hour and serverid for one day and rewrites the totals
 * into realtime_cashadd_by_hour. The grouped rows pass through
 * RealTimeComputeUtil.getAddCashUserByHour, which returns a map keyed by HourAndIdBean. The day's
 * server rows for the timezone are then deleted, and the map entries are batch-inserted and
 * committed.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCashAddByHour extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_cashadd_by_hour";

	@Override
	public void selectAndInsertMysql(String today, String id, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", today, id, timezone);
		
		TimeUtil time = new TimeUtil();
		
		PreparedStatement statement2 = null, statement1 = null;
		ResultSet result = null;
		

		String tempCondition = "";
		String hour = "";
		// BigDecimal parsing rejects a non-numeric timezone with an exception before any SQL runs,
		// and the parsed text is spliced into the queries as a number.
		String timezoneOffset = new BigDecimal(timezone).toPlainString();

		try {
			/*            
			 * 从realtime_addcash表读取所有充值数据，按hour, serverid汇总;
			 * */
			if(is_multi_timezone.equals("true")){
				String tempday1 = DateUtil.getFewDaysAgoString(today, -1).replaceAll("-", "");
				String tempday2 = DateUtil.getFewDaysAgoString(today, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(today+" 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(today+" 23:59:59", timezone);
				// left(...,13) keeps 'YYYY-MM-DD HH' of the event time shifted by
				// (timezoneOffset-8) hours; with timezone 5.5 an event at 10:20 moves back 150
				// minutes to 07:50 and lands in hour 07.
				hour = " left(date_add(FROM_UNIXTIME(eventtime),interval (("+timezoneOffset+"-8)*60) minute),13) as hour ";
				tempCondition = " logday >="+tempday1+" and logday <="+tempday2+" and eventtime >="+start
						+" and eventtime <="+end+" " ;
			}else{
				// Single-timezone mode groups by the stored logtime text directly and reads only
				// the day's own logday partition.
				hour = " left(logtime,13) as hour ";
				tempCondition = " logday = " + today.replaceAll("-", "") + " ";
			}



			statement1 = getMysqlReadStatement("select " + hour
					+ ", serverid,sum(cashadd) from realtime_addcash where "
					+tempCondition + " group by hour,serverid");

			// 执行查询语句
			result = statement1.executeQuery();
			
			Map<HourAndIdBean, Integer> cashaddUserByHour = RealTimeComputeUtil.getAddCashUserByHour(result, today);
			/*            
			 * 格式化并插入数据库；
			 * */
			String sql = "insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,cashadd) values (?,"+timezoneOffset+",?,?,'0','0',?)";

			statement2 = getMysqlStatement(sql);
			
			//删除
			String deleteSql = "delete from "+TABLE+" where day = '"+today+"' and timezone = "+timezoneOffset
					+" and channelid = '0' and platformid = '0' and serverid != '0' ";
			// Deleting the day's serverid != '0' rows for this timezone before inserting lets the
			// job be rerun without duplicating hours.
			statement2.execute(deleteSql);
			
			Timestamp time2 = new Timestamp(DateUtil.getDay(today).getTime());

			Set<Map.Entry<HourAndIdBean, Integer>> entries = cashaddUserByHour.entrySet();
			for (Map.Entry<HourAndIdBean, Integer> entry : entries) {
				HourAndIdBean hourAndId = entry.getKey();
				Integer cashAdd = entry.getValue();
				statement2.setTimestamp(1, time2);
				// Each map entry becomes one row: its key supplies the hour and server id, and its
				// value supplies the cash total.
				statement2.setInt(2, hourAndId.getHour());
				statement2.setString(3, hourAndId.getId());
				statement2.setInt(4, cashAdd);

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

		// Runs only with exactly three arguments (day, id, timezone) and a day that DateUtil can
		// parse; otherwise it returns silently.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		new RealTimeCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);

	}

}
