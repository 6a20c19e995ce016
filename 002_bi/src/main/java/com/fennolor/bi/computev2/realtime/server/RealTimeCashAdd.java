/*
 * Sums cashadd from realtime_addcash per 5-minute slot and serverid for one day and rewrites those
 * totals into realtime_cashadd. selectAndInsertMysql picks a row filter from the inherited
 * is_multi_timezone flag and runs the grouped read. It then deletes the day's server rows for the
 * timezone, batch-inserts one row per slot and server, and commits.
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

public class RealTimeCashAdd extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_cashadd";

	@Override
	public void selectAndInsertMysql(String today, String id, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", today, id, timezone);

		TimeUtil time = new TimeUtil();

		PreparedStatement statement2 = null, statement1 = null;
		ResultSet result = null;

		String timezoneOffset = new BigDecimal(timezone).toPlainString();
		// Rounds eventtime down to a 5-minute boundary (1000 becomes 900), then shifts it by
		// (timezoneOffset-8) hours, so timezone 9 adds 60 minutes and timezone 8 adds none.
		String fiveMinute = " date_add(from_unixtime(floor(eventtime/300)*300),interval (("
				+ timezoneOffset + "-8)*60) minute) as fiveMinute ";
		String tempCondition = "";
		try {
			// 创建statement类对象，用来执行SQL语句！
			/*            
			 * 从realtime_addcash表读取所有充值数据,group by fiveMinute, serverid;
			 * */
			if(is_multi_timezone.equals("true")){
				// A local day can straddle two stored logday values, so the adjacent days are
				// scanned too, and the eventtime bounds from local 00:00:00 to 23:59:59 trim rows
				// to the requested day.
				String tempday1 = DateUtil.getFewDaysAgoString(today, -1).replaceAll("-", "");
				String tempday2 = DateUtil.getFewDaysAgoString(today, 1).replaceAll("-", "");
				long start = TimeUtil.strToTimestamp(today+" 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(today+" 23:59:59", timezone);
				tempCondition = " logday >="+tempday1+" and logday <="+tempday2+" and eventtime >="+start
						+" and eventtime <="+end+" " ;
			}else{
				tempCondition = " logday = " + today.replaceAll("-", "") + " ";
			}

			statement1 = getMysqlReadStatement("select " + fiveMinute
					+ ", serverid, sum(cashadd) from realtime_addcash where " 
					+tempCondition + " group by fiveMinute, serverid");

			// 执行查询语句
			result = statement1.executeQuery();
			String sql = "insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,cashadd) values (?,"+timezoneOffset+",?,?,'0','0',?)";

			statement2 = getMysqlStatement(sql);
			//删除
			String deleteSql = "delete from "+TABLE+" where day = '"+today+"' and timezone = "+timezoneOffset
					+" and channelid = '0' and platformid = '0' and serverid != '0' ";
			// Deleting first makes a rerun for the same day and timezone replace earlier results
			// rather than duplicate them; rows with serverid '0' are kept.
			statement2.execute(deleteSql);
			
			Timestamp time2 = new Timestamp(DateUtil.getDay(today).getTime());

			while (result.next()) {
				statement2.setTimestamp(1, time2);
				// The fiveMinute text has the form 'YYYY-MM-DD HH:MM:SS', so characters 11 to 15
				// give the slot's HH:mm.
				statement2.setString(2, result.getString(1).substring(11, 16));
				statement2.setString(3, result.getString(2));
				statement2.setInt(4, result.getInt(3));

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

		new RealTimeCashAdd().selectAndInsertMysql(args[0], args[1], args[2]);

	}

}
