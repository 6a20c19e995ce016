/*
 * Counts distinct active devices per device tag for one day and upserts them into realtime_dad_tag
 * as rows with server, channel and platform all '0', stamped with the latest five-minute slot. Two
 * inherited settings shape the query. adid_deviceid_num adds an anti-join that drops listed
 * devices, and realtime_compute_byHour switches from joining realtime_deviceid_tag to reading the
 * pre-tagged realtime_activeuser_tagvalue table. The parameter list is built to match whichever
 * query is chosen. The result rows are then batched into one upsert and committed.
 */
package com.fennolor.bi.computev2.realtime_user_tag.all;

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
 * 全服活跃设备数
 */
public class RealTimeCountryDad extends SQLBase{
	/**
	 * Active devices per device tag for one day, with platform, server and channel all 0, written
	 * into realtime_dad_tag with the latest five-minute slot.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_dad_tag";
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement insStmt = null;
		PreparedStatement selStmt = null;
		ResultSet rs= null;
		try {
			//状态是否开启，如果开则移除adid-deviceid映射中设备数
			String tb_join_remove = "";  //判断是否移除删除adid-deviceid映射关系，默认关闭状态
			String db_where_remove = ""; //判断是否移除设备id为null,默认关闭状态
			if(adid_deviceid_num != null ){//移除adid-deviceid映射中设备数设置打开时
				// The left join plus the c.deviceid is null condition below keeps only devices
				// with no match in remove_deviceid where day is on or after mOpenDate and
				// devicetype is 1.
				tb_join_remove = " left join remove_deviceid c " +
						"on a.deviceid = c.deviceid " +
						"and c.day >= '"+mOpenDate+"' and c.devicetype = 1 ";
				db_where_remove = " and c.deviceid is null ";
			}
			
			String where = null;
			String selTime = null;
			List<String> whereParams = new ArrayList<>();
			List<String> timeParams = new ArrayList<>();
			if(is_multi_timezone.equals("true")){
				String beforeDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", ""); 
				String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				// The newest event is rounded down to a five-minute boundary and moved by
				// (timezone - 8) hours, so timezone 5 subtracts 180 minutes.
				selTime = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?-8)*60) minute) as fiveMinute ";
				timeParams.add(timezone);
				 where = " a.logday >="+beforeDay+" and a.logday <="+nextDay+" and a.eventtime >="+startTime+" and a.eventtime <="+endTime;
			}else{
				String logDay = day.replaceAll("-", "");
				
				selTime = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
				where = " a.logday = ? ";
				whereParams.add(logDay);
			}
			
			// Both the subquery and the main query force activeuser_logday_index. The subquery
			// ignores the removal join, so the slot reflects every active row of the day.
			String selSQL = "select (select "
					+ selTime
					+ "from realtime_activeuser a force index(activeuser_logday_index) where " + where
					+ ") as fiveminute, b.tagvalue, count(distinct a.deviceid) from realtime_activeuser a force index(activeuser_logday_index) inner join realtime_deviceid_tag b on a.deviceid = b.deviceid"
					+ tb_join_remove
					+ " where " + where + db_where_remove + " group by b.tagvalue";
			
			
			// Default order: selTime, the slot where, then the main where.
			List<String> selParams = new ArrayList<>();
			selParams.addAll(timeParams);
			selParams.addAll(whereParams);
			selParams.addAll(whereParams);
			// The alternate query reads the pre-tagged realtime_activeuser_tagvalue table, with
			// the same placeholder order; the parameters are rebuilt the same way.
			if("true".equals(realtime_compute_byHour)){
				// In this variant the count comes from realtime_activeuser_tagvalue, while the
				// time slot is still taken from realtime_activeuser.
				selSQL = "select (select "
						+ selTime
						+ "from realtime_activeuser a force index(activeuser_logday_index) where "
						+ where
						+ ") as fiveminute, a.devicetagvalue, count(distinct a.deviceid) from realtime_activeuser_tagvalue a force index(activeuser_logday_index) "
						+tb_join_remove
						+ "where " + where + db_where_remove + " and a.devicetagvalue != '' group by a.devicetagvalue";
				selParams = new ArrayList<>();
				selParams.addAll(timeParams);
				selParams.addAll(whereParams);
				selParams.addAll(whereParams);
				
			}
			
			// The two queries have the same placeholders in the same order, so either one can take
			// the parameter list built above.
			selStmt = getMysqlReadStatement(selSQL);
			for (int i = 0; i < selParams.size(); i++) {
				selStmt.setString(i + 1, selParams.get(i));
			}
			rs = selStmt.executeQuery();

			// On a duplicate key only dad is replaced, so reruns overwrite the day's count.
			insStmt = getMysqlStatement("insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,tagvalue,dad) "
					+ "values (?,?,?,'0','0','0',?,?) ON DUPLICATE KEY UPDATE dad = VALUES(dad)");

			Timestamp dayts = new Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
				insStmt.setTimestamp(1, dayts);
				insStmt.setString(2, timezone);
				// Characters 11 to 16 of the slot string give HH:mm, so 17:35:00 is stored as
				// 17:35.
				insStmt.setString(3, rs.getString(1).substring(11, 16));
				// In the join path a null tag value is stored as Unknown.
				insStmt.setString(4, rs.getString(2) == null ? "Unknown" : rs.getString(2));
				insStmt.setInt(5, rs.getInt(3));
				insStmt.addBatch();
			}
			insStmt.executeBatch();
			insStmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(selStmt, insStmt, rs);
		}
	}

	/**
	 * Requires three arguments and a parsable day; anything else exits without output.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3){
			if (DateUtil.getDay(args[0]) != null){
				new RealTimeCountryDad().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
