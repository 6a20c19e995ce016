/*
 * Computes 120-day device retention per server for one time zone. It takes the devices recorded in
 * totalmaccreate on the day 119 days before the given day (platform 0, channel '0', nonzero
 * server) and counts how many of them appear in dayuseractive on the given day. Both counts pass
 * through ComputeUtil into one map, whose beans are written to device_120day_left after a batched
 * delete of that start day's rows, followed by one commit.
 */
package com.fennolor.bi.computev2.offline.server;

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

public class Device120DayLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// The time zone is concatenated into every query, so non-numeric text is refused; null is
		// not checked.
		if (timezone != null && !isNumeric(timezone)) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
		TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
    	Statement statement = null;
    	ResultSet rsCreate = null;
    	ResultSet rsLogin = null;
    	// Offset of -119 days: the given day then counts as the 120th day, with day1 as day 1.
    	String day1 = DateUtil.getFewDaysAgoString(day, -119);
    	// If the cohort day is before the opening date, nothing is queried, deleted or written.
    	if(!DateUtil.isOpenedDate(day1)){
			LOGGER.info("earlier than open date, exit!");
            return;
        }
		try {
			statement = getBigDataStatement(statementId);
			// 前N日注册的设备数
			String sqlCreate = "select serverid,count(distinct deviceid) from totalmaccreate " +
					"where dt = '" + day1 + "' "+
					"and timezone=" + timezone +
					" and platform = 0 and serverid != 0 and channel = '0' " +
					"group by serverid";
			rsCreate = statement.executeQuery(sqlCreate);
			Map<String,UserDayLeftBean> dayLeftMap = new HashMap<String, UserDayLeftBean>();
			// Fills dayLeftMap from the per-server creation counts; the login counts are later
			// added to the same map.
			ComputeUtil.computeLeftUserCreateNum(rsCreate,dayLeftMap);
			
			// 前N日注册设备在今天的登录数
			String sqlLogin = "select a.serverid,count(distinct a.deviceid) from " + 
					"(select distinct serverid,deviceid from totalmaccreate where dt = '" + day1 + "' and timezone=" + timezone + " and platform = 0 and serverid != 0 and channel = '0') as a " +
					"left join (select distinct serverid,deviceid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") b " +
					"on a.deviceid = b.deviceid and a.serverid = b.serverid " +
					"where b.deviceid is not null group by a.serverid";
			// The left join with the "b.deviceid is not null" filter keeps only cohort devices
			// active on the given day on the same server.
			rsLogin = statement.executeQuery(sqlLogin);
			ComputeUtil.computeLeftLoginUserNum(rsLogin,dayLeftMap);
			
			// Rows are keyed by the cohort day (day1), not by the run day.
			ps = getMysqlStatement("insert into device_120day_left (day,timezone,serverid,devicecreatenum,logindevicenum,leftnum) values (?,"+timezone+",?,?,?,?)");
			// Queued as the first batch entry, so it runs before the inserts and a rerun replaces
			// that day's rows.
			ps.addBatch("delete from device_120day_left where day = '" + day1 + "' and platformid = '0' and channelid = '0' and serverid != '0' and timezone=" + timezone + "");
			// Midnight of day1 as returned by DateUtil.getDay, stored in the day column.
			Timestamp t1 = new Timestamp(DateUtil.getDay(day1).getTime());
			for(Map.Entry<String, UserDayLeftBean> entry :dayLeftMap.entrySet()){
				UserDayLeftBean bean = entry.getValue();
				ps.setTimestamp(1, t1);
				ps.setString(2, bean.getId());
				ps.setInt(3, bean.getUserCreateNum());
				ps.setInt(4, bean.getLoginUserNum());
				// The leftnum value is whatever ComputeUtil stored as the bean's day-left figure.
				ps.setFloat(5, bean.getDayLeft());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps, statement, rsCreate, rsLogin);
		}
			
    }
	
	/**
	 * Returns true for any text BigDecimal accepts after trimming, such as "8" or "-3".
	 */
	private static boolean isNumeric(String value) {
		try {
			new BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		// Requires exactly three arguments (day, statement id, time zone) and a parseable day;
		// otherwise it exits silently.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			Device120DayLeft dayLeft = new Device120DayLeft();
			dayLeft.selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
