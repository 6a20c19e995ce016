/*
 * Computes a third-day return rate for one timezone: it counts players created two days before the
 * given day, counts how many of them are active on the given day, and stores both counts and their
 * ratio as one row. That row is keyed by the creation day with server, channel and platform all
 * '0'. Both counts use a user filter chosen by ComputeUtil.country30Left(), and the activity side
 * reuses one WHERE fragment built first. The old row for that key is deleted and the new one
 * inserted on one connection, then committed together.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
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
 * @ClassName: RealTimeUserThirdLeft 
 * @Description: 当日创建的玩家第三天登录的转化率
 */
public class RealTimeUserThirdLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("manager");
	private static final String TABLE = "realtime_user_third_left";

	/**
	 * Runs the whole job for one day and timezone; statementId is only logged. day is expected
	 * with dashes, since stripping them yields the logday values.
	 */
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		PreparedStatement selectStat = null;
		PreparedStatement selectStat2 = null;
		ResultSet resultSet = null;
		ResultSet resultSet1 = null;
		// three_time is the creation day being measured, two days before day: day 2016-09-03 gives
		// 2016-09-01, and the result row is stored under that date rather than under day.
		String three_time = DateUtil.getFewDaysAgoString(day, -2); //前2天
		try {
			String selectSql;
			List<String> selectParams = new ArrayList<String>();
			// In multi-timezone mode the logday range is widened by one day on each side, and the
			// exact local day is cut by eventtime bounds computed for timezone and concatenated as
			// literals. For day 2016-09-03 the bound logdays are 20160902 and 20160904. Otherwise
			// a single logday equal to day without dashes is bound.
			if(is_multi_timezone.equals("true")){
				String pre_day = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String next_day = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long start_time = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long end_time = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				selectSql = " a.logday >= ? and a.logday <= ? and a.eventtime >=" + start_time + " and a.eventtime <=" + end_time + " ";
				selectParams.add(pre_day);
				selectParams.add(next_day);
			}else{
				String logdate = day.replaceAll("-", "");
				selectSql = " a.logday = ? ";
				selectParams.add(logdate);
			}
			
			ComputeUtil computeUtil = new ComputeUtil();
			// With the tag table, the cohort is every distinct user with a creation on three_time
			// in this timezone whose row has platform, server and channel all zero.
			if(computeUtil.country30Left()){
				selectStat = getMysqlReadStatement("select count(distinct userid) from tagtotalusercreate where createDay = ? and timezone = ? and platform = 0 and serverid = 0 and channel = '0'");
				selectStat.setString(1, three_time);
				selectStat.setString(2, timezone);
			}else{
				selectStat = getMysqlReadStatement("select count(distinct a.userid) from totalusercreate a left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay < ? "
					+ "where a.createDay = ? and a.timezone = ? and b.userid is null");
				selectStat.setString(1, timezone);
				selectStat.setString(2, three_time);
				selectStat.setString(3, three_time);
				selectStat.setString(4, timezone);
			}
			resultSet = selectStat.executeQuery();
			Integer user_createnum = 0;
			// A count without GROUP BY yields one row; the loop keeps the last value and leaves 0
			// if nothing comes back.
			while(resultSet.next()){
				user_createnum = resultSet.getInt(1);
			}
			
			if(computeUtil.country30Left()){
				// selectSql is appended after the fixed placeholders, so its parameters bind from
				// index 3 here and from index 5 in the other branch.
				selectStat2 = getMysqlReadStatement("select count(distinct a.userid) from (select distinct userid from tagtotalusercreate where createDay = ? and timezone = ? and platform = 0 and serverid = 0 and channel = '0')a "
						+ "inner join (select distinct userid from realtime_activeuser a where " + selectSql + ")b on a.userid = b.userid");
				selectStat2.setString(1, three_time);
				selectStat2.setString(2, timezone);
				for(int i = 0; i < selectParams.size(); i++){
					selectStat2.setString(3 + i, selectParams.get(i));
				}
			}else{
				// Here b must match, meaning created on three_time, and c must not, meaning no
				// earlier creation, which mirrors the cohort rule of the first count.
				selectStat2 = getMysqlReadStatement("select count(distinct a.userid) from realtime_activeuser a left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createDay = ? "
					+ "left join totalusercreate c on c.userid = b.userid and c.timezone = ? and c.createDay < ? "
					+ "where " + selectSql + " and b.userid is not null and c.userid is null");
				selectStat2.setString(1, timezone);
				selectStat2.setString(2, three_time);
				selectStat2.setString(3, timezone);
				selectStat2.setString(4, three_time);
				for(int i = 0; i < selectParams.size(); i++){
					selectStat2.setString(5 + i, selectParams.get(i));
				}
			}
			resultSet1 = selectStat2.executeQuery();
			Integer user_loginnum = 0;
			while(resultSet1.next()){
				user_loginnum = resultSet1.getInt(1);
			}
			
			preparedStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?,?,?,?,?,?,?,?)");
			// The delete runs on the insert statement's connection, so the single commit below
			// covers both. Rerunning for the same day replaces the row instead of adding a second
			// one.
			String delete = "delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'";
			try (PreparedStatement deleteStat = preparedStatement.getConnection().prepareStatement(delete)) {
				deleteStat.setString(1, three_time);
				deleteStat.setString(2, timezone);
				deleteStat.execute();
			}
			preparedStatement.setTimestamp(1, new Timestamp(DateUtil.getDay(three_time).getTime()));
			preparedStatement.setString(2, timezone);
			preparedStatement.setString(3, "0");
			preparedStatement.setString(4, "0");
			preparedStatement.setString(5, "0");
			preparedStatement.setInt(6, user_createnum);
			preparedStatement.setInt(7, user_loginnum);
			// With no created users the rate is stored as 0 instead of the NaN that 0f/0f would
			// give. Otherwise, for example, 37 logins over 200 creations gives 0.185 before it
			// passes through ComputeUtil.retainFourDecimal.
			if(user_createnum == 0){
				preparedStatement.setFloat(8, 0);
			}else{
				preparedStatement.setFloat(8, ComputeUtil.retainFourDecimal((float)user_loginnum / (float)user_createnum));
			}
			preparedStatement.addBatch();
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Every statement and result set is handed to closeAllConnection in finally, even when
			// a query throws; the delete statement is closed by its own try block.
			closeAllConnection(preparedStatement, selectStat, selectStat2, resultSet, resultSet1);
		}
	}
	
	/**
	 * Expects day, statementId and timezone in that order. With any other argument count, or a day
	 * for which DateUtil.getDay returns null, it returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}
		RealTimeUserThirdLeft realTimeUserThirdLeft = new RealTimeUserThirdLeft();
		realTimeUserThirdLeft.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
