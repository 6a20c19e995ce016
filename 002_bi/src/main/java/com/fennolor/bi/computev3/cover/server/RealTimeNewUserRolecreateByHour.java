/*
 * Counts, per server and hour, the users created on a day whose earliest role creation falls in
 * that hour, for one timezone and at channel 0, platform 0. Each user's first rolecreate time per
 * server is found from the big-data store. That time is joined to the day's totalusercreate list,
 * bucketed by its hour, and counted. The existing MySQL rows for the day and timezone, for
 * non-zero servers, are deleted and replaced in one batch. The is_multi_timezone flag chooses
 * between epoch eventtime shifted by the timezone and the stored logtime.
 */
package com.fennolor.bi.computev3.cover.server;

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

public class RealTimeNewUserRolecreateByHour extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	// 时区参数会直接拼入SQL，必须是数值
	private static String requireNumeric(String timezone) {
		// Throws NumberFormatException for non-numeric text, so nothing unvalidated is
		// concatenated into the SQL below. The string is returned as given.
		new BigDecimal(timezone);
		return timezone;
	}
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
		timezone = requireNumeric(timezone);
		TimeUtil timeUtil = new TimeUtil();	
		PreparedStatement insertMysql_ps = null;
		Statement s_bigDataCon = null;
		ResultSet rs_bigDataCon = null;
		String selectTimeCondition = null;
		String selectLogTime = null;
			try{
				/** 根据is_multi_timezone参数的不同设置不同的时间条件 **/
				if(is_multi_timezone.equals("true")){
					// 提前一天和延后一天，xxxx-xx-dt，xxxx-xx-(dt+1)
					String yesterdayForOneLess = DateUtil.getFewDaysAgoString(day, -1);
					String tomorrowForOneMore = DateUtil.getFewDaysAgoString(day, 1);
					// Epoch bounds of the local day. The dt range one day either side covers
					// partitions that may hold events from that local day.
					long startTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
					long endTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
					// The minimum of fixed-width "yyyy-MM-dd HH:mm:ss" strings is also the
					// earliest time, so min() picks each user's first role creation on the server.
					selectLogTime = " min(cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String)) as logtime ";
					selectTimeCondition = " dt >= '"+ yesterdayForOneLess +"' and dt <= '"+ tomorrowForOneMore 
							+ "' and eventtime >= "+ startTimestamp + " and eventtime <= "+ endTimestamp+" ";
				}else{
					// This path uses the stored logtime as is, limited to the day's own partition.
					selectLogTime = " min(logtime) as logtime ";
					selectTimeCondition = " dt = '"+ day + "' ";
				}
				String bigdataTablename = "rolecreate";
				// 从大数据库中取出数据
				s_bigDataCon = getBigDataStatement(statementId);
				// Because the inner query groups by user and server, each user counts once per
				// server, under the hour of their first role creation.
				rs_bigDataCon = s_bigDataCon.executeQuery("select substring(a.logtime,12,2) hour, a.serverid, count(distinct a.userid) from "
						+ "(select userid, serverid, "+ selectLogTime +" from " + bigdataTablename + " where " + selectTimeCondition 
						+ " group by userid,serverid) a "
						+ "inner join  (select distinct userid,serverid from totalusercreate where dt = '" + day + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') b "
						+"on a.userid = b.userid and a.serverid = b.serverid group by a.serverid,hour");
				insertMysql_ps = getMysqlStatement("insert into realtime_newuser_rolecreate_byhour "
						+ "(day,hour,timezone,serverid,channelid,platformid,newuser_rolecreate) values (?,?,"+timezone+",?,?,?,?)");
				// The delete runs before any insert, so rerunning the same day and timezone
				// replaces the rows.
				insertMysql_ps.execute("delete from  realtime_newuser_rolecreate_byhour  where day = '" 
						+ day + "' and timezone = " + timezone + " and serverid != 0 and channelid = 0 and platformid = 0");
				Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs_bigDataCon.next()) {
					String hour = rs_bigDataCon.getString(1);
					// A null hour is skipped, because Integer.parseInt would throw on it.
					if(hour == null){
						continue;
					}
					insertMysql_ps.setTimestamp(1, today);
					// The two-digit hour string becomes an int, e.g. "07" becomes 7.
					insertMysql_ps.setInt(2, Integer.parseInt(hour));
					insertMysql_ps.setString(3, rs_bigDataCon.getString(2));
					// Channel and platform are bound as the string "0", matching the channelid = 0
					// and platformid = 0 in the delete.
					insertMysql_ps.setString(4, "0");
					insertMysql_ps.setString(5, "0");
					insertMysql_ps.setInt(6, rs_bigDataCon.getInt(3));
					insertMysql_ps.addBatch();
				}
				insertMysql_ps.executeBatch();
				insertMysql_ps.getConnection().commit();
				LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			}finally{
				this.closeAllConnection(insertMysql_ps, s_bigDataCon, rs_bigDataCon);
			}
	}
	
	/**
	 * Runs only with exactly three arguments (day, statementId, timezone) and a day that
	 * DateUtil.getDay can parse. Otherwise it exits silently.
	 */
	public static void main(String[] args) throws Exception {
		/** 检查参数个数以及是不是正常的日期 **/
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new RealTimeNewUserRolecreateByHour().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
