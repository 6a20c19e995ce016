/*
 * Rebuilds one day's per-server hourly top-up totals for users created that day, in one timezone,
 * in realtime_new_user_cashadd_by_hour. The top-up table is summed per user, server and event
 * time. That result is inner-joined to the day's creation list from totalusercreate, then grouped
 * by hour and server. Two flags inherited from SQLBase choose the path. is_multi_timezone picks
 * epoch eventtime shifted by the timezone or the stored logtime. ifornot_spark picks between
 * writing rows straight from the result set, with tagvalue, and first collecting them into a map
 * through RealTimeComputeUtil.
 */
package com.fennolor.bi.computev3.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds one day's hourly top-up totals for new users, per server, for one timezone. Rows are
 * written at channel 0 and platform 0. Server 0 rows are left untouched.
 */
public class RealTimeNewUserCashAddByHour extends SQLBase {

	/**
	 * Logs under the "calculate" logger name, the same name every job in this package uses.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	// 时区参数会直接拼入SQL，必须是数值
	private static String requireNumeric(String timezone) {
		// BigDecimal's constructor throws NumberFormatException for any non-numeric text, so a bad
		// timezone stops the run before it reaches a SQL string. The input is returned unchanged,
		// not normalised.
		new BigDecimal(timezone);
		return timezone;
	}
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
		// Validation has to come before any use below, because timezone is concatenated into every
		// query, delete and insert.
		timezone = requireNumeric(timezone);
		TimeUtil timeUtil = new TimeUtil();	
		// The statements and result set start as null so the finally block can close whichever of
		// them were actually opened.
		PreparedStatement insertMysql_ps = null;
		Statement s_bigDataCon = null;
		ResultSet rs_bigDataCon = null;
		String logTimeFormat = null;
		String selectHour = null;
		String selectTimeCondition = null;
			try{
				/** 根据is_multi_timezone参数的不同设置不同的时间条件 **/
				if(is_multi_timezone.equals("true")){
					// 提前一天和延后一天，xxxx-xx-dt，xxxx-xx-(dt+1)
					String yesterdayForOneLess = DateUtil.getFewDaysAgoString(day, -1);
					String tomorrowForOneMore = DateUtil.getFewDaysAgoString(day, 1);
					// These bounds are the local day in the timezone, as epoch values. The dt
					// range one day either side makes sure partitions holding that local day are
					// scanned.
					long startTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
					long endTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
					// The same name serves as the selected column and as its alias, so the inner
					// query groups per user, server and exact event time.
					logTimeFormat = " eventtime ";
					// Shifts the eventtime string by timezone hours, so the hour taken later is local
					// to the requested timezone.
					selectHour = " cast(hours_add(from_unixtime(ac.eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) ";
					selectTimeCondition = " dt >= '"+ yesterdayForOneLess +"' and dt <= '"+ tomorrowForOneMore 
							+ "' and eventtime >= "+ startTimestamp + " and eventtime <= "+ endTimestamp+" ";
				}else{
					// With a single timezone, the stored logtime string is already local and the
					// day's partition alone bounds the rows.
					logTimeFormat = " logtime ";
					selectHour = " ac.logtime ";
					selectTimeCondition = " dt = '"+ day + "' ";
				}
				
				String bigdataTablename = "addcash";
				// In this branch the hour is extracted as a two-digit string, tagvalue is carried
				// through, and rows are inserted as they are read.
				if(ifornot_spark.equals("1")) {
					// 从大数据库中取出数据
					s_bigDataCon = getBigDataStatement(statementId);
					// In "yyyy-MM-dd HH:mm:ss", characters 12–13 are HH. For example, "…-05
					// 07:30:00" gives hour "07". The inner join keeps only top-ups whose user and
					// server both match a creation row.
					rs_bigDataCon = s_bigDataCon.executeQuery("select substring(" + selectHour + ",12,2) as hour,uc.serverid, uc.tagvalue,sum(ac.tcash) "
							+"from (select userid, serverid, "+ logTimeFormat +" as "+ logTimeFormat +", sum(cashadd) as tcash from " + bigdataTablename + " where " + selectTimeCondition + " group by userid, serverid, "+ logTimeFormat+") as ac "
							+ "inner join  (select distinct serverid, userid, tagvalue from totalusercreate where dt = '" + day + "' and timezone = " + timezone 
							+ " and platform = 0 and serverid != 0 and channel = '0') as uc "
							+ " on ac.userid = uc.userid and ac.serverid = uc.serverid group by hour, uc.serverid, uc.tagvalue");
					// 插入数据
					insertMysql_ps = getMysqlStatement("insert into realtime_new_user_cashadd_by_hour "
							+ "(day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values (?,"+timezone+",?,?,0,0,?,?)");
					// The delete runs immediately, before the inserts are batched. A rerun for the
					// same day and timezone therefore replaces rows instead of adding duplicates.
					insertMysql_ps.execute("delete from realtime_new_user_cashadd_by_hour where day = '" + day 
							+ "' and timezone = "+timezone+" and channelid = 0 and platformid = 0 and serverid != 0");
					// Every row gets the same start-of-day timestamp, built from the validated day
					// string.
					Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());
					while (rs_bigDataCon.next()) {
						insertMysql_ps.setTimestamp(1, today);
						insertMysql_ps.setInt(2, rs_bigDataCon.getInt(1));
						insertMysql_ps.setString(3, rs_bigDataCon.getString(2));
						insertMysql_ps.setString(4, rs_bigDataCon.getString(3));
						insertMysql_ps.setInt(5, rs_bigDataCon.getInt(4));
						insertMysql_ps.addBatch();
					}
					insertMysql_ps.executeBatch();
					insertMysql_ps.getConnection().commit();
				}else{
					// 从大数据库中取出数据
					s_bigDataCon = getBigDataStatement(statementId);
					// Here substring(…,1,13) keeps "yyyy-MM-dd HH", so the hour still carries its
					// date. There is no tagvalue column.
					rs_bigDataCon = s_bigDataCon.executeQuery("select substring(" + selectHour + ",1,13) as hour, uc.serverid, sum(ac.tcash) "
							+"from (select userid, serverid, "+ logTimeFormat +" as "+ logTimeFormat +",sum(cashadd) as tcash from " + bigdataTablename + " where " + selectTimeCondition + " group by userid, serverid, "+ logTimeFormat+") as ac "
							+ "inner join (select distinct serverid, userid from totalusercreate where dt = '" + day + "' and timezone = " + timezone 
							+ " and platform = 0 and serverid != 0 and channel = '0') as uc "
							+ " on ac.userid = uc.userid and ac.serverid = uc.serverid group by hour, uc.serverid");
					// All rows are gathered into a map keyed by HourAndIdBean, with the day passed
					// along, before anything is written to MySQL.
					Map<HourAndIdBean,Integer> cashAddMap = RealTimeComputeUtil.getNewUserCashAddMapByHour(rs_bigDataCon,day);
					insertMysql_ps = getMysqlStatement("insert into realtime_new_user_cashadd_by_hour "
							+ "(day,timezone,hour,serverid,channelid,platformid,new_user_cashadd) values (?,"+timezone+",?,?,0,0,?)");
					// In this branch the delete is queued with addBatch(String). It therefore runs
					// first when executeBatch is called, ahead of the inserts queued after it.
					insertMysql_ps.addBatch("delete from realtime_new_user_cashadd_by_hour where day = '" + day 
							+ "' and timezone = "+timezone+" and channelid = 0 and platformid = 0 and serverid != 0");
					Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());
					for(Map.Entry<HourAndIdBean,Integer> entry : cashAddMap.entrySet()){
						HourAndIdBean ha = entry.getKey();
						Integer cashAdd = entry.getValue();
						insertMysql_ps.setTimestamp(1, today);
						insertMysql_ps.setInt(2, ha.getHour());
						insertMysql_ps.setString(3, ha.getId());
						insertMysql_ps.setInt(4, cashAdd);
						insertMysql_ps.addBatch();
					}
					insertMysql_ps.executeBatch();
					insertMysql_ps.getConnection().commit();
				}
				LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			}finally{
				// The finally block closes the statements and result set on both success and
				// failure.
				this.closeAllConnection(insertMysql_ps, s_bigDataCon, rs_bigDataCon);
			}
	}
	
	/**
	 * Expects day, statementId and timezone. With any other argument count, or a day that
	 * DateUtil.getDay cannot parse, it returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		/** 检查参数个数以及是不是正常的日期 **/
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new RealTimeNewUserCashAddByHour().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
