/*
 * Computes three-day device retention per server: of the devices first recorded on last_day, how
 * many are active on day on the same server. A creation query seeds a map of UserDayLeftBean, and
 * a login query then fills the same beans, so the two ComputeUtil calls must run in that order.
 * The beans go to realtime_mac_third_left in one batch. The batch first deletes the old server
 * rows for last_day and timezone and then inserts one row per bean, followed by a single commit.
 * When ifornot_spark is "1", the grouping includes tagvalue; otherwise it is by server only.
 */
package com.fennolor.bi.computev3.cover.server;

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
 * 
 * @ClassName: RealTimeDeviceThirdLeft
 * @Description:  设备3日留存
 *
 */
public class RealTimeDeviceThirdLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Reads from the big-data side finish before the MySQL batch runs, and the batch is committed
	 * once. The finally block closes both statements and both result sets on success or failure.
	 */
	@Override
	public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The timezone is trimmed and made canonical before being pasted into SQL text: " 8 "
        // becomes "8" and "1E+1" becomes "10". Null or non-numeric input throws before any
        // connection is made.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		
		Statement bigdataStatement = null;
		ResultSet bigdataResultSet1 = null;
		ResultSet bigdataResultSet2 = null;
		
		// Passing -2 gives the day two days before, which is the day whose new devices are being
		// measured.
		String last_day = DateUtil.getFewDaysAgoString(day, -2);
		try{
			// Both branches share tables and filters. The "1" branch also groups by tagvalue and
			// stores it in its own column.
			if(ifornot_spark.equals("1")){
				bigdataStatement = getBigDataStatement(statementId);
				// Only rows with platform = 0, channel '0' and serverid != 0 are counted. These
				// match the scope the delete below clears.
				bigdataResultSet1 = bigdataStatement.executeQuery("select serverid, tagvalue, count(distinct deviceid) from totalmaccreate where dt = '" + last_day + "'"+
                    " and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0' group by serverid,tagvalue");
				Map<String,UserDayLeftBean> userDayLeftBeanMap = new HashMap<>();
	            // Builds one bean per server and tag holding the creation count. The second query
	            // must run after this, because it fills login counts into these same beans.
	            ComputeUtil.computeLeftUserCreateNumById(bigdataResultSet1, userDayLeftBeanMap);

				// A device is retained only if it logs in again on the same server on day.
				// The inner join drops devices with no login.
				bigdataResultSet2 = bigdataStatement.executeQuery("select a.serverid, a.tagvalue, count(distinct a.deviceid) from (select distinct tagvalue, serverid, deviceid from totalmaccreate where dt = '" + last_day + "'"+
	                " and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') as a"+
	                " inner join (select distinct serverid, deviceid from dayuseractive where dt = '" + day + "'"+
	                " and timezone = " + timezone + ") as b on a.deviceid = b.deviceid and a.serverid = b.serverid  group by a.serverid, a.tagvalue");
				// Groups here are a subset of the first query's groups, since both start from the
				// same filtered creation rows.
				ComputeUtil.computeLeftLoginUserNumById(bigdataResultSet2, userDayLeftBeanMap);
	            mysqlStatement = getMysqlStatement("insert into realtime_mac_third_left (day, timezone, serverid, channelid, platformid, tagvalue, maccreatenum, loginmacnum, mac_third_left)"+
	            		" values (?,"+timezone+",?,0,0,?,?,?,?)");
	            // Runs first within executeBatch because it is queued before any insert. It
	            // replaces only rows for last_day with serverid != 0 and zero channel and platform
	            // ids.
	            mysqlStatement.addBatch("delete from realtime_mac_third_left where day = '" + last_day + "'" + 
	            		" and timezone = " + timezone + " and platformid = 0 and channelid = 0 and serverid != 0");
	            Timestamp createDate = new Timestamp(DateUtil.getDay(last_day).getTime());
	            for(Map.Entry<String,UserDayLeftBean> entry : userDayLeftBeanMap.entrySet()){
					UserDayLeftBean userDayLeftBean = entry.getValue();
					String id = userDayLeftBean.getId();
					// The id is split at its first underscore into server and tag. Limit 2 keeps
					// later underscores in the tag, so "12_a_b" gives "12" and "a_b".
					String serverid = id.split("_", 2)[0];
					String tagvalue = id.split("_", 2)[1];
					mysqlStatement.setTimestamp(1,createDate);
					mysqlStatement.setString(2,serverid);
					mysqlStatement.setString(3,tagvalue);
					mysqlStatement.setInt(4,userDayLeftBean.getUserCreateNum());
					mysqlStatement.setInt(5,userDayLeftBean.getLoginUserNum());
					mysqlStatement.setFloat(6,userDayLeftBean.getDayLeft());
					mysqlStatement.addBatch();
				}
				// The delete and all inserts run in queue order, and then the connection is
				// committed.
				mysqlStatement.executeBatch();
	            mysqlStatement.getConnection().commit();
			}else{
				bigdataStatement = getBigDataStatement(statementId);
				// Same filters as the tagged path, grouped by serverid only, so each bean id is a
				// serverid.
				bigdataResultSet1 = bigdataStatement.executeQuery("select serverid,count(distinct deviceid) from totalmaccreate where dt = '" + last_day + "'"+
                    " and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0' group by serverid");
				Map<String,UserDayLeftBean> userDayLeftBeanMap = new HashMap<>();
	            ComputeUtil.computeLeftUserCreateNum(bigdataResultSet1, userDayLeftBeanMap);

				// Distinct (server, device) pairs on both sides mean a device is counted at most
				// once per server. It is counted only if it was active on day on that same server.
				bigdataResultSet2 = bigdataStatement.executeQuery("select a.serverid, count(distinct a.deviceid) from (select distinct serverid,deviceid from totalmaccreate where dt = '" + last_day + "'"+
	                " and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') as a"+
	                " inner join (select distinct serverid,deviceid from dayuseractive where dt = '" + day + "'"+
	                " and timezone = " + timezone + ") b on a.deviceid = b.deviceid and a.serverid = b.serverid group by a.serverid");
				ComputeUtil.computeLeftLoginUserNum(bigdataResultSet2, userDayLeftBeanMap);
	            mysqlStatement = getMysqlStatement("insert into realtime_mac_third_left (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_third_left)"+
	            		" values (?,"+timezone+",?,0,0,?,?,?)");
	            mysqlStatement.addBatch("delete from realtime_mac_third_left where day = '" + last_day + "'" + 
	            		" and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0");
	            Timestamp createDate = new Timestamp(DateUtil.getDay(last_day).getTime());
	            for(Map.Entry<String,UserDayLeftBean> entry : userDayLeftBeanMap.entrySet()){
					UserDayLeftBean userDayLeftBean = entry.getValue();
					mysqlStatement.setTimestamp(1,createDate);
					// The bean id fills the serverid column directly.
					mysqlStatement.setString(2,userDayLeftBean.getId());
					mysqlStatement.setInt(3,userDayLeftBean.getUserCreateNum());
					mysqlStatement.setInt(4,userDayLeftBean.getLoginUserNum());
					mysqlStatement.setFloat(5,userDayLeftBean.getDayLeft());
					mysqlStatement.addBatch();
				}
				mysqlStatement.executeBatch();
	            mysqlStatement.getConnection().commit();
			}
			
			
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally{
			closeAllConnection(mysqlStatement,bigdataStatement,bigdataResultSet1,bigdataResultSet2);
		}
	}
	
	
	public static void main(String[] args) throws Exception {
        // Does nothing unless there are exactly three arguments and the first one parses as a day.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new RealTimeDeviceThirdLeft().selectAndInsertMysql(args[0],args[1],args[2]);
        }
	}

}
