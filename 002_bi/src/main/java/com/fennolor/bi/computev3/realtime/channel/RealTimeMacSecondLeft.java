/*
 * Computes next-day device retention per channel and platform for devices first created the day
 * before mDay, in one timezone, and rewrites those rows in realtime_mac_second_left under that
 * earlier day. The first query counts the new devices into a map keyed "channel_platform"; the
 * second counts how many of them show up in realtime_activeuser on mDay and fills in the logins
 * and ratio on the same map entries. The map is then written out in one batch after a delete of
 * the matching rows.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeMacSecondLeft extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_mac_second_left";
	
	/**
	 * Runs only with exactly three arguments and a day that DateUtil.getDay accepts.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length ==3){
			String mDay = args[0];
			Date date = DateUtil.getDay(mDay);
			if (null != date) {
				new RealTimeMacSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
	
	@Override
	public void selectAndInsertMysql(String mDay, String statementId, String maxtimezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", mDay, statementId, maxtimezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlWriteStatement = null;
		PreparedStatement mysqlReadStatement1 = null;
		PreparedStatement mysqlReadStatement2 = null;
		
		ResultSet mysqlResultSet1 = null;
		ResultSet mysqlResultSet2 = null;
		
		// The cohort day: devices created on mDay-1 are tracked, and results are stored under that
		// day.
		String oneDayAgoString = DateUtil.getFewDaysAgoString(mDay, -1);
		
		try {
			//是否去掉adid及deviceid
			String extraLeftJoin1 = "";
			String extraCondition = "";
			
			// When adid_deviceid_num is set, devices listed in remove_deviceid with devicetype 1
			// from mOpenDate on are joined and then filtered out by extraCondition, so they are
			// not counted as logins.
			if (adid_deviceid_num != null) {
				extraLeftJoin1 = " left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '" + mOpenDate
						+ "' and d.devicetype = 1 ";
				extraCondition = " and d.deviceid is null ";
			}
			
			String logTimeCondition;
			//多时区，需按照时间戳划分
			if (is_multi_timezone.equals("true")) {
				int intDay = 24*60*60;
	            String logdayPrevDay = DateUtil.getFewDaysAgoString(mDay, intDay/(-86400)).replaceAll("-", "");
	            // Previous and next logday partitions, -1 and 1 days around mDay, trimmed below to
	            // mDay's local hours by eventtime.
	            String logdayNextDay = DateUtil.getFewDaysAgoString(mDay, intDay/86400).replaceAll("-", "");
	            
	            long startTimestamp = TimeUtil.strToTimestamp(mDay + " 00:00:00", maxtimezone);
	            long endTimestamp = TimeUtil.strToTimestamp(mDay + " 23:59:59", maxtimezone);
				logTimeCondition = " a.logday >=" + logdayPrevDay + " and a.logday <=" + logdayNextDay + " and a.eventtime >="
						+ startTimestamp + " and a.eventtime <=" + endTimestamp + " ";
			} else {
				String logday = mDay.replaceAll("-", "");
				logTimeCondition = " a.logday = " + logday + " ";
			}
			
			//(昨日)新增MAC; channel '0' and platform 0 are the other levels' rows, which the delete below spares
			String createActiveSql1 = "select t.channel,t.platform,count(distinct t.deviceid) from totalmaccreate t " 
					+ "left join totalmaccreate b on t.deviceid = b.deviceid " 
					+ "and b.timezone = "+ maxtimezone + " and b.createDay < ? "
					+ "where t.createDay = ? and t.timezone = " + maxtimezone + " and b.deviceid is null " 
					+ "and t.channel != '0' and t.platform != 0 group by t.channel, t.platform";
			mysqlReadStatement1 = this.getMysqlReadStatement(createActiveSql1);
			// Both placeholders take the cohort day: the first is the earlier-creation check in
			// the join, the second the creation day itself, so only devices whose earliest
			// creation in this timezone is that day count.
			mysqlReadStatement1.setString(1, oneDayAgoString);
			mysqlReadStatement1.setString(2, oneDayAgoString);
			mysqlResultSet1 = mysqlReadStatement1.executeQuery();
			// Keyed "channel_platform"; each key appears once because the query groups by channel
			// and platform.
			Map<String, UserDayLeftBean> userDayLeftMap=new HashMap<String, UserDayLeftBean>();//结果map
			
			while (mysqlResultSet1.next()) {
				Integer mchannel = mysqlResultSet1.getInt(1);
				int platform = mysqlResultSet1.getInt(2);
				
				String id=mchannel+"_"+platform;
				
				UserDayLeftBean userDayLeftBean=new UserDayLeftBean();
				userDayLeftBean.setId(id);
				userDayLeftBean.setUserCreateNum(mysqlResultSet1.getInt(3));
				
				userDayLeftMap.put(id, userDayLeftBean);
			}
			
			/*
			 * 计算登陆留存 今日登录MAC-本渠道号昨日新增MAC/本渠道号昨日新增MAC
			 * */
			
			//realtime_activeuser中与(本渠道号昨日新增MAC)同一渠道，且在今日日志里面出现过的MAC数
			String createActiveSql2 = "select b.channel,b.platform,count(distinct a.deviceid) from realtime_activeuser a " +
					"left join totalmaccreate b on a.deviceid = b.deviceid " +
					"and b.createDay = ? and b.timezone = " + maxtimezone + " " +
					"left join totalmaccreate c on c.deviceid = b.deviceid "
					+ "and c.createDay < ? and c.timezone = " + maxtimezone + extraLeftJoin1 +
							" where " + logTimeCondition
							+ "and b.deviceid is not null and c.deviceid is null " + extraCondition
							+ " group by b.channel,b.platform";
			
			// Placeholder 1 ties active devices to the cohort day, placeholder 2 discards any with
			// an earlier creation, as in the first query.
			mysqlReadStatement2 = this.getMysqlReadStatement(createActiveSql2);
			mysqlReadStatement2.setString(1, oneDayAgoString);
			mysqlReadStatement2.setString(2, oneDayAgoString);
			mysqlResultSet2 = mysqlReadStatement2.executeQuery();
			
			while (mysqlResultSet2.next()) {
				Integer mchannel = mysqlResultSet2.getInt(1);
				int platform = mysqlResultSet2.getInt(2);
				
				String userDayLeftMapKey = mchannel + "_" + platform;
				UserDayLeftBean userDayLeftBean = userDayLeftMap.get(userDayLeftMapKey);
				// Only keys from the first query are updated; a channel and platform with logins
				// but no new devices is dropped.
				if (userDayLeftBean != null) {
					Integer userCreateNum = userDayLeftBean.getUserCreateNum();
					Integer loginUserNum = mysqlResultSet2.getInt(3);
					userDayLeftBean.setLoginUserNum(loginUserNum);
					// Logins over new devices rounded to four decimals, e.g. 37 of 120 gives
					// 0.3083; userCreateNum comes from a non-empty group, so it is at least 1.
					userDayLeftBean.setDayLeft(ComputeUtil.retainFourDecimal(loginUserNum.floatValue() / userCreateNum.floatValue()));
				}
			}
			
			mysqlWriteStatement = this.getMysqlStatement(
					"insert into realtime_mac_second_left (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_second_left) values (?," + maxtimezone + ",0,?,?,?,?,?)");
			// Queued before the inserts to clear the cohort day's rows with serverid 0 and
			// non-zero channel and platform, so a rerun replaces them.
			mysqlWriteStatement.addBatch(
					"delete from realtime_mac_second_left where day = '" + oneDayAgoString
							+ "' and timezone = " + maxtimezone + " and serverid = 0 and platformid != 0 and channelid != 0");
			Timestamp createdate = new Timestamp(DateUtil.getDay(oneDayAgoString).getTime());
			
			// 写入realtime_mac_second_left表
			Set<Map.Entry<String, UserDayLeftBean>> set  =  userDayLeftMap.entrySet();
			for(Map.Entry<String, UserDayLeftBean> entry : set){
				UserDayLeftBean userDayLeftBean = entry.getValue();
				// The key splits back into channel then platform, both numeric since they were
				// read with getInt.
				String[] ids = userDayLeftBean.getId().split("_");
				
				mysqlWriteStatement.setTimestamp(1, createdate);
				mysqlWriteStatement.setInt(2, Integer.parseInt(ids[0]));
				mysqlWriteStatement.setInt(3, Integer.parseInt(ids[1]));
				mysqlWriteStatement.setInt(4, userDayLeftBean.getUserCreateNum());
				mysqlWriteStatement.setInt(5, userDayLeftBean.getLoginUserNum());
				mysqlWriteStatement.setFloat(6, userDayLeftBean.getDayLeft());
				
				mysqlWriteStatement.addBatch();
			}
			mysqlWriteStatement.executeBatch();
			mysqlWriteStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			this.closeAllConnection(mysqlWriteStatement, mysqlReadStatement1, mysqlReadStatement2, mysqlResultSet1, mysqlResultSet2);
		}
	}
}
