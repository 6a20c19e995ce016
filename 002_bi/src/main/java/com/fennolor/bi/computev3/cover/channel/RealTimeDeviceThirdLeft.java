/*
 * Computes, for every channel, platform and (in the Spark branch) tag group, how many devices
 * first seen two days before day were active again on day, and their share of the group. Two
 * queries run on the big-data connection: the first builds a map of created-device counts keyed by
 * a joined string, and the second fills in active counts and the ratio on those same map entries.
 * The map is then written to realtime_mac_third_left under createDay. A batched delete of that
 * day's rows runs ahead of the inserts, and one commit follows. The inherited ifornot_spark flag
 * decides whether tagvalue is part of the key and the columns.
 */
package com.fennolor.bi.computev3.cover.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes third-day device retention for devices created two days before day, per channel and
 * platform, and with tags in the spark branch.
 */
public class RealTimeDeviceThirdLeft extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Timezone is spliced as raw text into every SQL string below, so a value that does not
		// parse as a number is rejected here before any query runs.
		checkTimezone(timezone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement mysqlPs = null;
		Statement bigdataStmt = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		// Both queries read created devices from this table, so the two counts come from the same
		// set of devices.
		String macTable = "totalmaccreate";
		// Retention is stored under the creation day (createDay), measured by logins on day.
		String createDay = DateUtil.getFewDaysAgoString(day, -2);
		try{
			// The Spark branch adds tagvalue to the grouping, the key and the inserted columns.
			// The else branch keys on channel and platform only.
			if(ifornot_spark.equals("1")){
				bigdataStmt = getBigDataStatement(statementId);
				StringBuffer sql = new StringBuffer();
				// Gives one row per channel, platform and tag with the distinct devices created on
				// createDay. Server-level rows (serverid other than 0), platform 0 and channel '0'
				// are left out, which matches the delete's platformid != 0 and channelid != 0.
				sql.append("select channel, platform, tagvalue, count(distinct deviceid) from " + macTable +
						   " where dt = '" + createDay + "' and timezone = " + timezone +
						   " and serverid = 0 and platform != 0 and channel != '0' " +
						   "group by channel,platform,tagvalue");
				rs = bigdataStmt.executeQuery(sql.toString());
		
				Map<String ,UserDayLeftBean> userDayLeftMap = new HashMap<String ,UserDayLeftBean>();
				while(rs.next()){
					Integer channelId = rs.getInt(1);
					Integer platformId = rs.getInt(2);
					// A null tag is mapped to "UnknownUser". The second loop applies the same
					// mapping, so both loops build identical keys for null-tag groups.
					String tagValue = rs.getString(3) == null ? "UnknownUser" : rs.getString(3);
					// The key is later split on "_" into at most three parts to recover the columns,
					// so a tag containing "_" stays whole in contents[2].
					String flag = channelId + "_" + platformId + "_" + tagValue;
					UserDayLeftBean userDayLeftBean = new UserDayLeftBean();
					userDayLeftBean.setId(flag);
					userDayLeftBean.setUserCreateNum(rs.getInt(4));
					
					userDayLeftMap.put(flag, userDayLeftBean);
				}
				StringBuffer sql2 = new StringBuffer();
				// Inner-joins the same created-device set to the distinct devices active on day.
				// Groups with no active device return no row, so their beans keep whatever values
				// they had after the first loop.
				sql2.append("select a.channel, a.platform, a.tagvalue, count(distinct a.deviceid) from " +
							"(select distinct channel, platform, tagvalue, deviceid " +
								"from " + macTable +" where dt = '" + createDay + "' and timezone = " + timezone + " and serverid = 0 and platform != 0 and channel != '0') as a " +
							"inner join (select distinct deviceid from dayuseractive where dt = '" + day +"' and timezone = " + timezone + ") as b on a.deviceid = b.deviceid " +
							"group by a.channel,a.platform,a.tagvalue");
				rs2 = bigdataStmt.executeQuery(sql2.toString());
				while(rs2.next()){
					Integer channelId = rs2.getInt(1);
					Integer platformId = rs2.getInt(2);
					String tagValue = rs2.getString(3) == null ? "UnknownUser" : rs2.getString(3);
					UserDayLeftBean tmp = userDayLeftMap.get(channelId + "_" + platformId + "_" + tagValue);
					// A group that appears only in the second result finds no bean and is skipped,
					// so only groups counted as created are written.
					if(tmp != null){
						Integer macRegister = tmp.getUserCreateNum();
						Integer macLanded = rs2.getInt(4);
						tmp.setLoginUserNum(macLanded);
						// Divides active devices by created devices in float. For example, 37 of
						// 120 gives about 0.3083 before ComputeUtil.retainFourDecimal. The divisor
						// comes from a count(distinct) row, so it is at least 1.
						Float result = ComputeUtil.retainFourDecimal((macLanded / (macRegister * 1.0f)));
						tmp.setDayLeft(result);
					}
				}
				
				StringBuffer sql3 = new StringBuffer();
				sql3.append("insert into realtime_mac_third_left (day, timezone, serverid, channelid, platformid, tagvalue, maccreatenum, loginmacnum, mac_third_left) ");
				sql3.append("values (?," + timezone + ",0,?,?,?,?,?,?)");
				mysqlPs = getMysqlStatement(sql3.toString());
				StringBuffer deleteSql = new StringBuffer();
				deleteSql.append("delete from realtime_mac_third_left where day = '");
				deleteSql.append(createDay + "' and timezone = " + timezone + " ");
				deleteSql.append("and platformid != 0 and channelid != 0 and serverid = 0");
				// Queued before the inserts so the old rows for createDay are replaced in the same
				// commit.
				mysqlPs.addBatch(deleteSql.toString());
					
				// Every row is stamped with midnight of createDay rather than day, so retention
				// lands on the cohort's creation date.
				Timestamp currentDate = new Timestamp(DateUtil.getDay(createDay).getTime());
				for (Map.Entry<String ,UserDayLeftBean> entry : userDayLeftMap.entrySet()) {
					UserDayLeftBean value = entry.getValue();
					String id = value.getId();
							
					String[] contents = id.split("_", 3);
					mysqlPs.setTimestamp(1, currentDate);
					// Parts 0 and 1 are the channel and platform integers written into the key by
					// the first loop.
					mysqlPs.setInt(2, Integer.parseInt(contents[0]));
					mysqlPs.setInt(3, Integer.parseInt(contents[1]));
					mysqlPs.setString(4, contents[2]);
					mysqlPs.setInt(5,value.getUserCreateNum());
					mysqlPs.setInt(6,value.getLoginUserNum());
					mysqlPs.setFloat(7,value.getDayLeft());
							
					mysqlPs.addBatch();
				}
				// The delete and every insert run as one batch under a single commit. If the batch
				// fails, nothing is committed here.
				mysqlPs.executeBatch();
				mysqlPs.getConnection().commit();
			}else{
				bigdataStmt = getBigDataStatement(statementId);
				StringBuffer sql = new StringBuffer();
				sql.append("select channel,platform,count(distinct deviceid) from " + macTable +
						   " where dt = '" + createDay + "' and timezone = " + timezone +
						   " and platform != 0 and serverid = 0 and channel != '0' " +
						   "group by channel,platform");
				rs = bigdataStmt.executeQuery(sql.toString());
		
				Map<String ,UserDayLeftBean> userDayLeftMap = new HashMap<String ,UserDayLeftBean>();
				while(rs.next()){
					Integer channelId = rs.getInt(1);
					Integer platformId = rs.getInt(2);
					String flag = channelId + "_" + platformId;
					UserDayLeftBean userDayLeftBean = new UserDayLeftBean();
					userDayLeftBean.setId(flag);
					userDayLeftBean.setUserCreateNum(rs.getInt(3));
					
					userDayLeftMap.put(flag, userDayLeftBean);
				}
				StringBuffer sql2 = new StringBuffer();
				sql2.append("select a.channel,a.platform,count(distinct a.deviceid) from " +
							"(select distinct channel,platform,deviceid " +
								"from " + macTable +" where dt = '" + createDay + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel != '0') as a " +
							" inner join (select distinct deviceid from dayuseractive where dt = '" + day +"' and timezone = " + timezone + ")" +
							" b on a.deviceid = b.deviceid " +
							"group by a.channel,a.platform");
				rs2 = bigdataStmt.executeQuery(sql2.toString());
				while(rs2.next()){
					Integer channelId = rs2.getInt(1);
					Integer platformId = rs2.getInt(2);
					UserDayLeftBean tmp = userDayLeftMap.get(channelId + "_" + platformId);
					if(tmp != null){
						Integer macRegister = tmp.getUserCreateNum();
						Integer macLanded = rs2.getInt(3);
						tmp.setLoginUserNum(macLanded);
						Float result = ComputeUtil.retainFourDecimal((macLanded / (macRegister * 1.0f)));
						tmp.setDayLeft(result);
					}
				}
				
				StringBuffer sql3 = new StringBuffer();
				sql3.append("insert into realtime_mac_third_left (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_third_left) ");
				sql3.append("values (?,"+ timezone + ",0,?,?,?,?,?)");
				mysqlPs = getMysqlStatement(sql3.toString());
				StringBuffer deleteSql = new StringBuffer();
				deleteSql.append("delete from realtime_mac_third_left where day = '");
				deleteSql.append(createDay + "' and timezone = " + timezone + " and serverid = ");
				deleteSql.append("0 and platformid != 0 and channelid != 0");
				mysqlPs.addBatch(deleteSql.toString());
					
				Timestamp currentDate = new Timestamp(DateUtil.getDay(createDay).getTime());
				for (Map.Entry<String ,UserDayLeftBean> entry : userDayLeftMap.entrySet()) {
					UserDayLeftBean value = entry.getValue();
					String id = value.getId();
							
					// A plain split gives exactly two parts here, because the key holds only two
					// integers and "_" never occurs in an integer's text.
					String[] contents = id.split("_");
					mysqlPs.setTimestamp(1, currentDate);
					mysqlPs.setInt(2, Integer.parseInt(contents[0]));
					mysqlPs.setInt(3, Integer.parseInt(contents[1]));
					mysqlPs.setInt(4,value.getUserCreateNum());
					mysqlPs.setInt(5,value.getLoginUserNum());
					mysqlPs.setFloat(6,value.getDayLeft());
							
					mysqlPs.addBatch();
				}
				mysqlPs.executeBatch();
				mysqlPs.getConnection().commit();
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally {
			// Runs on success and on exception, so the statements and both result sets are handed
			// back even when a query fails.
			closeAllConnection(mysqlPs, bigdataStmt, rs, rs2);
		}
	}
	
	/**
	 * Accepts any text that BigDecimal can parse, such as "8", "-5" or "5.5". Null returns without
	 * a check, and anything else becomes an IllegalArgumentException with the parse error as its
	 * cause.
	 */
	private static void checkTimezone(String timezone) {
		if (timezone == null) {
			return;
		}
		try {
			new BigDecimal(timezone);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid timezone: " + timezone, e);
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments (day, statementId, timezone) and a day that
		// DateUtil.getDay can parse. Anything else exits silently.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new RealTimeDeviceThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
