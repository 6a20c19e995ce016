/*
 * Sums recharge amounts per platform and hour of the given day and rewrites them in MySQL, with no
 * ifornot_spark branch. ifornot_hshk picks between two forms of one query, grouped by the
 * 13-character day-and-hour prefix and by platform. RealTimeComputeUtil.getCashAddMapByHour turns
 * the rows into a map keyed by HourAndIdBean. Each map entry becomes one insert queued after a
 * delete of the day's platform rows, and the batch is then executed and committed.
 */
package com.fennolor.bi.compute.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按小时计算实时当日充值总金额详情
 */
public class RealTimeCashAddByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	public void selectAndInsertMysql(String day,String statementId) throws Exception {
 
	   	LOGGER.info("start, day={}, statementId={}", day,statementId);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement insertMysqlSt = null;
		Statement sqlS = null;
		ResultSet queryResultSet = null;
		try {
			sqlS = getBigDataStatement(statementId);

			String sumCashAddSql;
			if (ifornot_hshk.equals("1")) {
				// With ifornot_hshk set to "1", rows whose productid contains "hk" have cashadd
				// multiplied by 3.9 and each hourly total is rounded; otherwise cashadd is summed
				// unchanged.
				sumCashAddSql = "select substring(logtime,1,13),platform,round(sum(if(productid like '%hk%', cashadd * 3.9, cashadd))) "
						+ "from addcash where dt = '" + day + "' " + "group by substring(logtime,1,13),platform";
			} else {
				sumCashAddSql = "select substring(logtime,1,13),platform,sum(cashadd) " + "from addcash where dt = '" + day
						+ "' " + "group by substring(logtime,1,13),platform";
			}

			queryResultSet = sqlS.executeQuery(sumCashAddSql);

			// The map key carries the hour and the id that are written as hour and platformid, and
			// the value is the summed amount.
			Map<HourAndIdBean, Integer> cashAddByHourMap = RealTimeComputeUtil.getCashAddMapByHour(queryResultSet, day);

			insertMysqlSt = getMysqlStatement("insert into realtime_cashadd_by_hour (day,hour,serverid,channelid,platformid,cashadd) "
					+ "values (?,?,'0','0',?,?)");

			// Queued before the inserts so that executeBatch clears this day's platform rows
			// first, and each run replaces the day's hourly totals.
			insertMysqlSt.addBatch(
					"delete from realtime_cashadd_by_hour where day = '" + day + "' and serverid = '0' and channelid = '0' " + "and platformid != '0'");

			Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());

			for (Iterator<Entry<HourAndIdBean, Integer>> it = cashAddByHourMap.entrySet().iterator(); it.hasNext();) {
				Entry<HourAndIdBean, Integer> cashAddUserHourAndIdPair = it.next();
				HourAndIdBean hourAndIdBean = cashAddUserHourAndIdPair.getKey();
				int userCashAddNum = cashAddUserHourAndIdPair.getValue();

				insertMysqlSt.setTimestamp(1, today);
				// Binds one row per map entry: the bean's hour, its id as platformid, and the sum
				// as cashadd.
				insertMysqlSt.setInt(2, hourAndIdBean.getHour());
				insertMysqlSt.setString(3, hourAndIdBean.getId());
				insertMysqlSt.setInt(4, userCashAddNum);

				insertMysqlSt.addBatch();
		
			}

			insertMysqlSt.executeBatch();
			insertMysqlSt.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// 关闭连接
			closeAllConnection(insertMysqlSt, sqlS, queryResultSet);
		}

	}

	/**
	 * Runs only with exactly two arguments, a day accepted by DateUtil.getDay and a statement id;
	 * otherwise it returns silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 2) {
			if (DateUtil.getDay(args[0]) != null) {
				RealTimeCashAddByHour one = new RealTimeCashAddByHour();
				one.selectAndInsertMysql(args[0], args[1]);
			}
		}
	}
}
