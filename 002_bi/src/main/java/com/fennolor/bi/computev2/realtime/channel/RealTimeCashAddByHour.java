/*
 * Sums recharge amounts per channel and local hour for one day and rewrites that day's per-channel
 * hourly rows for the timezone. The query groups raw recharge rows by an hour label and channel.
 * RealTimeComputeUtil.getAddCashUserByHour, the same helper the hourly user count uses, turns the
 * result into a map keyed by hour and channel id. Each map entry is inserted after the old channel
 * rows are deleted, and a single commit covers both steps.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @ClassName: RealTimeCashAddByHour 
 * @Description: 每小时充值总额
 */
public class RealTimeCashAddByHour extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_cashadd_by_hour";

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil util = new TimeUtil();
		PreparedStatement preparedStatement = null;
		PreparedStatement selectStat = null;
		ResultSet resultSet = null;
		try {
			String timeHour;
			String selectSql;
			List<String> selectParams = new ArrayList<String>();
			// The hour label's placeholder precedes the logday ones, so timezone is added to
			// selectParams first. For day 2016-09-01 the parameters are timezone, 20160831,
			// 20160902.
			if(is_multi_timezone.equals("true")){
				String pre_day = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String next_day = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start_time = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end_time = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// The label is eventtime rendered, shifted by (timezone - 8) hours, and cut to
				// "yyyy-MM-dd HH" by left(..., 13).
				timeHour = " left(date_add(FROM_UNIXTIME(eventtime),interval ((? - 8)*60) minute),13) as hour ";
				selectSql = " logday >= ? and logday <= ? and eventtime >=" + start_time + " and eventtime <=" + end_time + " ";
				selectParams.add(timezone);
				selectParams.add(pre_day);
				selectParams.add(next_day);
			}else{
				String logdate = day.replaceAll("-", "");
				// In single-zone mode the label comes straight from logtime and needs no
				// parameter, so only logdate is bound.
				timeHour = " left(logtime,13) as hour ";
				selectSql = " logday = ? ";
				selectParams.add(logdate);
			}
			// Each recharge event adds its cashadd to its own hour and channel; no per-user
			// reduction is applied.
			String sql = "select " + timeHour + ",channelid,sum(cashadd) from realtime_addcash where " + selectSql + " group by hour,channelid";
			
			selectStat = getMysqlReadStatement(sql);
			// selectParams lists every placeholder in SQL order, so binding starts at index 1.
			for(int i = 0; i < selectParams.size(); i++){
				selectStat.setString(1 + i, selectParams.get(i));
			}
			resultSet = selectStat.executeQuery();
			// Here the map values are summed amounts, not user counts, because the query's third
			// column is sum(cashadd).
			Map<HourAndIdBean, Integer> map = RealTimeComputeUtil.getAddCashUserByHour(resultSet, day);
			
			preparedStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,cashadd) values (?,?,?,'0',?,'0',?)");
			// Rows with channelid '0' are kept. Running on the insert's connection puts the delete
			// and inserts under one commit, so reruns replace the day's hourly channel rows.
			String delete = "delete from " + TABLE +  " where day = ? and timezone = ? and serverid = '0' and platformid = '0' and channelid != '0' ";
			try (PreparedStatement deleteStat = preparedStatement.getConnection().prepareStatement(delete)) {
				deleteStat.setString(1, day);
				deleteStat.setString(2, timezone);
				deleteStat.execute();
			}
			Timestamp timeStamp = new Timestamp(DateUtil.getDay(day).getTime());
			
			// Each entry is bound fully, so insertion does not depend on the map's iteration
			// order.
			for (Map.Entry<HourAndIdBean, Integer> entry : map.entrySet()) {
				HourAndIdBean hourAndId = entry.getKey();
				Integer cashAdd = entry.getValue();
				preparedStatement.setTimestamp(1, timeStamp);
				preparedStatement.setString(2, timezone);
				preparedStatement.setInt(3,hourAndId.getHour());
				preparedStatement.setString(4, hourAndId.getId());
				preparedStatement.setInt(5, cashAdd);
				preparedStatement.addBatch();
			}
			
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			closeAllConnection(selectStat, preparedStatement, resultSet);
		}
	}
	
	/**
	 * Expects day, statementId and timezone; it does nothing on a wrong argument count or a day
	 * DateUtil.getDay cannot parse.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}
		RealTimeCashAddByHour cashAddByHour = new RealTimeCashAddByHour();
		cashAddByHour.selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
