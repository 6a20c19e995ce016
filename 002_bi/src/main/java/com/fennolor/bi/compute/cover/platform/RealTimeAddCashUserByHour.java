/*
 * Counts the distinct recharging users per platform and hour of the given day and rewrites those
 * counts in MySQL. ifornot_spark chooses the variant. With "1" the counts are also split by tag
 * value and written straight from the result set. Otherwise the rows pass through
 * RealTimeComputeUtil.getAddCashUserByHour into a map keyed by HourAndIdBean, and each map entry
 * becomes one insert. In both variants a delete of the day's platform rows is batched first, then
 * the batch is executed and committed.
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
 * 计算实时平台充值人数
 * 
 * <p/>
 * 按照小时划分，是需要动态更新当天历史的结果，所以是需要按照日期在mysql中删除的
 */
public class RealTimeAddCashUserByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	public void selectAndInsertMysql(String day,String statementId) throws Exception {
 
	   	LOGGER.info("start, day={}, statementId={}", day,statementId);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement insertMysqlSt = null;
		Statement sqlS = null;
		ResultSet queryResultSet = null;
		
		try {
			sqlS = getBigDataStatement(statementId);
			// A user who recharges in several hours is counted once in each of those hours,
			// because distinct applies per hour group.
			if (ifornot_spark.equals("1")) {
				// substring(logtime,12,2) takes the two characters after the date and separator,
				// which getInt reads as the hour, so "07" becomes 7; the tag join keeps tag rows
				// dated from mOpenDate through the given day.
				queryResultSet = sqlS.executeQuery("select substring(logtime,12,2), platform, b.tagvalue, count(distinct userid) "
								+ "from addcash a inner join tag b on a.userid = b.id " + "where a.dt = '" + day + "' and b.dt >= '" + mOpenDate + "' "
								+ "and b.dt <= '" + day + "' " + "group by substring(logtime,12,2), platform, b.tagvalue");

				insertMysqlSt = getMysqlStatement(
						"insert into realtime_addcash_user_by_hour (day,hour,serverid,channelid,platformid,tagvalue,addcash_user) " + "values (?,?,'0','0',?,?,?)");

				// Queued before the inserts so it clears the day's platform rows first, making the
				// hourly figures for this day replaceable on each run.
				insertMysqlSt.addBatch("delete from realtime_addcash_user_by_hour " + "where day = '" + day + "' and serverid = '0' and channelid = '0' "
						+ "and platformid != '0'");

				Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());

				while (queryResultSet.next()) {
					insertMysqlSt.setTimestamp(1, today);
					insertMysqlSt.setInt(2, queryResultSet.getInt(1));
					insertMysqlSt.setString(3, queryResultSet.getString(2));
					insertMysqlSt.setString(4, queryResultSet.getString(3));
					insertMysqlSt.setInt(5, queryResultSet.getInt(4));
		
					insertMysqlSt.addBatch();
				}
				insertMysqlSt.executeBatch();
				insertMysqlSt.getConnection().commit();

			} else {

				// This variant keeps only rows with cashadd > 0 and groups them by the
				// 13-character day-and-hour prefix, which RealTimeComputeUtil.getAddCashUserByHour
				// turns into a map keyed by hour and id.
				queryResultSet = sqlS.executeQuery("select substring(logtime,1,13),platform,count(distinct userid) "
						+ "from addcash where cashadd > 0 and dt = '" + day + "' " + "group by substring(logtime,1,13),platform");

				Map<HourAndIdBean, Integer> hourAddCashUserMap = RealTimeComputeUtil.getAddCashUserByHour(queryResultSet, day);

				insertMysqlSt = getMysqlStatement("insert into realtime_addcash_user_by_hour (day,hour,serverid,channelid,platformid,addcash_user) "
						+ "values (?,?,'0','0',?,?)");

				insertMysqlSt.addBatch("delete from realtime_addcash_user_by_hour " + "where day = '" + day + "' and serverid = '0' and channelid = '0' "
						+ "and platformid != '0'");

				Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());

				// Each entry gives one row: the bean's hour goes to hour, its id to platformid,
				// and the map value to addcash_user.
				for (Iterator<Entry<HourAndIdBean, Integer>> it = hourAddCashUserMap.entrySet().iterator(); it.hasNext();) {
					Entry<HourAndIdBean, Integer> hourAddCashUser = it.next();
					HourAndIdBean hourAndIdBean = hourAddCashUser.getKey();
					int addCashUserNum = hourAddCashUser.getValue();

					insertMysqlSt.setTimestamp(1, today);
					insertMysqlSt.setInt(2, hourAndIdBean.getHour());
					insertMysqlSt.setString(3, hourAndIdBean.getId());
					insertMysqlSt.setInt(4, addCashUserNum);
		
					insertMysqlSt.addBatch();
				}

				insertMysqlSt.executeBatch();
				insertMysqlSt.getConnection().commit();
			}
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
				RealTimeAddCashUserByHour one = new RealTimeAddCashUserByHour();
				one.selectAndInsertMysql(args[0], args[1]);
			}
		}
	}

}
