/*
 * Counts, per channel and five-minute slot of one local day, the users whose first recharge on
 * that channel falls in the slot, and rewrites that day's per-channel rows for the timezone. Rows
 * with channelid '0' are filtered out inside the subquery, so only the channel rows that the
 * delete clears are produced. The slot query, the delete and the batched inserts run in that
 * order, with one commit at the end.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @ClassName: RealTimeAddCashUser 
 * @Description: 每五分钟充值玩家数
 */
public class RealTimeAddCashUser extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_addcash_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		PreparedStatement selectStat = null;
		ResultSet resultSet = null;
		// Epoch seconds are cut to a 300-second boundary and then shifted by (timezone - 8) hours,
		// so timezone 7 subtracts 60 minutes. This placeholder comes first in the SQL.
		String timeSQL = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((? - 8)*60) minute) as fiveMinute ";//最小粒度5分钟
		try {
			String selectSql;
			List<String> selectParams = new ArrayList<String>();
			// Multi-timezone mode scans logdays day-1 to day+1 and trims to the local day with
			// eventtime literals; otherwise only logday equal to day without dashes is read.
			if(is_multi_timezone.equals("true")){
				String pre_day = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String next_day = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start_time = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end_time = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				selectSql = " logday >= ? and logday <= ? and eventtime >=" + start_time + " and eventtime <=" + end_time + " ";
				selectParams.add(pre_day);
				selectParams.add(next_day);
			}else{
				String logdate = day.replaceAll("-", "");
				selectSql = " logday = ? ";
				selectParams.add(logdate);
			}
			
			// Grouping by userid and channelid with min(eventtime) counts each user once per
			// channel, in the slot of their first payment. A user who pays on two channels is
			// counted once in each.
			String sql = "select "+timeSQL+", channelid, count(distinct c.userid) from "
					+ "(select min(eventtime) as eventtime, channelid, userid from realtime_addcash where " + selectSql + " and channelid != '0' group by userid,channelid)c group by fiveMinute,channelid";
			selectStat = getMysqlReadStatement(sql);
			// The timezone placeholder in timeSQL precedes those of selectSql, so selectParams
			// bind from index 2.
			selectStat.setString(1, timezone);
			for(int i = 0; i < selectParams.size(); i++){
				selectStat.setString(2 + i, selectParams.get(i));
			}
			resultSet = selectStat.executeQuery();
			
			preparedStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,addcash_user) values (?,?,?,'0',?,'0',?)");
			// The delete shares the insert's connection, so the commit applies both, and a rerun
			// for the same day replaces rather than duplicates the channel rows.
			String delete = "delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and platformid = '0' and channelid != '0' ";
			try (PreparedStatement deleteStat = preparedStatement.getConnection().prepareStatement(delete)) {
				deleteStat.setString(1, day);
				deleteStat.setString(2, timezone);
				deleteStat.execute();
			}
			// Computed once because every row of the run has the same day value.
			Timestamp timeStamp = new Timestamp(DateUtil.getDay(day).getTime());
			
			while (resultSet.next()) {
				preparedStatement.setTimestamp(1, timeStamp);
				preparedStatement.setString(2, timezone);
				preparedStatement.setString(3, resultSet.getString(1).substring(11, 16));//2016-09-01 00:05:00 -> "00:05"
				preparedStatement.setString(4, resultSet.getString(2));
				preparedStatement.setInt(5, resultSet.getInt(3));
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Statements and the result set go to closeAllConnection even when a step throws.
			closeAllConnection(selectStat, preparedStatement, resultSet);
		}
	}
	
	/**
	 * Takes day, statementId and timezone; it does nothing if the argument count is wrong or the
	 * day cannot be parsed.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}
		RealTimeAddCashUser addCashPlayer = new RealTimeAddCashUser();
		addCashPlayer.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
